package b.b.a;

import android.content.Context;
import android.util.Log;

/** Stand-in for the remote log client: messages go to the device log and nothing leaves the device. */
public final class b_2 {

    /** The token names the remote log; with nothing remote here it is not kept. */
    public static b_2 c(Context context, String token, boolean debug) {
        return new b_2();
    }

    public void b(String message) {
        Log.i("AppLog", message);
    }

    public void f(String message) {
        Log.i("AppLog", "event: " + message);
    }
}
