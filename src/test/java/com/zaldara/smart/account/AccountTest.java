package com.zaldara.smart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.FuwuActivity;
import com.zaldara.smart.mvp.device.activity.WebActivity;
import com.zaldara.smart.mvp.login.activity.ForgetPasswordActivity;
import com.zaldara.smart.mvp.login.activity.LoginActivity;
import com.zaldara.smart.mvp.login.activity.RegisterActivity;
import com.zaldara.smart.ui.HomeActivity;
import com.zaldara.smart.utils.SharedPreferencesUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Account jobs J01-J09: log in, register and the forgotten password, from their screens. */
public class AccountTest extends AppTest {
    /**
     * The phone has to pass the screens' phone check, unlike the seven-digit 1380000 that the form
     * tests use to draw the wrong-number toast.
     */
    private static final String PHONE = "13800000002";
    private static final SharedPreferencesUtils PREFS = SharedPreferencesUtils.INSTANCE;

    /**
     * Ticks the agreement box. Both the login and register screens refuse to go on without it, as
     * the two form-order tests below show.
     */
    private static void agree(Activity activity) {
        ((CheckBox) activity.findViewById(R.id.argeexy)).setChecked(true);
    }

    @Test
    public void logsIn() throws Exception {
        // The account must exist with this password before the login screen can succeed.
        register(PHONE, "123456");
        // Marks the account as pro on the server; the login result must carry this through to the
        // ISPRO preference, which is asserted to be 1.
        server.setPro(PHONE, true);
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The trailing space checks that the screen trims the phone, since USER_NAME must later
        // equal PHONE without it.
        type(login, R.id.et_phone, PHONE + " ");
        type(login, R.id.et_psd, "123456");
        agree(login);
        click(login, R.id.tv_login);

        // A successful login goes straight to HomeActivity and finishes the login screen.
        nextStarted(login, HomeActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(PHONE, PREFS.getString("USER_NAME"));
        // No password is kept; the token stands for the login.
        assertEquals("", PREFS.getString("USER_PASSWORD"));
        // Requests look the token up under USER_NAME, so a phone typed with a space still finds it.
        assertEquals(PHONE, server.tokens.get(PREFS.getString(PREFS.getString("USER_NAME"))));
        // The stored user id has to match the one the server holds in the account record.
        assertEquals(server.accounts.get(PHONE).get("USER_ID").getAsString(), PREFS.getString("USER_ID"));
        assertEquals(1, PREFS.getInt("ISPRO"));
        // A one-element array lets the anonymous callback hand its result out, because a captured
        // local must be effectively final.
        String[] aliases = new String[1];
        PushServiceFactory.getCloudPushService().listAliases(new CommonCallback() {
            public void onSuccess(String response) {
                aliases[0] = response;
            }

            public void onFailed(String errorCode, String errorMessage) {
            }
        });
        // Drains the main looper so that a callback posted there has run before the alias is read.
        // The push alias must be the phone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PHONE, aliases[0]);
    }

    @Test
    public void loginChecksAgreementFieldsAndPassword() throws Exception {
        register(PHONE, "123456");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_psd, "654321");
        // The agreement is checked before the fields: the password is already filled, yet the
        // agreement toast comes first.
        clickShowsToast(login, R.id.tv_login, "未同意服务协议和隐私政策");
        agree(login);
        // A single space counts as empty, so the password is trimmed before the empty check.
        type(login, R.id.et_psd, " ");
        clickShowsToast(login, R.id.tv_login, "账号或者密码不能为空");
        type(login, R.id.et_psd, "654321");
        // With the form valid, the wrong password reaches the server and comes back as the
        // wrong-password toast.
        click(login, R.id.tv_login);
        waitForToast("密码错误");
        // A refused login leaves the stored password empty and the login screen open.
        assertEquals("", PREFS.getString("USER_PASSWORD"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void opensHomeWhenAnAccountIsStored() throws Exception {
        // With an account already stored, the login screen skips its form and goes on to
        // HomeActivity.
        logIn(PHONE);
        LoginActivity login = start(LoginActivity.class, new Intent());
        nextStarted(login, HomeActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        EditText psd = login.findViewById(R.id.et_psd);
        // Each tap on the eye flips the field between the visible-password and the masked-password
        // input types.
        click(login, R.id.eye);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, psd.getInputType());
        click(login, R.id.eye);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, psd.getInputType());
    }

    @Test
    public void backTwiceLeaves() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the press-again toast. The second press, sent without
        // advancing the clock, finishes the activity.
        login.dispatchKeyEvent(back);
        assertEquals("请再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.dispatchKeyEvent(back);
        assertTrue(login.isFinishing());
    }

    @Test
    public void showsTheAgreementAndThePrivacyPolicy() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The service agreement is reached from the login screen and the privacy policy from the
        // register screen; each loads a local asset page.
        click(login, R.id.tv_xy);
        opens(login, FuwuActivity.class, "服务协议", "file:///android_asset/about_fw.html");
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        click(register, R.id.tv_ys);
        opens(register, WebActivity.class, "隐私政策", "file:///android_asset/about_yx.html");
    }

    /** The page the activity started shows its title and asset, and its back button closes it. */
    public static void opens(Activity from, Class<? extends Activity> page, String title, String url) {
        // Takes the activity that from started next, checks its title and the last URL its WebView
        // loaded, then taps its back button.
        Activity activity = startNext(from, page);
        assertEquals(title, text(activity, R.id.tv_title));
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        click(activity, R.id.iv_web_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerSendsACodeAndCountsDown() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.et_register_phone, PHONE);
        // The code button sends the request, and the server must then hold a code for the phone.
        click(register, R.id.tv_get_yzm);
        waitForToast("验证码发送成功");
        assertNotNull(server.codeFor(PHONE));
        assertFalse(register.findViewById(R.id.tv_get_yzm).isEnabled());
        // While counting down, the button is disabled and its label is a number followed by the
        // seconds character.
        assertTrue(text(register, R.id.tv_get_yzm).matches("\\d+秒"));
        // Sixty-one seconds of looper time runs the countdown out, after which the button shows
        // its first label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", text(register, R.id.tv_get_yzm));
        assertTrue(register.findViewById(R.id.tv_get_yzm).isEnabled());
    }

    @Test
    public void registers() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.et_register_phone, PHONE);
        click(register, R.id.tv_get_yzm);
        waitForToast("验证码发送成功");
        // Types the code that the server issued for this phone, read back from the server.
        type(register, R.id.et_register_yzm, server.codeFor(PHONE));
        type(register, R.id.et_register_mm, "abc123");
        type(register, R.id.et_register_confirm_mm, "abc123");
        agree(register);
        click(register, R.id.tv_register_next);
        waitForToast("账号注册成功");
        // The server keeps the password exactly as typed, and the phone is saved as USER_NAME.
        assertEquals("abc123", server.accounts.get(PHONE).get("USER_PWD").getAsString());
        assertEquals(PHONE, PREFS.getString("USER_NAME"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerChecksTheFormInOrder() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.et_register_phone, "1380000");
        // The code button checks the phone by itself, before any agreement check.
        clickShowsToast(register, R.id.tv_get_yzm, "请输入正确手机号");
        // After the code button, the next button checks in this order: agreement, empty password,
        // phone, code, matching passwords, then a length of 6 to 10.
        clickShowsToast(register, R.id.tv_register_next, "未同意服务协议和隐私政策");
        agree(register);
        clickShowsToast(register, R.id.tv_register_next, "密码不能为空");
        type(register, R.id.et_register_mm, "abc123");
        clickShowsToast(register, R.id.tv_register_next, "请输入正确手机号");
        type(register, R.id.et_register_phone, PHONE);
        clickShowsToast(register, R.id.tv_register_next, "验证码必填");
        type(register, R.id.et_register_yzm, "0000000");
        clickShowsToast(register, R.id.tv_register_next, "两次密码输入不一致");
        // Five characters pass the match check but fail the 6-10 length rule.
        type(register, R.id.et_register_mm, "abc12");
        type(register, R.id.et_register_confirm_mm, "abc12");
        clickShowsToast(register, R.id.tv_register_next, "密码长度为6-10位");
        type(register, R.id.et_register_mm, "abc123");
        type(register, R.id.et_register_confirm_mm, "abc123");
        // A code is requested straight from the server so that one exists for PHONE. The typed
        // 0000000 is then refused as a wrong code, and no account is created.
        post("appuser/GetVeriCode", new JSONObject().put("USER_NAME", PHONE));
        click(register, R.id.tv_register_next);
        waitForToast("验证码错误");
        assertFalse(server.accounts.containsKey(PHONE));
    }

