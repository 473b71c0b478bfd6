package com.calsatia.hotpot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.calsatia.hotpot.util.Connector;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the backend stand-in in-process on a free port, both of the app's
 * settings pointed at it, and waiting while the app's background requests come back.
 */
public final class AppHost {
    public static final BackendServer BACKEND = BackendServer.start(0);
    public static final String PASSWORD = "secret123";
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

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
        return build(Main.class, null).setup();
    }

    /** Robolectric's controller of this screen, kept so that closeScreens ends the screen with the test. */
    public static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        SCREENS.add(screen);
        return screen;
    }

    /**
     * Ends each screen the test built, as leaving the app does, and waits for the requests still out,
     * so that no countdown or late reply of this test reaches the main thread while the next test's
     * application is being set up.
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : SCREENS) {
            screen.close();
        }
        SCREENS.clear();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // OkHttp names a thread after the address it is calling until the call's reply is handed on.
        waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));
    }

    /**
     * A new member registered with the stand-in as Test User, born three days from today, with a card
     * of these points and pots valid for cardDays days (none when null) and an invoice at each branch
     * id; logged in through Service when login is set.
     */
    public static String newMember(boolean login, Integer cardDays, int points, int... invoiceBranches) throws Exception {
        String u = "m" + System.nanoTime() % 1000000000L;
        String birthday = new SimpleDateFormat("1990-MM-dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        String body = new JSONObject().put("username", u).put("password", PASSWORD).put("first_name", "Test")
                .put("last_name", "User").put("email", u + "@mail.com").put("birthday", birthday).toString();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BACKEND.url() + "/auth/register"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
        JsonObject member = BACKEND.member(u);
        if (cardDays != null) {
            JsonObject c = new JsonObject();
            c.addProperty("card_no", "HP" + u);
            c.addProperty("point", points);
            c.addProperty("coin", 5);
            c.addProperty("expires", System.currentTimeMillis() + cardDays * 86400000L);
            member.add("card", c);
        }
        for (int b : invoiceBranches) {
            JsonObject o = new JsonObject();
            o.addProperty("invoice_id", "INV-" + b);
            o.addProperty("invoice_date", "2024-06-01");
            o.addProperty("branch_id", b);
            member.getAsJsonArray("invoices").add(o);
        }
        if (login) {
            assertTrue(Service.getInstance().loginWith(u, PASSWORD));
        }
        return u;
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

    /** Runs the main looper for this long, so that replies that change nothing have come back. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
