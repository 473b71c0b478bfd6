package com.calsatia.hotpot;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calsatia.hotpot.util.Connector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import backend.BackendServer;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the backend stand-in in-process on a free port, both of the app's
 * settings pointed at it, and waiting while the app's background requests come back.
 */
public final class AppHost {
    public static final BackendServer BACKEND = BackendServer.start(0);

    private AppHost() {
    }

    public static void pointAtBackend() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("end_point", BACKEND.url());
        info.applicationInfo.metaData.putString("hotpot_share", BACKEND.url() + "/share");
        Connector.API_END_POINT = BACKEND.url();
    }

    /** Starts Main as the launcher does, against the stand-in, once the manifest's permissions are granted as installing a target-22 app grants them. */
    public static ActivityController<Main> startMain() {
        pointAtBackend();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** The stand-in Realm store that LocationBase keeps the branches and last events in. */
    public static Realm realm() {
        return Realm.getInstance(new RealmConfiguration.Builder().build());
    }

    /** Runs the main looper until the condition holds, as the app's requests return on other threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in time");
    }
}
