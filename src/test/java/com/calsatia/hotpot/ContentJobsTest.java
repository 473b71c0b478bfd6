/*
 * Drives the app's content screens under Robolectric from Main against the in-process
 * BackendServer, checking both what each screen shows and what the server's own counters record.
 * Each test starts Main through AppHost.startMain, walks its tabs, and opens each follow-on
 * activity from the intent that Main or the previous screen last started, so the wiring between
 * screens is checked as well. The static helpers here are also imported by ContentRulesTest. Reads
 * of the server's seed data hold the server's monitor, as the other tests do when they edit it.
 */
package com.calsatia.hotpot;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, member privileges, claiming one, promotions and events, each from Main as a user takes it. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    /**
     * Runs after every test, including a failed one, so that its screens are ended and its
     * requests drained before the next test builds its application.
     */
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    /** The stand-in's live seed data (privileges, feeds with their like/share/view counts). */
    static JsonObject seed() throws Exception {
        // Reflection reaches the server's private seed field; the object returned is the field's
        // own reference, so edits made through it, as ContentRulesTest makes, change the data the
        // server replies from.
        Field f = BackendServer.class.getDeclaredField("seed");
        f.setAccessible(true);
        return (JsonObject) f.get(AppHost.BACKEND);
    }

    /**
     * Reads one integer field of one row of a seed array; for example, count("promotions", 0,
     * "view") gives the first promotion's view counter, which the tests read before and after an
     * action to see it move by one.
     */
    static int count(String kind, int row, String field) throws Exception {
        synchronized (AppHost.BACKEND) {
            return seed().getAsJsonArray(kind).get(row).getAsJsonObject().get(field).getAsInt();
        }
    }

    /** Selects the tab and waits for its list. */
    static ListView list(Main main, int tab) {
        // The fragment comes from the adapter rather than the tab, and the wait needs at least one
        // row, so a tab whose list stays empty fails the wait after its timeout instead of
        // returning an empty list.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
        final Fragment f = (Fragment) main.mAdapter.instantiateItem(main.mViewPager, tab);
        AppHost.waitUntil(() -> f.getView() != null && ((ListView) f.getView().findViewById(R.id.list)).getCount() > 0);
        return (ListView) f.getView().findViewById(R.id.list);
    }

    static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // The started intent must name the expected class before anything is built, so a click
        // that starts the wrong screen fails here rather than later, in an unrelated assertion.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return AppHost.build(cls, intent).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The news pages count as loaded only once all three show a decoded bitmap 160 pixels wide,
     * which rules out a placeholder drawable.
     */
    @Test
    public void newsPagesShowServedImagesAndArrowsStep() {
        Main main = AppHost.startMain().get();
        final ViewFlipper news = (ViewFlipper) main.findViewById(R.id.view_flipper);
        AppHost.waitUntil(() -> {
            if (news.getChildCount() != 3) return false;
            for (int i = 0; i < 3; i++) {
                ImageView v = (ImageView) news.getChildAt(i).findViewById(R.id.image_view);
                if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() != 160) return false;
            }
            return true;
        });
        // The arrows move the displayed page: one left click from index 0 gives index 1, and two
        // right clicks from there end on index 2.
        main.findViewById(R.id.left_btn).performClick();
        assertEquals(1, news.getDisplayedChild());
        main.findViewById(R.id.right_btn).performClick();
        main.findViewById(R.id.right_btn).performClick();
        assertEquals(2, news.getDisplayedChild());
        main.findViewById(R.id.browse_branch).performClick();
        // Only the intent is checked; BranchActivity itself is never built.
        assertEquals(BranchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberPrivilegesListOnTabAndFromDashboard() throws Exception {
        ActivityController<Main> start = AppHost.startMain();
        Main main = start.get();
        // A logged-in member whose card is valid for 100 days with 0 points; loginEvent then makes
        // Main switch to its member pages.
        AppHost.newMember(true, 100, 0);
        main.loginEvent("login");
        ListView tab = list(main, 5);
        assertEquals(4, tab.getCount());
        assertEquals("แลก 300 แต้ม รับชุดซูชิ", ((PackPrivilege) tab.getItemAtPosition(0)).titie);
        final Fragment dash = (Fragment) main.mAdapter.instantiateItem(main.mViewPager, 1);
        // Page 1 is the login page for a guest, so the wait lasts until the login has replaced it
        // with the dashboard.
        AppHost.waitUntil(() -> dash instanceof DashboardFragment && dash.getView() != null);
        dash.getView().findViewById(R.id.menuPrivilege).performClick();
        MemberPrivilegeActivity screen = open(MemberPrivilegeActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView rows = (ListView) screen.findViewById(R.id.list);
        AppHost.waitUntil(() -> rows.getCount() == 4);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("แลก 300 แต้ม รับชุดซูชิ", ((TextView) row.findViewById(R.id.titleLabel)).getText().toString());
        // The expiry label must carry a full day/month/year and hour:minute time after its fixed
        // prefix.
        assertTrue(((TextView) row.findViewById(R.id.expiredLabel)).getText().toString().matches("ใช้ได้ถึง: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        rows.performItemClick(row, 0, 0);
        assertEquals("แลก 300 แต้ม รับชุดซูชิ", text(open(ViewPrivilege.class, shadowOf(screen).getNextStartedActivity()), R.id.title));

        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        // The member privilege tab is selected first, then the activity is recreated while its
        // requests are still out, so the new Main must refill both lists on its own.
        main = start.recreate().get();   // rotated before the feeds come back; the pages return through the empty constructor
        list(main, 3);
        assertEquals(4, list(main, 5).getCount());
    }

    @Test
    public void claimedPrivilegeShowsCodeWithCountdown() throws Exception {
        Main main = AppHost.startMain().get();
        // This member holds 1000 points, enough for the first privilege, so the claim succeeds.
        String me = AppHost.newMember(true, 100, 1000);
        ListView list = list(main, 5);
        list.performItemClick(null, 0, 0);
        final ViewPrivilege screen = open(ViewPrivilege.class, shadowOf(main).getNextStartedActivity());
        assertEquals("แลก 300 แต้ม รับชุดซูชิ", text(screen, R.id.title));
        screen.findViewById(R.id.claimBtn).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ระบบจะหักแต้มทันทีเมื่อกดรับสิทธิ", shadowOf(warning).getMessage().toString());
        // Confirming the warning is what sends the claim; without the click no code is issued.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> screen.findViewById(R.id.codeView).getVisibility() == View.VISIBLE
                && text(screen, R.id.timeView).length() > 0);
        // The backend keeps the issued code in the member's codes object under key "3", and the
        // screen must show that exact code.
        JsonObject held = AppHost.BACKEND.member(me).getAsJsonObject("codes").getAsJsonObject("3");
        assertEquals("Code: " + held.get("code").getAsString(), text(screen, R.id.codeView));
        // A time left between 14:50 and 14:59 shows the countdown has started and ticked within
        // its first few seconds.
        assertTrue(text(screen, R.id.timeView).matches("14 Minutes 5\\d Seconds"));
        assertEquals(View.GONE, screen.findViewById(R.id.claimBtn).getVisibility());
        // 1000 points before the claim and 700 after it means exactly 300 were deducted.
        assertEquals(700, AppHost.BACKEND.member(me).getAsJsonObject("card").get("point").getAsInt());

        AppHost.build(ViewPrivilege.class, screen.getIntent()).create().destroy();   // closed while its status request runs
        // Whatever dialog was shown last must not be left showing once that screen has been
        // destroyed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The colour a picture shows at its middle, or 0 while it has none. */
    static int colour(View v) {
        android.graphics.drawable.Drawable d = ((ImageView) v.findViewById(R.id.imageView)).getDrawable();
        // The pixel at (80, 45) is read with its alpha masked off by 0xffffff; a black centre also
        // gives 0, the same as no picture.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(80, 45) & 0xffffff : 0;
    }

    /** Within JPEG's rounding of the served colour, as a picture loaded a second time comes from the cache. */
    static boolean shows(View v, int rgb) {
        int c = colour(v);
        // Shifts 0, 8 and 16 take blue, green and red in turn, each allowed a difference of up to
        // 4; for served 0xd84315, a shown 0xd64517 passes because each channel is 2 away.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 4) return false;
        }
        return true;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promotionAndEventLikedSharedAndViewed() throws Exception {
        Main main = AppHost.startMain().get();
        AppHost.newMember(true, 100, 0);
        ListView list = list(main, 2);
        final View row = list.getAdapter().getView(0, null, list);
        AppHost.waitUntil(() -> shows(row, 0xd84315));   // promo1.png
        // The view count is read before the item is opened, so the wait below sees the open add
        // exactly one.
        int views = count("promotions", 0, "view");
        list.performItemClick(null, 0, 0);
        final ViewPromotion screen = open(ViewPromotion.class, shadowOf(main).getNextStartedActivity());
        final PackPromotion item = (PackPromotion) screen.getIntent().getSerializableExtra("data");
        // Opening the detail must add one view on the server and show the same picture as the list
        // row.
        AppHost.waitUntil(() -> count("promotions", 0, "view") == views + 1 && shows(screen.getWindow().getDecorView(), 0xd84315));

        screen.findViewById(R.id.likeBtn).performClick();
        // Like and unlike are each waited on twice, once for the button label and once for the
        // server's counter, so both the screen and the server must agree.
        AppHost.waitUntil(() -> text(screen, R.id.likeBtn).equals("Unlike") && count("promotions", 0, "like") == item.like + 1);
        assertEquals((item.like + 1) + " Likes", text(screen, R.id.numLike));
        screen.findViewById(R.id.likeBtn).performClick();
        AppHost.waitUntil(() -> text(screen, R.id.likeBtn).equals("Like") && count("promotions", 0, "like") == item.like);
        assertEquals(item.like + " Likes", text(screen, R.id.numLike));

        Intent[] sent = new Intent[3];
        for (int which = 0; which < 3; which++) {
            screen.findViewById(R.id.shareBtn).performClick();
            // Each pass picks the next item of the share dialog, and the activity that item starts
            // is kept for the checks below.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            sent[which] = shadowOf(screen).getNextStartedActivity();
        }
        String link = AppHost.BACKEND.url() + "/share";
        // The shared link is the hotpot_share value set by pointAtBackend, URL-encoded as the u
        // parameter of the sharer address.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + android.net.Uri.encode(link), sent[0].getDataString());
        assertEquals(link, sent[1].getParcelableExtra("com.google.android.gms.plus.CONTENT_URL").toString());
        // The third choice is a chooser whose wrapped intent carries the promotion's title as its
        // subject.
        assertEquals(item.title, ((Intent) sent[2].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        // The three shares must raise the displayed share count by exactly 3.
        AppHost.waitUntil(() -> text(screen, R.id.numShare).equals((item.share + 3) + " Shared"));

        int eventViews = count("events", 0, "view");
        // Events open in the same ViewPromotion screen, but their views are counted in the events
        // array.
        list(main, 3).performItemClick(null, 0, 0);
        open(ViewPromotion.class, shadowOf(main).getNextStartedActivity());
        AppHost.waitUntil(() -> count("events", 0, "view") == eventViews + 1);
    }
}
