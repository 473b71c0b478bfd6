/*
 * Robolectric tests for the refusals and edge cases of the same account flows, reusing the helpers
 * of AccountJobsTest. They check the registration field checks and their order, server replies for
 * duplicates, each wrong input at the three forgotten-password steps, the card states by expiry
 * date, an empty or wrong reference code, a refused login, and logout when the server does not
 * answer. Each test drives the real screens and waits with until for background results.
 */
package com.calsatia.hotpot;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calsatia.hotpot.push_notification.UpdatePoint;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.calsatia.hotpot.AccountJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Test
    public void registrationChecksInOrder() {
        RegisterActivity r = openRegister(AppHost.startMain().get());
        fill(r, "abcd");
        // Fields in the order the form checks them, email first. Every field starts bad and is
        // fixed one at a time, so each submit must be refused on the next field in this list.
        int[] ids = {R.id.emailField, R.id.usernameField, R.id.passwordField, R.id.nameField, R.id.lastnameField,
                R.id.phoneField, R.id.birthdayField, R.id.addressField, R.id.tumbonField, R.id.ampherField, R.id.zipField};
        // Bad values are a@b with no dot in the domain, a 3-character username, a 5-character
        // password and empty text for the rest.
        String[] bad = {"a@b", "abc", "12345", "", "", "", "", "", "", "", ""};
        String[] good = {"a@b.co", "x".repeat(33), "1".repeat(33), "N", "L", "0", "1990-01-02", "A", "T", "A", "1"};
        for (int i = 0; i < ids.length; i++) type(r, ids[i], bad[i]);
        for (int i = 0; i < ids.length; i++) {
            ShadowToast.reset();
            submitRefused(r, ids[i]);
            // Only the email check raises a toast; for the other fields toast() gives null,
            // meaning no toast.
            assertEquals(i == 0 ? "รูปแบบอีเมล์ไม่ถูกต้อง" : "null", toast());
            type(r, ids[i], good[i]);
            if (i == 1 || i == 2) { // 33 is still refused, 32 passes
                submitRefused(r, ids[i]);
                type(r, ids[i], good[i].substring(1));
            }
        }
    }

    /** Refused with the incomplete-form alert and the field focused (birthday takes no focus: focus stays). */
    private static void submitRefused(RegisterActivity r, int field) {
        // Without this dismissal, an alert left showing from an earlier submit could satisfy the
        // isShowing check below.
        if (dialog() != null) dialog().dismiss();
        shadowOf(r).clickMenuItem(R.id.action_settings);
        assertTrue(dialog().isShowing() && dialogText().startsWith("ข้อมูลไม่ถูกต้อง|"));
        assertTrue(view(r, field == R.id.birthdayField ? R.id.phoneField : field).isFocused());
    }

    @Test
    public void registrationRepliesDuplicatedEmailUsernameOther() throws Exception {
        // The second case expects the address made from this member's name to be registered
        // already.
        String taken = AppHost.newMember(false, null, 0);
        RegisterActivity r = openRegister(AppHost.startMain().get());
        fill(r, "x");
        // The cases are a taken username, a taken email, and a username of four spaces refused
        // with the general failure message. Each expects an error title followed by that message.
        String[][] cases = {{"demo", "n1@mail.com", "Username นี้มีผู้ใช้แล้ว"},
                {"new" + taken, taken + "@mail.com", "คุณเคยใช้อีเมล์นี้ในการสมัครแล้ว"},
                {"    ", "n2@mail.com", "ไม่สามารถสมัครสมาชิกได้ กรุณาลองใหม่"}};
        for (String[] c : cases) {
            type(r, R.id.usernameField, c[0]);
            type(r, R.id.emailField, c[1]);
            shadowOf(r).clickMenuItem(R.id.action_settings);
            until(() -> dialogText().equals("ข้อผิดพลาด|" + c[2]));
            dialog().dismiss();
        }
        // No case may create a member, including the one with an unused username.
        assertNull(AppHost.BACKEND.member("new" + taken));
    }

    /** Submits the forgot-password step and returns the toast, or "mode N" when it moved on. */
    private static String step(ForgetPassword f, String first, String second) {
        // Resetting stops a toast from the previous step from ending the wait early.
        ShadowToast.reset();
        int mode = f.mode;
        f.mFirstItem.setText(first);
        f.mSecondItem.setText(second);
        f.mSubmitButton.performClick();
        until(() -> ShadowToast.getLatestToast() != null || f.mode != mode);
        // A step that moved on reports its mode even if it also raised a toast.
        return f.mode != mode ? "mode " + f.mode : toast();
    }

    @Test
    public void forgotPasswordStepsRefuseWrongInput() throws Exception {
        String u = AppHost.newMember(false, null, 0);
        ForgetPassword f = openForgetPassword(AppHost.startMain().get());
        assertEquals("กรุณากรอก Email หรือ Username", step(f, "", ""));
        assertEquals("ไม่พบ Username หรือ Email ในระบบ", step(f, "nobody" + u, ""));
        // The account step accepts the email as well as the username.
        assertEquals("mode 1", step(f, u + "@mail.com", ""));
        assertEquals("กรุณากรอก Code ที่ได้รับทางอีเมล์", step(f, "", ""));
        String code = AppHost.BACKEND.resetCodeFor(u);
        // Any six digits other than the real code will do; 000000 becomes 111111 in case the real
        // code is 000000.
        assertEquals("Secret Code ไม่ถูกต้อง กรุณาลองอีกครั้ง", step(f, code.equals("000000") ? "111111" : "000000", ""));
        assertEquals("mode 2", step(f, code, ""));
        String len = "กรุณาตั้งรหัสผ่าน 6 - 32 ตัวอักษร";
        // Lengths 5 and 33 lie just outside the 6 to 32 range and give the same message.
        assertEquals(len, step(f, "12345", "12345"));
        assertEquals(len, step(f, "1".repeat(33), "1".repeat(33)));
        assertEquals("รหัสผ่านทั้งสองไม่เหมือนกัน กรุณาตรวจสอบ", step(f, "123456", "123457"));
        // None of the refused steps may change the stored password.
        assertEquals(AppHost.PASSWORD, AppHost.BACKEND.member(u).get("password").getAsString());
    }

    @Test
    public void cardStatesNormalRenewExpired() throws Exception {
        String u = AppHost.newMember(false, 200, 1234);
        dashboard(u); // logged in: each start below loads the card again
        JsonObject card = AppHost.BACKEND.member(u).getAsJsonObject("card");
        // Days until expiry for the three states: 200 is a normal card, 10 should show the renew
        // state, and -1 has expired.
        int[] days = {200, 10, -1};
        for (int i = 0; i < 3; i++) {
            // The long literal keeps the product out of int range trouble; 200 days is 200 ×
            // 86,400,000 = 17,280,000,000 ms.
            card.addProperty("expires", System.currentTimeMillis() + days[i] * 86400000L);
            Main m = AppHost.startMain().get();
            // Each new Main loads the card again, and memberName turning visible marks that load
            // as done.
            until(() -> page1(m).getView() != null && view(page1(m), R.id.memberName).getVisibility() == View.VISIBLE);
            DashboardFragment p = (DashboardFragment) page1(m);
            View buy = view(p, R.id.buyCardBtn);
            ImageView img = view(p, R.id.memberCard);
            // Only the normal card hides the button. Only the expired card uses the non-member
            // images, both on the dashboard and full screen.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, buy.getVisibility());
            assertEquals(i == 2 ? R.drawable.non_member_card : R.drawable.member_card, shadowOf(img.getDrawable()).getCreatedFromResId());
            click(p, R.id.showCardBtn);
            ShowCardActivity s = opened(m, ShowCardActivity.class);
            ImageView bg = view(s, R.id.showCard);
            assertEquals(i == 2 ? R.drawable.non_card_bg : R.drawable.member_card, shadowOf(bg.getDrawable()).getCreatedFromResId());
            if (i == 2) assertEquals("บัตรหมดอายุ กรุณาต่ออายุก่อนใช้สิทธิ", text(p, R.id.pointExpired));
            if (i > 0) {
                buy.performClick();
                // In the renew and expired states the button offers renewal, not activation.
                assertEquals(m.getString(R.string.dashboard_renew), shadowOf(dialog()).getMessage().toString());
            }
            if (i == 2) { // renewed while the dashboard is open: an update_point reload shows a valid card again
                card.addProperty("expires", System.currentTimeMillis() + 200 * 86400000L);
                EventBus.getDefault().post(new UpdatePoint());
                until(() -> buy.getVisibility() == View.INVISIBLE);
                click(p, R.id.showCardBtn);
                ImageView renewed = view(opened(m, ShowCardActivity.class), R.id.showCard);
                assertEquals(R.drawable.member_card, shadowOf(renewed.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void noCardAsksReferenceCodeAgainWhenEmptyAndRefusesWrongOne() throws Exception {
        DashboardFragment d = dashboard(AppHost.newMember(false, null, 0));
        // The empty code must get an ask-again alert and the unknown code a refusal, and the card
        // dialog must reopen each time.
        for (String code : new String[]{"", "REF-NONE"}) {
            click(d, R.id.buyCardBtn);
            assertEquals(d.getString(R.string.dashboard_new), shadowOf(dialog()).getMessage().toString());
            ((EditText) shadowOf(dialog()).getView()).setText(code);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> dialogText().startsWith(code.isEmpty() ? "กรุณาใส่รหัสอ้างอิง|" : "รหัสอ้างอิงไม่ถูกต้อง|"));
            dialog().dismiss();
        }
        // With no card, memberName stays hidden and the show-card button starts nothing.
        assertEquals(View.INVISIBLE, view(d, R.id.memberName).getVisibility());
        click(d, R.id.showCardBtn);
        assertNull(shadowOf(d.getActivity()).getNextStartedActivity());
    }

    @Test
    public void refusedLoginSaysSoAndStaysOnLogin() {
        Main m = login("demo", "wrong-password");
        until(() -> toast().equals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง"));
        assertTrue(page1(m) instanceof LoginFragment);
        assertFalse(Service.getInstance().isLoggedIn());
    }

    @Test
    public void logoutClearsTokenWhenServerDoesNotAnswer() throws Exception {
        int port;
        // Port 0 yields a free port, and closing the socket at once leaves nothing listening there
        // when the logout is sent.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AppHost.pointAtBackend();
        Application app = RuntimeEnvironment.getApplication();
        // Redirecting the end_point meta-data to that closed port makes the logout request fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("end_point", "http://127.0.0.1:" + port);
        // A stored token makes Main open straight on the dashboard without the login page.
        app.getSharedPreferences("HOTPOT", 0).edit().putString("access_token", "t").commit();
        Main m = AppHost.build(Main.class, null).setup().get();
        until(() -> page1(m) instanceof DashboardFragment);
        logOutFromMore(m);
        // The token must be removed locally even though the server call failed.
        assertNull(app.getSharedPreferences("HOTPOT", 0).getString("access_token", null));
    }
}
