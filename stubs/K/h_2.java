// Stand-in for the trusted-web-activity library's launcher activity, which R8 renamed K.h_2.
// No registry serves that library; only the members that the app calls are here.
package K;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

public class h_2 extends Activity {
    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    // The URL to open: the launching intent's data, else the start URL in the manifest's meta-data.
    protected Uri i() {
        Uri data = getIntent().getData();
        if (data != null) {
            return data;
        }
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String url = metaData == null ? null : metaData.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected ImageView.ScaleType k() {
        return ImageView.ScaleType.CENTER;
    }

    protected boolean o() {
        return true;
    }

    protected K_2 d() {
        return new K_2(this, null);
    }

    protected void m() {
        d().launch(i());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView splash = new ImageView(this);
        splash.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        splash.setScaleType(k());
        setContentView(splash);
        if (o()) {
            m();
        }
    }
}
