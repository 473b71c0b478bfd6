// Stand-in for the img.ly photo editor SDK, which is not available here. init only notes that it
// was called.
package ly.img.android;

import android.app.Application;

public final class ImgLySdk {
    private static volatile boolean initialized;

    private ImgLySdk() {
    }

    public static void init(Application application) { initialized = true; }

    public static boolean isInitialized() { return initialized; }
}
