/*
 * Checks how Main starts for a guest and how long its privilege popup countdown lives. The first
 * test clears the Realm store, then checks the tabs, the guest login page, the started location
 * service and the branches it stores. The second posts HasSpecialPrivilege through EventBus and
 * checks that the timer field clears when the popup is cancelled and when Main is destroyed.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.widget.TextView;

import com.calsatia.hotpot.locationbase.LocationBaseAPI;
import com.calsatia.hotpot.locationbase.LocationBaseService;
import com.calsatia.hotpot.locationbase.model.Branch;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Test
    public void startShowsSixTitledTabsAndLoginPageForGuest() {
        final Realm realm = AppHost.realm();
        // Emptying the store first means any branch found later was written during this run.
        realm.executeTransaction(r -> r.deleteAll());
        Main main = AppHost.startMain().get();
        ActionBar bar = main.getActionBar();
        int[] titles = {R.string.title_notice, R.string.title_member, R.string.title_promotion,
                R.string.title_event, R.string.title_privilege, R.string.title_member_privilege};
        assertEquals(6, bar.getTabCount());
        for (int i = 0; i < 6; i++) {
            TextView title = (TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_title);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
        assertEquals(0, main.mViewPager.getCurrentItem());
        Fragment page1 = (Fragment) main.mAdapter.instantiateItem(main.mViewPager, 1);
        assertTrue(page1 instanceof LoginFragment);

        assertEquals(LocationBaseService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        AppHost.waitUntil(() -> realm.where(Branch.class).findAll().size() > 0);
        RealmResults<Branch> stored = realm.where(Branch.class).findAll();
        // The backend serves five branches, and the first one stored is 101 at latitude 13.7466.
        assertEquals(5, stored.size());
        assertEquals(101, stored.get(0).branchId);
        assertEquals(13.7466, stored.get(0).latitude, 1e-9);
    }

    @Test
    public void popupCountdownStopsWithItsDialogAndMainLetsGoOfEventsAtDestroy() throws Exception {
        ActivityController<Main> c = AppHost.startMain();
        Main main = c.get();
        SpecialJobsTest.atBranch();
        EventBus.getDefault().post(new LocationBaseAPI.HasSpecialPrivilege());
        AppHost.waitUntil(() -> main.timer != null);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The popup is found by matching its countdown label to the one Main holds, then
            // cancelled.
            if (d.findViewById(R.id.countDownLabel) == main.countDownLabel) d.cancel(); // as the back key does
        }
        AppHost.waitUntil(() -> main.timer == null);

        EventBus.getDefault().post(new LocationBaseAPI.HasSpecialPrivilege());
        AppHost.waitUntil(() -> main.timer != null);
        main.finish();
        // Main is taken through pause, stop and destroy, so the checks below run after its full
        // teardown.
        c.pause().stop().destroy();
        assertNull(main.timer);
        assertFalse(EventBus.getDefault().isRegistered(main));
        // Calling displayPopup after destroy stands for a late reply, and the idle gives it time
        // to start a timer if it would.
        main.displayPopup(); // a reply after the user has left shows no popup
        AppHost.idleFor(1500);
        assertNull(main.timer);
    }
}
