/*
 * Checks through Robolectric that a browser could bind the delegation service: the manifest must
 * export it, and a created instance must answer a bind with a binder.
 */
package com.prilator.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    @Test
    public void theBrowserCanBindTheDeclaredService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Flag 0 suffices here, as only the exported attribute is read.
        assertTrue(context.getPackageManager().getServiceInfo(new ComponentName(context, DelegationService.class), 0).exported);
        // A blank intent is enough, and any non-null binder passes.
        assertNotNull(Robolectric.buildService(DelegationService.class).create().get().onBind(new Intent()));
    }
}
