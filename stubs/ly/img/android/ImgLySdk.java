// Stand-in for the img.ly photo editor SDK, which is not available here. init does nothing.
package ly.img.android;

import android.app.Application;

public final class ImgLySdk {
    private ImgLySdk() {
    }

    public static void init(Application application) { }
}
