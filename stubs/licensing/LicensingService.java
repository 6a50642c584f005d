// Stand-in for the app store's licensing service, which cannot be reached here. It always refuses:
// every check is answered "not licensed", on the main thread, as the service's reply would arrive.
package licensing;

import android.os.Handler;
import android.os.Looper;

public class LicensingService {

    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    public interface ResultListener {
        void verifyLicense(int responseCode);
    }

    public static void checkLicense(String packageName, final ResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.verifyLicense(NOT_LICENSED);
            }
        });
    }
}
