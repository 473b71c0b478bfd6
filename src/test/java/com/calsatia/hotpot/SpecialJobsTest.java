/*
 * Robolectric tests of location-based special privileges and push messages: the privileges tab and
 * its claim flow, the popup at start and on push, the location service that detects a nearby
 * branch, point updates by push, and token registration at start. atBranch asks the backend
 * directly, through the app's own Retrofit client, to grant a privilege at branch 101, and mine
 * reads the active privileges back. Together they let tests set up and check server state without
 * going through the UI. push delivers a message to a newly built messaging service, as the device
 * would.
 */
package com.calsatia.hotpot;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calsatia.hotpot.locationbase.LocationBaseAPI;
import com.calsatia.hotpot.locationbase.LocationBaseService;
import com.calsatia.hotpot.locationbase.ViewSpecialPrivilege;
import com.calsatia.hotpot.locationbase.model.Branch;
import com.calsatia.hotpot.locationbase.model.LastEvent;
import com.calsatia.hotpot.push_notification.MyFirebaseMessagingService;
import com.calsatia.hotpot.util.Connector;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpecialJobsTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    static final String TOPIC = "ใกล้ร้านแล้ว! รับเกี๊ยวซ่าฟรี";

    /**
     * Built from Connector's shared Retrofit instance, so it uses whatever endpoint and device
     * identity Connector holds at the time.
     */
    static LocationBaseAPI.API api() {
        return Connector.getInstance().getRetrofit().create(LocationBaseAPI.API.class);
    }

    /** The device (the running Main's UUID) stands at branch 101, as LocationBase.foundBranch reports it. */
    static void atBranch() throws Exception {
        // Fails unless the server answers ok; the coordinates are those of branch 101.
        assertEquals("ok", api().findPrivilege(new LocationBaseAPI.FindLocation(13.7466, 100.5393, 101)).execute().body().status);
    }

    /**
     * The device's active privileges, as the server lists them.
     */
    static List<LocationBaseAPI.PrivilegePackage> mine() throws Exception {
        return api().getActiveSpecialPrivilege().execute().body().results;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Each call builds and creates a new service instance, so no service state carries from one
     * push to the next.
     */
    static void push(String body, String action) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(null, body, action));
    }

    @Test
    public void tabFourListsClaimsAndReloads() throws Exception {
        // Main must be running before atBranch, because the privilege is granted for the running
        // Main's UUID.
        Main main = AppHost.startMain().get();
        atBranch();
        main.getActionBar().getTabAt(4).select();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycleView);
        // The wait covers both the load and the first tick of the countdown label; a new privilege
        // shows about three hours left.
        AppHost.waitUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.countDownLabel).startsWith("หมดเวลาใน: 3 ชั่วโมง"));
        assertEquals(TOPIC, text(list.getChildAt(0), R.id.titleLabel));

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewSpecialPrivilege.class.getName(), intent.getComponent().getClassName());
        // The eventId extra carries the privilege id as the server knows it.
        assertEquals(mine().get(0).id, intent.getIntExtra("eventId", -1));
        final ViewSpecialPrivilege view = AppHost.build(ViewSpecialPrivilege.class, intent).setup().get();
        AppHost.waitUntil(() -> TOPIC.equals(text(view.getWindow().getDecorView(), R.id.title)));
        view.findViewById(R.id.claimBtn).performClick();
        // Confirming the claim reveals a code, starts a countdown of about 14 minutes and hides
        // the claim button, and the tab's row switches to the same shorter countdown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final View screen = view.getWindow().getDecorView();
        AppHost.waitUntil(() -> screen.findViewById(R.id.codeView).getVisibility() == View.VISIBLE
                && text(screen, R.id.timeView).startsWith("14 นาที"));
        // The code shown must match the active code the server issued.
        assertEquals("Code: " + mine().get(0).data.detail.active_code.code, text(screen, R.id.codeView));
        assertEquals(View.GONE, screen.findViewById(R.id.claimBtn).getVisibility());
        AppHost.waitUntil(() -> text(list.getChildAt(0), R.id.countDownLabel).startsWith("หมดเวลาใน: 14 นาที"));
    }

    @Test
    public void popupAtStartAndOnPushOpensThePrivilege() throws Exception {
        // The first start provides the UUID for atBranch; the second start then finds the
        // privilege and shows its popup.
        AppHost.startMain();
        atBranch();
        Main main = AppHost.startMain().get();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog atStart = ShadowDialog.getLatestDialog();
        assertEquals("คุณได้รับสิทธิพิเศษจากสาขา เซ็นทรัลเวิลด์", text(atStart.getWindow().getDecorView(), R.id.titleLabel));
        AppHost.waitUntil(() -> text(atStart.getWindow().getDecorView(), R.id.countDownLabel).startsWith("ภายใน: 3 ชั่วโมง"));
        // The popup's check button closes the popup and opens the privilege screen.
        atStart.findViewById(R.id.checkButton).performClick();
        assertFalse(atStart.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewSpecialPrivilege.class.getName(), intent.getComponent().getClassName());
        assertEquals(mine().get(0).id, intent.getIntExtra("eventId", -1));

        // A get_special_privilege push shows a new popup, separate from the first one.
        push("มีสิทธิพิเศษใหม่", "get_special_privilege");
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != atStart && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("คุณได้รับสิทธิพิเศษจากสาขา เซ็นทรัลเวิลด์", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.titleLabel));
    }

    @Test
    public void locationNearAStoredBranchFindsItsPrivilegeOnly() throws Exception {
        // Emptying the local Realm forces the branch data to be fetched again at start.
        AppHost.realm().executeTransaction(r -> r.deleteAll());
        AppHost.startMain();
        AppHost.waitUntil(() -> AppHost.realm().where(Branch.class).findAll().size() > 0);
        // startCommand runs the service's start path, after which it receives the simulated
        // locations below.
        LocationBaseService service = Robolectric.buildService(LocationBaseService.class).create().startCommand(0, 1).get();
        LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).simulateLocation(fix(13.7466, 100.5450, 0));   // about 620 m east of branch 101
        // A wait that always succeeds, used only to let pending work run before checking that
        // nothing was recorded.
        AppHost.waitUntil(() -> true);
        assertEquals(0, AppHost.realm().where(LastEvent.class).findAll().size());
        assertTrue(mine().isEmpty());

        shadowOf(lm).simulateLocation(fix(13.7468, 100.5395, 120000));   // about 30 m from it
        // The second fix is stamped 120000 ms after the first, and the wait lasts until the server
        // lists the privilege.
        AppHost.waitUntil(() -> !mine().isEmpty());
        assertEquals(101, AppHost.realm().where(LastEvent.class).findAll().first().branch.branchId);
        assertEquals("คุณได้รับสิทธิพิเศษจากสาขา เซ็นทรัลเวิลด์", mine().get(0).message);
    }

    /**
     * GPS fix at lat, lng whose elapsed realtime is later milliseconds converted to nanoseconds;
     * for example, 120000 becomes 120000000000 ns.
     */
    static Location fix(double lat, double lng, long later) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setElapsedRealtimeNanos(later * 1000000L);
        return l;
    }

    @Test
    public void updatePointPushAlertsReloadsCardAndNotifies() throws Exception {
        // Signs in through Service against the test backend, so Main shows the demo member's card
        // points.
        AppHost.pointAtBackend();
        Service.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(Service.getInstance().loginWith("demo", "demo1234"));
        Main main = AppHost.startMain().get();
        final TextView points = (TextView) main.findViewById(R.id.pointLabel);
        JsonObject card = AppHost.BACKEND.member("demo").getAsJsonObject("card");
        final int now = card.get("point").getAsInt();
        // Points are shown with US grouping; for example, 1250 appears as "1,250 Pt".
        AppHost.waitUntil(() -> points.getText().toString().equals(String.format(java.util.Locale.US, "%,d Pt", now)));

        // Raising the stored points before the update_point push lets the test observe the card
        // reload.
        card.addProperty("point", now + 50);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(null, "คุณได้รับ 50 คะแนน", "update_point"));
        assertEquals("คุณได้รับ 50 คะแนน", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppHost.waitUntil(() -> points.getText().toString().equals(String.format(java.util.Locale.US, "%,d Pt", now + 50)));

        // A push without an action is posted as a notification; two notifications are expected in
        // all, so the update_point push posted one as well.
        service.onMessageReceived(new RemoteMessage(null, "ข่าวใหม่", null));
        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "ข่าวใหม่".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
    }

    @Test
    public void startRegistersTokenOnTheDefaultChannel() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("HOTPOT", 0);
        // A stored old channel and an existing subscription set up the switch that start should
        // perform.
        prefs.edit().putString("latest_channel", "old_channel").commit();
        FirebaseMessaging.getInstance().subscribeToTopic("old_channel");
        // Null server values leave remote config on its defaults, so the default channel is the
        // one expected.
        FirebaseRemoteConfig.getInstance().setServerValues(null);

        AppHost.startMain();
        final String uuid = Connector.getInstance().getUUID();
        // Registration happens asynchronously, and the map the backend stores must equal exactly
        // these six fields.
        AppHost.waitUntil(() -> AppHost.BACKEND.tokenFor(uuid) != null);
        Map<String, String> sent = new HashMap<>();
        sent.put("token", FirebaseInstanceId.getInstance().getToken());
        sent.put("uuid", uuid);
        sent.put("platform", "android");
        sent.put("version", "1.6.2");
        sent.put("build_number", "125");
        sent.put("channel", "hotpot_global");
        assertEquals(sent, AppHost.BACKEND.tokenFor(uuid));
        // Start moves the topic subscription from the old channel to the default one and records
        // the new channel in preferences.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("hotpot_global"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("old_channel"));
        assertEquals("hotpot_global", prefs.getString("latest_channel", null));
    }
}
