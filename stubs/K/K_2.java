// Stand-in for the trusted-web-activity library's launcher, which R8 renamed K.K_2.
// The browser is the host and is not rebuilt: the started intent is what the app hands it.
package K;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class K_2 {
    private final Context context;
    private final String browserPackage;

    public K_2(Context context, String browserPackage) {
        this.context = context;
        this.browserPackage = browserPackage;
    }

    public void launch(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        if (browserPackage != null) {
            intent.setPackage(browserPackage);
        }
        Log.i("K_2", "opening " + url + " in " + browserPackage);
        context.startActivity(intent);
    }
}
