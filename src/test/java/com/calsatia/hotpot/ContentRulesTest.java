/*
 * Checks the rules the news, privilege and promotion flows rest on: guest refusals, each refusal
 * message of a claim, and how the privilege list copes with entries it cannot use. It reuses
 * ContentJobsTest's helpers to pick tabs, open screens and read the server's counters. Tests that
 * change the server's seed do so under its monitor and undo the change in a finally block, so the
 * next test sees the original data.
 */
package com.calsatia.hotpot;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.calsatia.hotpot.ContentJobsTest.count;
import static com.calsatia.hotpot.ContentJobsTest.list;
import static com.calsatia.hotpot.ContentJobsTest.open;
import static com.calsatia.hotpot.ContentJobsTest.seed;
import static com.calsatia.hotpot.ContentJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the news, privilege and promotion jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    /** Opens the row's privilege, confirms the warning and claims; gives the toast that follows. */
    private static String claim(Main main, ListView list, int row) {
        // The toast count is noted before the click so the wait below ends on this claim's toast,
        // not on one shown earlier.
        final int toasts = ShadowToast.shownToastCount();
        list.performItemClick(null, row, row);
        ViewPrivilege screen = open(ViewPrivilege.class, shadowOf(main).getNextStartedActivity());
        screen.findViewById(R.id.claimBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The member privilege list as the dashboard's button opens it. */
    private static MemberPrivilegeActivity memberPrivileges() {
        // The activity is built straight from an explicit intent instead of through the dashboard,
        // and through AppHost so closeScreens still ends it.
        return AppHost.build(MemberPrivilegeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MemberPrivilegeActivity.class)).setup().get();
    }

    @Test
    public void guestGetsMembersOnlyToastOnTab5AndCannotLike() throws Exception {
        Main main = AppHost.startMain().get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(5));
        // Selecting the member privilege tab as a guest gives a toast rather than the member list.
        assertEquals("สิทธิพิเศษสำหรับสมาชิกเท่านั้น", ShadowToast.getTextOfLatestToast());

        list(main, 2).performItemClick(null, 0, 0);
        ViewPromotion screen = open(ViewPromotion.class, shadowOf(main).getNextStartedActivity());
        int likes = count("promotions", 0, "like");
        String label = text(screen, R.id.likeBtn);
        screen.findViewById(R.id.likeBtn).performClick();
        assertEquals("คุณยังไม่ได้ Login", ShadowToast.getTextOfLatestToast());
        // A condition that is already true runs the main looper exactly once, letting any reply
        // land before the label and counter are compared.
        AppHost.waitUntil(() -> true);
        assertEquals(label, text(screen, R.id.likeBtn));
        assertEquals(likes, count("promotions", 0, "like"));
    }

    @Test
    public void eachRefusalWordOfAClaimShowsItsMessage() throws Exception {
        Main main = AppHost.startMain().get();
        // With nobody logged in yet, claiming the first row gets the first refusal message.
        ListView list = list(main, 5); // 300 points, birthday, 5000 points, once
        assertEquals("สิทธิพิเศษนี้สำหรับสมาชิกบัตร HOT POT เท่านั้น", claim(main, list, 0));
        // 350 points covers the 300-point first row but not the 5000-point third one, and the
        // birthday newMember sets, three days from today, is never today.
        String me = AppHost.newMember(true, 100, 350);
        JsonArray used = new JsonArray();
        used.add(new JsonPrimitive("6"));
        // Listing "6" as used makes the server refuse the once-only privilege on the fourth row.
        AppHost.BACKEND.member(me).add("used", used);
        assertEquals("วันนี้ไม่ใช่วันเกิดของคุณ", claim(main, list, 1));
        assertEquals("แต้มของคุณไม่พอ", claim(main, list, 2));
        assertEquals("สิทธิพิเศษนี้ใช้ได้ครั้งเดียว", claim(main, list, 3));
        ((PackPrivilege) list.getItemAtPosition(0)).topicId = 99; // gone from the server
        // Changing the held item's id makes the claim ask for a privilege the server does not
        // have, which gives the last refusal message.
        assertEquals("ไม่มีข้อมูลในระบบกรุณาลองใหม่", claim(main, list, 0));
    }

    @Test
    public void unparsablePrivilegeIsDroppedAndEmptyListShowsLabel() throws Exception {
        // The row added below carries only id, topic, member and expires, lacking the fields the
        // other rows have.
        JsonArray privileges = seed().getAsJsonArray("privileges");
        JsonObject broken = new JsonObject();
        broken.addProperty("id", 8);
        broken.addProperty("topic", "no thumb, no expiry");
        broken.addProperty("member", true);
        broken.addProperty("expires", Long.MAX_VALUE);
        synchronized (AppHost.BACKEND) {
            privileges.add(broken);
        }
        try {
            AppHost.startMain();
            MemberPrivilegeActivity screen = memberPrivileges();
            final ListView rows = (ListView) screen.findViewById(R.id.list);
            // Four rows and a hidden empty label show the incomplete entry was dropped while the
            // valid rows still came through.
            AppHost.waitUntil(() -> rows.getCount() == 4);
            assertEquals(View.GONE, screen.findViewById(R.id.non_list).getVisibility());
        } finally {
            synchronized (AppHost.BACKEND) {
                // Removing the row here restores the seed even if an assertion above fails.
                privileges.remove(broken);
            }
        }

        // Each expiry is saved, then set to 0, the start of the epoch, so every privilege counts
        // as expired.
        long[] kept = new long[privileges.size()];
        synchronized (AppHost.BACKEND) {
            for (int i = 0; i < kept.length; i++) {
                kept[i] = privileges.get(i).getAsJsonObject().get("expires").getAsLong();
                privileges.get(i).getAsJsonObject().addProperty("expires", 0L);
            }
        }
        try {
            // No new startMain is needed, as the app is still pointed at the backend from the
            // first part of this test.
            final MemberPrivilegeActivity screen = memberPrivileges();
            final TextView empty = (TextView) screen.findViewById(R.id.non_list);
            AppHost.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.no_privilege), empty.getText().toString());
            assertEquals(0, ((ListView) screen.findViewById(R.id.list)).getCount());
        } finally {
            synchronized (AppHost.BACKEND) {
                for (int i = 0; i < kept.length; i++) {
                    // The saved expiries are written back in the same order in which they were
                    // read.
                    privileges.get(i).getAsJsonObject().addProperty("expires", kept[i]);
                }
            }
        }
    }
}
