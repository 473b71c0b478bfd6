/*
 * Robolectric tests that drive the account flows end to end through the real screens against the
 * backend held by AppHost. They cover logging in, registering (also with a Facebook profile),
 * resetting a forgotten password, showing and activating the member card, scanning a QR code for
 * points, editing the profile and logging out. The static helpers find views in an activity or a
 * fragment, type and click, follow the activity a screen just started, and read the latest toast
 * or dialog. AccountRulesTest imports and reuses them. Background results are awaited with until,
 * and each test closes its screens afterwards.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    /**
     * Clicks only start background tasks, so every result the tests check is polled for through
     * AppHost.waitUntil.
     */
    static void until(Callable<Boolean> c) {
        AppHost.waitUntil(c);
    }

    static Fragment page1(Main m) {
        // Asked afresh on each call instead of being cached, because tab 1 changes from
        // LoginFragment to DashboardFragment during a test.
        return (Fragment) m.mAdapter.instantiateItem(m.mViewPager, 1);
    }

    static <V extends View> V view(Object from, int id) {
        // An activity is searched from its window's decor view. Anything else is cast to a
        // Fragment and searched from getView(), which is null before the fragment has built its
        // view, so callers wait for it first.
        View root = from instanceof Activity ? ((Activity) from).getWindow().getDecorView() : ((Fragment) from).getView();
        return (V) root.findViewById(id);
    }

    static void click(Object from, int id) {
        ((View) view(from, id)).performClick();
    }

    static String text(Object from, int id) {
        return ((TextView) view(from, id)).getText().toString();
    }

    static void type(Object from, int id, String s) {
        ((TextView) view(from, id)).setText(s);
    }

    /** The activity the caller just started, built from the intent it built. */
    static <T extends Activity> T opened(Activity caller, Class<T> cls) {
        // getNextStartedActivity takes the recorded intent off the queue, and the class check
        // fails the test if the click started a different screen.
        Intent i = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built from the intent the app itself created, so the caller's extras
        // reach it as in a real launch.
        return AppHost.build(cls, i).setup().get();
    }

    static String toast() {
        // String.valueOf turns a missing toast into the text null, which AccountRulesTest compares
        // against to show that no toast appeared.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        AlertDialog d = dialog();
        // Title and message are joined by a bar, so a title T and message M give T|M and tests can
        // match the title with startsWith. With no dialog the result is the empty string.
        return d == null ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    /** Main started and the login page submitted with these credentials. */
    static Main login(String user, String password) {
        Main m = AppHost.startMain().get();
        // Typing needs the login fragment's view, so the wait comes before the fields are filled.
        until(() -> page1(m).getView() != null);
        type(page1(m), R.id.usernameField, user);
        type(page1(m), R.id.passwordField, password);
        click(page1(m), R.id.loginBtn);
        return m;
    }

    /** A new member logged in on the login page, tab 1 showing the dashboard. */
    static DashboardFragment dashboard(String user) {
        Main m = login(user, AppHost.PASSWORD);
        // The dashboard only replaces the login page after the background login returns, so both
        // the type and the view are awaited.
        until(() -> page1(m) instanceof DashboardFragment && page1(m).getView() != null);
        return (DashboardFragment) page1(m);
    }

    /** The registration form filled with valid values. */
    static void fill(RegisterActivity r, String user) {
        // ids and values are paired by index, so a field added to one array needs its value at the
        // same position. Fields not listed keep their layout values.
        int[] ids = {R.id.usernameField, R.id.passwordField, R.id.nameField, R.id.lastnameField, R.id.emailField,
                R.id.phoneField, R.id.birthdayField, R.id.addressField, R.id.tumbonField, R.id.ampherField, R.id.zipField};
        // The email is derived from the username, so each fresh username also gets a fresh
        // address.
        String[] values = {user, AppHost.PASSWORD, "Name", "Last", user + "@mail.com", "0812345678", "1990-01-02", "1 Road",
                "Tumbon", "Amphur", "10110"};
        for (int i = 0; i < ids.length; i++) type(r, ids[i], values[i]);
    }

    static RegisterActivity openRegister(Main m) {
        until(() -> page1(m).getView() != null);
        click(page1(m), R.id.registerBtn);
        return opened(m, RegisterActivity.class);
    }

    static ForgetPassword openForgetPassword(Main m) {
        until(() -> page1(m).getView() != null);
        click(page1(m), R.id.forgetBtn);
        return opened(m, ForgetPassword.class);
    }

    @Test
    public void logInSwapsTab1ToDashboard() {
        Main m = login("demo", "demo1234");
        until(() -> page1(m) instanceof DashboardFragment);
        assertTrue(Service.getInstance().isLoggedIn());
    }

    @Test
    public void registerShowsSuccessAndLogsIn() {
        Main m = AppHost.startMain().get();
        RegisterActivity r = openRegister(m);
        // The nanosecond clock modulo 10^9 gives a name such as r123456789, unlikely to clash with
        // members left by earlier runs.
        String u = "r" + System.nanoTime() % 1000000000L;
        fill(r, u);
        shadowOf(r).clickMenuItem(R.id.action_settings);
        until(() -> dialogText().startsWith("ยินดีด้วย"));
        // The wait after this click expects confirming the dialog to finish the form and Main's
        // tab 1 to show the dashboard.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> r.isFinishing() && page1(m) instanceof DashboardFragment);
        assertEquals("Name", AppHost.BACKEND.member(u).get("first_name").getAsString());
    }

    @Test
    public void registerFromFacebookPrefillsAndSendsFbuid() throws Exception {
        Main m = AppHost.startMain().get();
        RegisterActivity r = openRegister(m);
        String u = "f" + System.nanoTime() % 1000000000L;
        fill(r, u);
        // The fake signed-in profile is cleared in finally, so later tests never see it even when
        // the wait fails.
        LoginManager.setSignedInProfile(new JSONObject().put("id", "fb" + u).put("first_name", "Fah")
                .put("last_name", "Sai").put("email", u + "@fb.com"));
        try {
            click(r, R.id.connectBtn);
            until(() -> text(r, R.id.nameField).equals("Fah"));
        } finally {
            LoginManager.setSignedInProfile(null);
        }
        assertEquals("Sai", text(r, R.id.lastnameField));
        assertEquals(u + "@fb.com", text(r, R.id.emailField));
        shadowOf(r).clickMenuItem(R.id.action_settings);
        until(() -> dialogText().startsWith("ยินดีด้วย"));
        // The profile id has to reach the server as the new member's fbuid.
        assertEquals("fb" + u, AppHost.BACKEND.member(u).get("fbuid").getAsString());
    }

    @Test
    public void forgotPasswordThreeStepsThenNewPasswordLogsIn() throws Exception {
        String u = AppHost.newMember(false, null, 0);
        Main m = AppHost.startMain().get();
        ForgetPassword f = openForgetPassword(m);
        // All three steps share mFirstItem; mode becomes 1 once the account is accepted and 2 once
        // the code is.
        f.mFirstItem.setText(u);
        f.mSubmitButton.performClick();
        until(() -> f.mode == 1);
        // The reset code is read straight from the backend instead of from the email.
        f.mFirstItem.setText(AppHost.BACKEND.resetCodeFor(u));
        f.mSubmitButton.performClick();
        until(() -> f.mode == 2);
        f.mFirstItem.setText("newpass99");
        f.mSecondItem.setText("newpass99");
        f.mSubmitButton.performClick();
        until(() -> toast().equals("เปลี่ยนรหัสผ่านเรียบร้อยแล้ว"));
        // Main stayed on the login page throughout, so the new password is tried there directly.
        type(page1(m), R.id.usernameField, u);
        type(page1(m), R.id.passwordField, "newpass99");
        click(page1(m), R.id.loginBtn);
        until(() -> page1(m) instanceof DashboardFragment);
    }

    @Test
    public void memberCardShowsNamePointsPotsExpiry() throws Exception {
        String u = AppHost.newMember(false, 200, 1234);
        DashboardFragment d = dashboard(u);
        until(() -> text(d, R.id.memberId).equals("รหัสสมาชิก HP" + u));
        assertEquals("คุณ Test User", text(d, R.id.memberName));
        // 1234 points are shown with a thousands separator as 1,234.
        assertEquals("1,234 Pt", text(d, R.id.pointLabel));
        assertEquals("5 Pot", text(d, R.id.potLabel));
        // Only the date's shape is checked, not its value.
        assertTrue(text(d, R.id.pointExpired).matches("วันหมดอายุ \\d\\d/\\d\\d/\\d{4}"));
        // A card in good standing hides the buy/renew button.
        assertEquals(View.INVISIBLE, view(d, R.id.buyCardBtn).getVisibility());
    }

    @Test
    public void showCardOpensCardNumberFullScreen() throws Exception {
        String u = AppHost.newMember(false, 200, 1234);
        DashboardFragment d = dashboard(u);
        until(() -> text(d, R.id.memberId).contains(u));
        click(d, R.id.showCardBtn);
        ShowCardActivity s = opened(d.getActivity(), ShowCardActivity.class);
        assertEquals("HP" + u, text(s, R.id.memberId));
        ImageView bg = view(s, R.id.showCard);
        // getCreatedFromResId proves the full-screen background came from the member_card
        // drawable.
        assertEquals(R.drawable.member_card, shadowOf(bg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void activateCardWithReferenceCode() throws Exception {
        String u = AppHost.newMember(false, null, 0);
        DashboardFragment d = dashboard(u);
        click(d, R.id.buyCardBtn);
        ((EditText) shadowOf(dialog()).getView()).setText("REF-HP-1003");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // memberId turning visible marks the end of the activation request.
        until(() -> view(d, R.id.memberId).getVisibility() == View.VISIBLE);
        assertTrue(text(d, R.id.memberId).endsWith(AppHost.BACKEND.member(u).getAsJsonObject("card").get("card_no").getAsString()));
    }

    @Test
    public void scanQrCodeAddsPointsAndToastsServerMessage() throws Exception {
        String u = AppHost.newMember(false, 200, 1234);
        DashboardFragment d = dashboard(u);
        click(d, R.id.menuScanQR);
        Main m = (Main) d.getActivity();
        // The scanner is started for a result, and the same request intent is reused below to
        // route the reply back to Main.
        Intent req = shadowOf(m).getNextStartedActivityForResult().intent;
        QRScannerActivity q = AppHost.build(QRScannerActivity.class, req).setup().get();
        // handleResult is called directly instead of through the camera, and it must finish the
        // scanner.
        q.handleResult(new Result("HPQR-0250", null, null, BarcodeFormat.QR_CODE));
        assertTrue(q.isFinishing());
        // Feeding the scanner's result back to Main lets the dashboard submit the code. The member
        // then holds 1234 + 250 = 1484 points.
        shadowOf(m).receiveResult(req, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        until(() -> toast().startsWith("added 250 points"));
        assertEquals(1484, AppHost.BACKEND.member(u).getAsJsonObject("card").get("point").getAsInt());
    }

    @Test
    public void editProfileLoadsAndSaves() throws Exception {
        String u = AppHost.newMember(false, null, 0);
        DashboardFragment d = dashboard(u);
        click(d, R.id.menuProfile);
        EditProfileActivity e = opened(d.getActivity(), EditProfileActivity.class);
        // Saving before the load has filled the form would send whatever the fields held at that
        // point.
        until(() -> text(e, R.id.nameField).equals("Test"));
        type(e, R.id.phoneField, "0899999999");
        click(e, R.id.saveBtn);
        until(() -> toast().equals("บันทึกข้อมูลเรียบร้อย"));
        // The edited phone has to arrive under the mobile key that doSave uses.
        assertEquals("0899999999", AppHost.BACKEND.member(u).get("mobile").getAsString());
    }

    @Test
    public void logOutFromMoreReturnsTab1ToLogin() throws Exception {
        DashboardFragment d = dashboard(AppHost.newMember(false, null, 0));
        // logOutFromMore returns the More screen, which must be finishing after the logout.
        assertTrue(logOutFromMore((Main) d.getActivity()).isFinishing());
    }

    /** Logs out through More's row 6 and its confirmation; tab 1 is the login page again. */
    static MoreActivity logOutFromMore(Main m) {
        // More is opened through Main's options handler with a fake menu item instead of through
        // the action bar.
        m.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        MoreActivity more = opened(m, MoreActivity.class);
        // The logout row sits at position 6, so reordering More's list moves it.
        shadowOf((ListView) view(more, R.id.listView)).performItemClick(6);
        // Confirming logs out. Tab 1 must swap back to LoginFragment and Service must report no
        // login.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> page1(m) instanceof LoginFragment);
        assertFalse(Service.getInstance().isLoggedIn());
        return more;
    }
}