    @Test
    public void forgottenPasswordSendsACode() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_phone, PHONE);
        // The phone typed on the login screen is carried over into the forgotten-password screen.
        ForgetPasswordActivity forget = clickToOpen(login, R.id.tv_forget_psd, ForgetPasswordActivity.class);
        assertEquals(PHONE, text(forget, R.id.et_register_phone));
        click(forget, R.id.tv_get_yzm);
        waitForToast("验证码发送成功");
        assertNotNull(server.codeFor(PHONE));
        assertFalse(forget.findViewById(R.id.tv_get_yzm).isEnabled());
    }

    @Test
    public void setsANewPassword() throws Exception {
        register(PHONE, "123456");
        // The extras start the screen in forgotten-password mode with the phone already filled in.
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class,
                new Intent().putExtra("is_update_password", false).putExtra("phone", PHONE));
        click(forget, R.id.tv_get_yzm);
        waitForToast("验证码发送成功");
        // A wrong code must leave the stored password at 123456 and keep the screen open.
        type(forget, R.id.et_register_yzm, "0000000");
        type(forget, R.id.et_register_mm, "654321");
        type(forget, R.id.et_register_confirm_mm, "654321");
        click(forget, R.id.tv_register_next);
        waitForToast("验证码错误");
        assertEquals("123456", server.accounts.get(PHONE).get("USER_PWD").getAsString());
        assertFalse(forget.isFinishing());
        // The correct path then replaces the password, saves the phone as USER_NAME and closes the
        // screen.
        newPassword(server, forget, "654321");
        assertEquals("654321", server.accounts.get(PHONE).get("USER_PWD").getAsString());
        assertEquals(PHONE, PREFS.getString("USER_NAME"));
        assertTrue(forget.isFinishing());
    }

    /** Asks for a code, then sends it with the new password, as on the screen. */
    public static void newPassword(standin.StandInServer server, ForgetPasswordActivity forget, String password) {
        // Requests a code, then reads back whatever code the server holds for the phone shown on
        // the screen, so the helper works for any phone the screen was opened with.
        click(forget, R.id.tv_get_yzm);
        waitForToast("验证码发送成功");
        type(forget, R.id.et_register_yzm, server.codeFor(text(forget, R.id.et_register_phone)));
        type(forget, R.id.et_register_mm, password);
        type(forget, R.id.et_register_confirm_mm, password);
        click(forget, R.id.tv_register_next);
        waitForToast("修改成功");
    }

    @Test
    public void forgottenPasswordChecksTheFormInOrder() {
        // Here the phone is checked first, for both buttons, unlike the register screen where the
        // agreement came first. After the phone come the code, the password, matching passwords,
        // and finally the length, where 11 characters is too long.
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class,
                new Intent().putExtra("is_update_password", false).putExtra("phone", "1380000"));
        clickShowsToast(forget, R.id.tv_get_yzm, "请输入正确的手机号");
        clickShowsToast(forget, R.id.tv_register_next, "请输入正确的手机号");
        type(forget, R.id.et_register_phone, PHONE);
        clickShowsToast(forget, R.id.tv_register_next, "验证码必填");
        type(forget, R.id.et_register_yzm, "000000");
        clickShowsToast(forget, R.id.tv_register_next, "密码必填");
        type(forget, R.id.et_register_mm, "abc123");
        clickShowsToast(forget, R.id.tv_register_next, "两次密码输入不一致");
        type(forget, R.id.et_register_mm, "abc12345678");
        type(forget, R.id.et_register_confirm_mm, "abc12345678");
        clickShowsToast(forget, R.id.tv_register_next, "密码长度为6-10位");
        // None of the refused saves reaches the account store.
        assertTrue(server.accounts.isEmpty());
    }
}
