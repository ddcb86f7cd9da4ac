// Stand-in for the trusted-web-activity library's delegation service, which R8 renamed K.e_2.
// A plain stand-in: it hands the binding browser a Binder and does nothing more.
package K;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class e_2 extends Service {
    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
