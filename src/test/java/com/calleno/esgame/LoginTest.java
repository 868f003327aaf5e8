/*
 * Tests LoginActivity, which requestLogin opens from MainActivity, for guest, Google and Facebook
 * login. READ_TIP in "ESLOGIN" marks the agreement as read. Without it, a guest tap shows the "提示"
 * dialog first, then a prompt whose positive button asks for READ_PHONE_STATE. A guest login keeps
 * a uuid in "DradevexGames" and reuses it later. Google and Facebook results are fed back as
 * activity results and reported to Unity at once, and a LoginToken request stores the server's
 * token as a Persist login. A cancelled sign-in leaves the screen open.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The action of the intent that a Google sign-in starts, used to check that a tap really
     * started one.
     */
    private static final String GOOGLE_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /**
     * Writing READ_TIP 1 first skips the agreement step. The activity opened by requestLogin is
     * then built from its own intent.
     */
    private static LoginActivity openLogin(Game game, boolean agreed) {
        if (agreed) {
            Game.prefs("ESLOGIN").edit().putInt("READ_TIP", 1).commit();
        }
        game.activity.requestLogin();
        return Game.opened(game.activity, LoginActivity.class);
    }

    /**
     * The latest dialog may be a framework or an AppCompat AlertDialog. Both have getButton but
     * share no type, so each is cast on its own.
     */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        }
        Game.idle();
    }

    private static JSONObject lastLogin() throws Exception {
        java.util.List<String> logins = Game.unity("onLoginSuccess");
        return new JSONObject(logins.get(logins.size() - 1));
    }

    /**
     * Accepting "提示" and then declining the phone-state prompt still logs in as GUEST, with a new
     * uuid that is stored and reported. The login type becomes Guest, the screen finishes and no
     * failure is sent.
     */
    @Test
    public void guestLoginAfterAgreementWithDeclinedPermissionKeepsARandomId() throws Exception {
        Game game = new Game();
        LoginActivity login = openLogin(game, false);
        Game.click(login, "遊客登入");
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);

        String uuid = Game.prefs("DradevexGames").getString("uuid", null);
        assertNotNull(uuid);
        assertEquals(uuid, lastLogin().getString("userId"));
        assertEquals("GUEST", lastLogin().getString("prefix"));
        assertEquals(LoginType.Guest, Game.prefs("ESLOGIN").getInt("LOGIN_TYPE", -1));
        assertTrue(login.isFinishing());
        assertTrue(Game.unity("onLoginFailed").isEmpty());
    }

    /**
     * Declining or cancelling the agreement keeps the screen open. A later tap shows a new dialog,
     * and the Google button still starts a sign-in, with nothing logged in.
     */
    @Test
    public void declinedOrDismissedAgreementLetsALaterTapGoOn() throws Exception {
        LoginActivity login = openLogin(new Game(), false);
        Game.click(login, "遊客登入");
        Dialog first = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(login.isFinishing());

        Game.click(login, "遊客登入");
        assertNotSame(first, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().cancel();
        Game.idle();
        Game.click(login, "Google 登入");
        assertEquals(GOOGLE_SIGN_IN, shadowOf(login).getNextStartedActivityForResult().intent.getAction());
        assertTrue(Game.unity("onLoginSuccess").isEmpty());
    }

    @Test
    public void grantedPermissionGivesTheIdAndAStoredIdIsReusedWithoutDialog() throws Exception {
        Game game = new Game();
        LoginActivity login = openLogin(game, true);
        Game.click(login, "遊客登入");
        press(DialogInterface.BUTTON_POSITIVE);
        // The phone-state request is only recorded, so its result is fed back by hand with the
        // recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Game.idle();
        String uuid = Game.prefs("DradevexGames").getString("uuid", null);
        assertEquals(uuid, lastLogin().getString("userId"));

        // With a uuid already stored, a guest tap logs in again at once with the same id. The
        // latest dialog stays the same, so no dialog was shown.
        LoginActivity again = openLogin(game, true);
        Dialog before = ShadowDialog.getLatestDialog();
        Game.click(again, "遊客登入");
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(2, Game.unity("onLoginSuccess").size());
        assertEquals(uuid, lastLogin().getString("userId"));
    }

    /**
     * A Google result reports the account id, its idToken and the Google prefix to Unity before
     * the server answers. The LoginToken answer is then stored as a Persist login with its token,
     * prefix and uid.
     */
    @Test
    public void googleSignInLogsInAndStoresTheServersToken() throws Exception {
        Game game = new Game();
        game.server.enqueue(new MockResponse().setBody("server-token"));
        LoginActivity login = openLogin(game, true);
        Game.click(login, "Google 登入");
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-1").putExtra("idToken", "id-token").putExtra("displayName", "Ann"));

        // Checked without waiting, because the login is reported as soon as the sign-in result
        // arrives.
        assertEquals("g-1", lastLogin().getString("userId"));
        assertEquals("id-token", lastLogin().getString("userToken"));
        assertEquals("Google", lastLogin().getString("prefix"));
        RecordedRequest request = game.server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/Dradevex/LoginToken?token=id-token&openid=g-1&prefix=Google", request.getPath());
        // The token is stored from the OkHttp callback, so the test polls until LOGIN_TYPE becomes
        // Persist.
        Game.await(() -> Game.prefs("ESLOGIN").getInt("LOGIN_TYPE", -1) == LoginType.Persist);
        assertEquals("server-token", Game.prefs("ESLOGIN").getString("LOGIN_TOKEN", null));
        assertEquals("Google", Game.prefs("ESLOGIN").getString("LOGIN_PREFIX", null));
        assertEquals("g-1", Game.prefs("ESLOGIN").getString("LOGIN_UID", null));
        assertTrue(login.isFinishing());
        assertTrue(Game.unity("onLoginFailed").isEmpty());
    }

    /**
     * Facebook results carry "userId" and "token". They are reported with the prefix FB and sent
     * to LoginToken in the same query order as Google.
     */
    @Test
    public void facebookLoginLogsInWithItsToken() throws Exception {
        Game game = new Game();
        game.server.enqueue(new MockResponse().setBody("server-token"));
        LoginActivity login = openLogin(game, true);
        Game.click(login, "Facebook 登入");
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("userId", "fb-1").putExtra("token", "fb-token"));

        assertEquals("fb-1", lastLogin().getString("userId"));
        assertEquals("FB", lastLogin().getString("prefix"));
        assertEquals("/Dradevex/LoginToken?token=fb-token&openid=fb-1&prefix=FB",
                game.server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(login.isFinishing());
    }

    /**
     * Cancelled Google and Facebook sign-ins leave the screen open, and a third tap still starts a
     * Google sign-in, with no login reported.
     */
    @Test
    public void failedSignInsKeepTheScreenOpenForAnotherTap() throws Exception {
        LoginActivity login = openLogin(new Game(), true);
        Game.click(login, "Google 登入");
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Game.click(login, "Facebook 登入");
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());

        Game.click(login, "Google 登入");
        assertEquals(GOOGLE_SIGN_IN, shadowOf(login).getNextStartedActivityForResult().intent.getAction());
        assertTrue(Game.unity("onLoginSuccess").isEmpty());
    }
}
