/*
 * Robolectric tests of the edge rules of special privileges: the countdown text format, the 500 m
 * and four-hour limits of branch detection, how failed requests end, and the refusal of an expired
 * privilege. LocationBase is driven directly with positions from at, and its LastEvent records in
 * Realm are read back to see which branch was chosen. Error cases are forced by pointing
 * Connector.API_END_POINT at a path or a port that cannot serve the request.
 */
package com.calsatia.hotpot;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;

import com.calsatia.hotpot.locationbase.LocationBase;
import com.calsatia.hotpot.locationbase.LocationBaseAPI;
import com.calsatia.hotpot.locationbase.ViewSpecialPrivilege;
import com.calsatia.hotpot.locationbase.model.Branch;
import com.calsatia.hotpot.locationbase.model.LastEvent;
import com.calsatia.hotpot.util.Connector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

import static com.calsatia.hotpot.SpecialJobsTest.atBranch;
import static com.calsatia.hotpot.SpecialJobsTest.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpecialRulesTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Test
    public void countDownLeavesOutZeroPartsAndEndsOncePassed() {
        // The extra 500 ms keeps each target from losing a second while the call runs: 3605500 ms
        // gives 1 hour 5 seconds with the zero minutes left out, 120500 gives 2 minutes, and a
        // past date gives null.
        long now = System.currentTimeMillis();
        assertEquals("1 ชั่วโมง 5 วินาที", LocationBaseAPI.getCountDownTimer(new Date(now + 3605500)));
        assertEquals("2 นาที", LocationBaseAPI.getCountDownTimer(new Date(now + 120500)));
        assertNull(LocationBaseAPI.getCountDownTimer(new Date(now - 1000)));
    }

    @Test
    public void nearestBranchWithin500mIsFoundOncePer4Hours() throws Exception {
        AppHost.realm().executeTransaction(r -> r.deleteAll());
        AppHost.startMain();
        AppHost.waitUntil(() -> AppHost.realm().where(Branch.class).findAll().size() > 0);
        LocationBase lb = LocationBase.getDefault();
        RealmResults<LastEvent> events;

        lb.findNearestPrivilege(at(13.7463, 100.5357));   // 390 m from 101, 110 m from 102
        events = AppHost.realm().where(LastEvent.class).findAll();
        assertEquals(1, events.size());
        // Branch 102 is the nearer of two branches within 500 m, so it is the one recorded.
        assertEquals(102, events.get(0).branch.branchId);
        AppHost.waitUntil(() -> mine().size() == 1);
        assertEquals("คุณได้รับสิทธิพิเศษจากสาขา สยามพารากอน", mine().get(0).message);

        lb.findNearestPrivilege(at(13.7466, 100.5393));   // at 101 soon after: suppressed
        assertEquals(1, AppHost.realm().where(LastEvent.class).findAll().size());
        Realm realm = AppHost.realm();
        realm.beginTransaction();
        // Moving the recorded time back past four hours lifts the suppression.
        events.get(0).lastUpdate = new Date(System.currentTimeMillis() - 4 * 3600000L - 1000);
        realm.commitTransaction();
        lb.findNearestPrivilege(at(13.7466, 100.5393));   // 4 hours on: found again
        // A second LastEvent is added for 101 rather than replacing the first.
        assertEquals(101, AppHost.realm().where(LastEvent.class).findAll().get(1).branch.branchId);
    }

    @Test
    public void errorStatusOrNoConnectionEndsAsAFailedRequest() throws Exception {
        AppHost.realm().executeTransaction(r -> r.deleteAll());
        Main main = AppHost.startMain().get();
        AppHost.waitUntil(() -> AppHost.realm().where(Branch.class).findAll().size() > 0);
        // The branch update, privilege search, popup, tab list and privilege screen below all meet
        // this 404, and together they are expected to produce exactly one toast.
        Connector.API_END_POINT += "/gone/";   // lb/... and branch answer 404
        LocationBase.getDefault().updateBranchData();
        LocationBase.getDefault().findNearestPrivilege(at(13.7466, 100.5393));
        main.displayPopup();
        main.getActionBar().getTabAt(4).select();
        Intent intent = new Intent(main, ViewSpecialPrivilege.class).putExtra("eventId", 1);
        AppHost.build(ViewSpecialPrivilege.class, intent).setup();
        // Idling first gives any late toast time to appear before the count is checked.
        AppHost.idleFor(1000);
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() == 1);

        Connector.API_END_POINT = "http://127.0.0.1:1";   // nothing listens there
        ViewSpecialPrivilege view = AppHost.build(ViewSpecialPrivilege.class, intent).setup().get();
        // The connection failure while loading the privilege screen adds a second toast, and the
        // failed claim adds a third, after which the progress dialog is gone.
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        view.findViewById(R.id.claimBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Bare GPS location with only its coordinates set.
     */
    static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expiredSpecialPrivilegeIsRefusedWithToast() throws Exception {
        Main main = AppHost.startMain().get();
        atBranch();
        main.getActionBar().getTabAt(4).select();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycleView);
        AppHost.waitUntil(() -> list.getChildCount() == 1);
        // the time passes while the list is shown
        Field data = list.getAdapter().getClass().getDeclaredField("mData");
        data.setAccessible(true);
        ((List<LocationBaseAPI.PrivilegePackage>) data.get(list.getAdapter())).get(0).expired_at = "2020-01-01T00:00:00+0700";

        // Tapping an expired row shows a toast and starts no activity.
        list.getChildAt(0).performClick();
        assertEquals("สิทธิพิเศษนี้หมดอายุแล้ว", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
