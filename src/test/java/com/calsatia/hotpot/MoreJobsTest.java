/*
 * Robolectric tests that drive the main screen's more menu and the screens behind it end to end:
 * the branch map, feedback forms reached from an invoice or from a template, photo sharing, bug
 * mail and the about screen. Each test starts the main activity in start, closes every screen in
 * closeScreens, and reads its data from AppHost.BACKEND. Navigation is followed through the
 * intents the application records: last drains them down to the newest, and open checks that
 * intent's target and builds the activity from it. click, row, level, choose, type and submit then
 * operate the list-based screens. Most helpers are static so MoreRulesTest can import them.
 */
package com.calsatia.hotpot;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.calsatia.hotpot.snap_share.SnapAndShareActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * Runs after each test so activities and dialogs left open by one test do not carry into the
     * next.
     */
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    /**
     * Toast text that submit expects after a feedback form has been sent.
     */
    static final String THANKS = "ขอขอบคุณที่สละเวลาในการตอบแบบสอบถาม เราจะนำข้อมูลที่ได้ไปปรับปรุงบริการให้ดียิ่งขึ้น";
    /**
     * Main activity started before each test; more() opens the menu from it.
     */
    Main main;

    @Before
    public void start() {
        main = AppHost.startMain().get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The latest activity started, all earlier ones dropped. */
    static Intent last() {
        // Only the newest intent is kept, so open sees the screen just requested; the result is
        // null when nothing was started since the last drain, which tests use to assert that a tap
        // opened nothing.
        Intent i, l = null;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) l = i;
        return l;
    }

    /**
     * Fails unless the newest started intent targets cls, then builds and sets up that activity
     * from the same intent so it receives the extras its caller put there.
     */
    static <T extends Activity> T open(Class<T> cls) {
        Intent i = last();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return AppHost.build(cls, i).setup().get();
    }

    /**
     * Selects the more item in main's options menu and returns the activity that selection
     * started.
     */
    MoreActivity more() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        return open(MoreActivity.class);
    }

    /**
     * Taps row pos of the activity's listView, with no view and pos as both position and id, then
     * expects an activity of type cls and builds it.
     */
    static <T extends Activity> T click(Activity a, int pos, Class<T> cls) {
        ListView lv = a.findViewById(R.id.listView);
        lv.performItemClick(null, pos, pos);
        return open(cls);
    }

    /**
     * Asks the adapter for a new view with nothing to recycle, so the result reflects the
     * adapter's current state for position i even when that row is off screen.
     */
    static View row(ListView l, int i) {
        return l.getAdapter().getView(i, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Picks entry which from the item list of the most recent alert dialog, such as the branch
     * action dialog or a form's option list.
     */
    static void item(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /**
     * Waits until the latest dialog, such as a loading dialog shown while a list fills, is
     * dismissed; a dialog must already have been shown.
     */
    static void settle() {
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types into the action bar's search view. */
    static void search(Activity a, String q) {
        ((SearchView) a.getWindow().getDecorView().findViewById(R.id.menu_search)).setQuery(q, false);
    }

    /** A feedback form opened from its caller's intent, once built. */
    static ListView form(Intent i) {
        // The caller's intent is used as given, so extras such as index reach the form; the wait
        // is needed because the rows appear some time after setup rather than during it.
        CommentActivity c = AppHost.build(CommentActivity.class, i).setup().get();
        ListView f = c.findViewById(R.id.listView);
        AppHost.waitUntil(() -> f.getCount() > 0);
        return f;
    }

    /**
     * Checks radio button id, for example R.id.best or R.id.bad, in the choice group of row pos.
     */
    static void level(ListView f, int pos, int id) {
        ((RadioGroup) row(f, pos).findViewById(R.id.choice)).check(id);
    }

    /**
     * Taps row pos, which opens an item dialog, then picks entry which from that dialog.
     */
    static void choose(ListView f, int pos, int which) {
        f.performItemClick(row(f, pos), pos, pos);
        item(which);
    }

    /**
     * Sets the free-text field of row pos.
     */
    static void type(ListView f, int pos, String s) {
        ((EditText) row(f, pos).findViewById(R.id.inputText)).setText(s);
    }

    /** Submits the form and waits until the backend has one more comment. */
    static JsonObject submit(ListView f) {
        // The count is taken first so the new comment can be read at index n and the total checked
        // to have grown by exactly one.
        int n = AppHost.BACKEND.comments().size();
        Activity c = (Activity) f.getContext();
        // The action_settings menu item acts as the form's send action.
        shadowOf(c).clickMenuItem(R.id.action_settings);
        // The form finishes only after sending completes, so waiting on isFinishing also covers
        // the asynchronous upload.
        AppHost.waitUntil(c::isFinishing);
        assertEquals(THANKS, ShadowToast.getTextOfLatestToast());
        assertEquals(n + 1, AppHost.BACKEND.comments().size());
        return AppHost.BACKEND.comments().get(n).getAsJsonObject();
    }

    /** The camera's part: fills the file it was asked to fill with a small JPEG. */
    static Uri snap(Intent camera) throws Exception {
        // Fails unless the intent is an image capture request, then writes an 800 by 600 black
        // JPEG to the EXTRA_OUTPUT path so a real image file exists when the result is delivered.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        return out;
    }

    @Test
    public void branchMapShowsEachBrandAndOffersNavigateCallCheckIn() throws Exception {
        // Places the device at 13.8, 100.55; the map camera is expected to centre on that point,
        // as asserted below.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(SpecialJobsTest.fix(13.8, 100.55, 0));
        // Page 0 of the main pager holds the browse_branch button that leads to the branch map.
        Fragment news = (Fragment) main.mAdapter.instantiateItem(main.mViewPager, 0);
        news.getView().findViewById(R.id.browse_branch).performClick();
        BranchActivity b = open(BranchActivity.class);
        GoogleMap map = ((MapFragment) b.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // All five markers appear only after the branch data loads, so this wait comes before any
        // marker check.
        AppHost.waitUntil(() -> map.getMarkers().size() == 5);
        assertEquals(13.8, map.getCameraTarget().latitude, 1e-9);
        assertEquals(100.55, map.getCameraTarget().longitude, 1e-9);
        // Each brand button filters the markers; count and first hold, index for index, the
        // expected marker count and first title for each button, and the last button shows all
        // five again.
        int[] buttons = {R.id.br_didomon, R.id.br_suki, R.id.br_signature, R.id.br_hotpot};
        String[] first = {"เซ็นทรัล พระราม 9", "เดอะมอลล์ บางกะปิ", "เอ็มโพเรียม", "เซ็นทรัลเวิลด์"};
        int[] count = {2, 3, 2, 5};
        for (int i = 0; i < 4; i++) {
            b.findViewById(buttons[i]).performClick();
            assertEquals(count[i], map.getMarkers().size());
            assertEquals(first[i], map.getMarkers().get(0).getTitle());
        }
        // After the loop the last button's filter is active, so marker 0 is the branch whose title
        // is checked below.
        Marker m = map.getMarkers().get(0);
        // Opening the info window also shows an action dialog titled with the branch name, where
        // item 0 navigates, item 1 calls and item 2 checks in.
        View window = map.clickInfoWindow(m);
        assertEquals("เซ็นทรัลเวิลด์", text(window, R.id.title));
        assertEquals(m.getSnippet(), text(window, R.id.snippet));
        assertEquals("เซ็นทรัลเวิลด์", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        item(0);
        Intent nav = last();
        // The navigation URI is built from the marker's own coordinates, so the comparison holds
        // however those doubles print.
        assertEquals("google.navigation:q=" + m.getPosition().latitude + "," + m.getPosition().longitude, nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());

        // While CALL_PHONE is denied, the call item starts nothing and shows a toast; once the
        // permission is granted it starts ACTION_CALL with the branch's number.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        map.clickInfoWindow(m);
        item(1);
        assertNull(last());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่สามารถโทรออกได้"));
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.clickInfoWindow(m);
        item(1);
        Intent call = last();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:026461011", call.getDataString());

        // Check-in first yields a toast while no member exists, then succeeds once
        // AppHost.newMember has made one, and the backend then records branch 101 as that member's
        // first check-in.
        map.clickInfoWindow(m);
        item(2);
        assertEquals("กรุณาเข้าสู่ระบบเพื่อเช็คอิน", ShadowToast.getTextOfLatestToast());
        String u = AppHost.newMember(true, null, 0);
        map.clickInfoWindow(m);
        item(2);
        AppHost.waitUntil(() -> "CheckIn เรียบร้อยแล้ว".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(101, AppHost.BACKEND.member(u).getAsJsonArray("checkins").get(0).getAsJsonObject().get("branch_id").getAsInt());
    }

    @Test
    public void feedbackFromInvoiceIsSubmittedWithItsBranch() throws Exception {
        String u = AppHost.newMember(true, null, 0, 201, 101, 202);
        // Removing invoice_date from the first invoice shows that the list still renders a row for
        // an invoice without it.
        AppHost.BACKEND.member(u).getAsJsonArray("invoices").get(0).getAsJsonObject().remove("invoice_date");
        // Row 2 of the more list leads to ChooseInvoiceActivity; its controller is kept so the
        // test can drive its lifecycle later.
        more().<ListView>findViewById(R.id.listView).performItemClick(null, 2, 2);
        ActivityController<ChooseInvoiceActivity> ci = AppHost.build(ChooseInvoiceActivity.class, last()).setup();
        ListView lv = ci.get().findViewById(R.id.listView);
        // Three rows appear once the invoices load; after one invoice has feedback, the reload
        // below shows two, the second being the text-only row.
        AppHost.waitUntil(() -> lv.getChildCount() == 3);
        assertEquals("หมายเลขใบเสร็จ INV-101", text(row(lv, 0), R.id.text1));
        lv.performItemClick(null, 0, 0);
        ListView f = form(last());
        assertEquals("ประเมินความพึงพอใจจากใบเสร็จ", ((Activity) f.getContext()).getActionBar().getTitle());
        // The invoice form has ten rows, with the branch in row 1, ratings in rows 3 to 5, a
        // choice in row 7 and free text in row 9.
        assertEquals(10, f.getCount());
        assertEquals("HOT POT Buffet - เซ็นทรัลเวิลด์", text(row(f, 1), R.id.detailLabel));
        assertEquals("รสชาติอาหาร", text(row(f, 3), R.id.titleLabel));
        level(f, 3, R.id.best);
        level(f, 4, R.id.good);
        level(f, 5, R.id.bad);
        choose(f, 7, 1);
        assertEquals("โซเชียลมีเดีย", text(row(f, 7), R.id.detailLabel));
        type(f, 9, "อร่อย");
        JsonObject cm = submit(f);
        assertEquals(u, cm.get("user").getAsString());
        assertEquals("INV-101", cm.get("invoice_id").getAsString());
        assertEquals(101, cm.get("branch_id").getAsInt());
        // The answer array holds the rating indexes in template order, then the choice and the
        // text; here best, good and bad become 0, 1 and 3.
        assertEquals("[[0,1,3],\"โซเชียลมีเดีย\",\"อร่อย\"]", cm.get("answer").toString());
        // Pausing and resuming reloads the list, which no longer includes the invoice that was
        // just answered.
        ci.pause().resume();
        AppHost.waitUntil(() -> lv.getChildCount() == 2);
        assertEquals("แสดงความคิดเห็นอื่น ๆ", text(lv.getChildAt(1), R.id.text1));
        // The text-only row has no second text view.
        assertNull(lv.getChildAt(1).findViewById(R.id.text2));
        synchronized (AppHost.BACKEND) {   // closed while its reload waits for the server
            ci.pause().resume().pause().stop().destroy();
            // The teardown must dismiss the dialog shown for that pending reload.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void feedbackFromOtherFormWithPickedBranchAndPhoto() throws Exception {
        String u = AppHost.newMember(true, null, 0);
        // With no invoices, row 0 of the invoice list is the text-only row, and it leads to
        // template selection.
        ChooseInvoiceActivity ci = click(more(), 2, ChooseInvoiceActivity.class);
        ChooseFormActivity cf = click(ci, 0, ChooseFormActivity.class);
        RecyclerView rv = cf.findViewById(R.id.recycleView);
        // Three templates load asynchronously; measuring and laying out the RecyclerView by hand
        // creates the bound view holder that findViewHolderForAdapterPosition returns.
        AppHost.waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = last();
        // The chosen template's position travels as the index extra, which form passes on to
        // CommentActivity.
        assertEquals(1, open.getIntExtra("index", -1));
        ListView f = form(open);
        CommentActivity c = (CommentActivity) f.getContext();
        assertEquals("ติชมบริการสาขา", c.getActionBar().getTitle());

        // Row 1 is the branch picker; its intent is kept so the picker's result can be routed back
        // to c.
        f.performItemClick(row(f, 1), 1, 1);
        Intent pick = last();
        BranchListActivity bl = AppHost.build(BranchListActivity.class, pick).setup().get();
        settle();
        // This query leaves a single branch in the filtered list.
        search(bl, "พระราม");
        ListView branches = bl.findViewById(R.id.listView);
        assertEquals(1, branches.getAdapter().getCount());
        branches.performItemClick(null, 0, 0);
        // The picker's result intent is handed to the form by hand, because Robolectric does not
        // deliver results between activities.
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, shadowOf(bl).getResultIntent());
        assertEquals("Didomon - เซ็นทรัล พระราม 9", text(row(f, 1), R.id.detailLabel));

        // With the camera feature present, tapping row 8 offers an item dialog whose entry 0
        // starts the camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        f.performItemClick(row(f, 8), 8, 8);
        item(0);
        Intent camera = last();
        snap(camera);
        // The data intent is null, so the form must locate the photo through the output URI it
        // chose itself.
        shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
        level(f, 3, R.id.fine);
        level(f, 4, R.id.best);
        type(f, 6, "รอนาน");
        JsonObject cm = submit(f);
        assertEquals(u, cm.get("user").getAsString());
        assertEquals(201, cm.get("branch_id").getAsInt());
        // The ratings fine and best are encoded as 2 and 0, followed by the text answer.
        assertEquals("[[2,0],\"รอนาน\"]", cm.get("answer").toString());
        // The photo was uploaded, and the comment refers to the server path of that upload.
        assertTrue(cm.get("attach").getAsString().startsWith("/media/upload/"));
    }

    @Test
    public void moreListsRowsForGuestAndMemberMailsBugsAndCampaignIsComingSoon() throws Exception {
        MoreActivity g = more();
        ListView lv = g.findViewById(R.id.listView);
        // A guest sees six rows; once a member exists there is a seventh row, at index 6.
        assertEquals(6, lv.getAdapter().getCount());
        // Row 4 opens a chooser that wraps an email intent for bug reports.
        lv.performItemClick(null, 4, 4);
        Intent chooser = last();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("HOTPOT: Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Row 3 only shows the Coming Soon dialog and starts no activity.
        lv.performItemClick(null, 3, 3);
        assertEquals("Coming Soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(last());
        // Row 0 opens the branch map.
        click(g, 0, BranchActivity.class);

        AppHost.newMember(true, null, 0);
        ListView rows = more().findViewById(R.id.listView);
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals("ออกจากระบบ", text(row(rows, 6), R.id.title));
    }

    @Test
    public void snapTakesPhotoAndOffersItToShare() throws Exception {
        // Row 1 opens the snap screen, which starts the camera right away.
        SnapAndShareActivity s = click(more(), 1, SnapAndShareActivity.class);
        Intent camera = last();
        Uri photo = snap(camera);
        shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
        // The share chooser wraps an ACTION_SEND intent that carries the same photo URI, and the
        // snap screen finishes after offering it.
        Intent share = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(s.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        // Row 5 opens the about screen.
        AboutActivity a = click(more(), 5, AboutActivity.class);
        assertEquals("HOT POT", text(a.getWindow().getDecorView(), R.id.appName));
        assertTrue(text(a.getWindow().getDecorView(), R.id.appVersion).contains("1.6.2"));
    }
}
