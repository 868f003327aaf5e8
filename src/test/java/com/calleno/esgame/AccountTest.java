/*
 * Drives MainActivity's auto-login, logout and cleanLocalData the way the game calls them. Before
 * each call a test writes a login type into the "ESLOGIN" preferences, then reads back what Unity
 * was told through Game.unity. Each test builds a new Game, so the MockWebServer queue and its
 * request count start empty, and any response a call needs is enqueued before that call.
 * storePersistedLogin writes the Persist login that the server-checked paths read, and lastLogin
 * parses the newest onLoginSuccess payload.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Auto-login, logout and clearing local data, as the game calls them on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Takes the last onLoginSuccess parameter, so after several logins only the newest is checked.
     * If none was sent, get(-1) throws and the test fails.
     */
    private static JSONObject lastLogin() throws Exception {
        List<String> logins = Game.unity("onLoginSuccess");
        return new JSONObject(logins.get(logins.size() - 1));
    }

    /**
     * Writes uid u-1, token t-1 and prefix Google under the Persist type. These exact values
     * reappear in the PersistLogin and ClearToken paths asserted below. commit writes at once, so
     * the very next activity call sees them.
     */
    private static void storePersistedLogin() {
        Game.prefs("ESLOGIN").edit().putInt("LOGIN_TYPE", LoginType.Persist).putString("LOGIN_UID", "u-1")
                .putString("LOGIN_TOKEN", "t-1").putString("LOGIN_PREFIX", "Google").commit();
    }

    /**
     * For a guest login, auto-login first asks whether to bind. The negative button logs in as the
     * guest, and the positive button opens BindActivity instead.
     */
    @Test
    public void guestAutoLoginOffersToBindOrToGoOnAsGuest() throws Exception {
        Game game = new Game();
        // The guest id is kept in "DradevexGames" under "uuid", apart from the login type in
        // "ESLOGIN".
        Game.prefs("DradevexGames").edit().putString("uuid", "guest-1").commit();
        Game.prefs("ESLOGIN").edit().putInt("LOGIN_TYPE", LoginType.Guest).commit();
        game.activity.requestAutoLogin();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("賬號綁定", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertEquals("guest-1", lastLogin().getString("userId"));
        assertEquals("GUEST", lastLogin().getString("prefix"));

        // The second round takes the positive button. The onLoginSuccess count stays at the one
        // from the first round, so choosing to bind reports no login by itself.
        game.activity.requestAutoLogin();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        Game.opened(game.activity, BindActivity.class);
        assertEquals(1, Game.unity("onLoginSuccess").size());
    }

    /**
     * The Google login type takes its id from the last signed-in Google account, and the Facebook
     * type from the current access token.
     */
    @Test
    public void googleAndFacebookAutoLoginUseTheirLastAccounts() throws Exception {
        Game game = new Game();
        // Refused LoginTokens, so that no answer stores LOGIN_TYPE 4 behind the test's back.
        game.server.enqueue(new MockResponse().setResponseCode(500));
        // One refusal for each of the two auto-logins below.
        game.server.enqueue(new MockResponse().setResponseCode(500));
        // The extras id and idToken become the account that the Google auto-login below reads back
        // as g-1.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-1").putExtra("idToken", "gt"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1"));

        Game.prefs("ESLOGIN").edit().putInt("LOGIN_TYPE", LoginType.Google).commit();
        game.activity.requestAutoLogin();
        assertEquals("g-1", lastLogin().getString("userId"));
        assertEquals("Google", lastLogin().getString("prefix"));

        Game.prefs("ESLOGIN").edit().putInt("LOGIN_TYPE", LoginType.Facebook).commit();
        game.activity.requestAutoLogin();
        assertEquals("fb-1", lastLogin().getString("userId"));
        assertEquals("FB", lastLogin().getString("prefix"));
    }

    /**
     * A 200 answer to PersistLogin reports the stored uid, token and prefix. A 401 on the second
     * try reports onLoginFailed instead, leaving the success count at one.
     */
    @Test
    public void persistedLoginAsksTheServerAndARefusedTokenFails() throws Exception {
        Game game = new Game();
        storePersistedLogin();
        game.server.enqueue(new MockResponse());
        game.activity.requestAutoLogin();
        // The request runs on OkHttp's threads, so the test polls with await rather than idling
        // once.
        Game.await(() -> !Game.unity("onLoginSuccess").isEmpty());
        assertEquals("u-1", lastLogin().getString("userId"));
        assertEquals("t-1", lastLogin().getString("userToken"));
        assertEquals("Google", lastLogin().getString("prefix"));
        // Query order is token, openid, prefix, each taken straight from the stored values.
        assertEquals("/Dradevex/PersistLogin?token=t-1&openid=u-1&prefix=Google",
                game.server.takeRequest(5, TimeUnit.SECONDS).getPath());

        game.server.enqueue(new MockResponse().setResponseCode(401));
        game.activity.requestAutoLogin();
        Game.await(() -> !Game.unity("onLoginFailed").isEmpty());
        assertEquals(2, game.server.getRequestCount());
        assertEquals(1, Game.unity("onLoginSuccess").size());
    }

    /**
     * Logout removes LOGIN_TYPE. The next auto-login then fails at once, with no server request
     * (count 0).
     */
    @Test
    public void logoutMakesTheNextAutoLoginFail() throws Exception {
        Game game = new Game();
        storePersistedLogin();
        game.activity.requestLogout();
        assertFalse(Game.prefs("ESLOGIN").contains("LOGIN_TYPE"));
        assertEquals(1, Game.unity("onLogoutSuccess").size());

        game.activity.requestAutoLogin();
        assertEquals(1, Game.unity("onLoginFailed").size());
        assertEquals(0, game.server.getRequestCount());
    }

    /**
     * With a Persist login, cleanLocalData sends ClearToken and clears data only after the answer
     * arrives. With a Guest login it clears at once, without any request.
     */
    @Test
    public void cleanLocalDataClearsAPersistedLoginOnTheServerFirst() throws Exception {
        Game game = new Game();
        storePersistedLogin();
        // The 300 ms header delay keeps the answer pending. That lets the next assert show that
        // nothing was cleared before the server replied.
        game.server.enqueue(new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS));
        game.activity.cleanLocalData();
        assertEquals("/Dradevex/ClearToken?openid=u-1&prefix=Google",
                game.server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(Logs.has(ESBaseActivity.TAG, "Clear app data"));
        Game.await(() -> Logs.has(ESBaseActivity.TAG, "Clear app data packageName:com.kuyougames.bahamut.tw, FAILED"));

        Game.prefs("ESLOGIN").edit().putInt("LOGIN_TYPE", LoginType.Guest).commit();
        game.activity.cleanLocalData();
        // The count of "Clear app data" logs becomes 2 (one per call), while the server still saw
        // only the first request.
        assertEquals(2, Logs.count(ESBaseActivity.TAG, "Clear app data"));
        assertEquals(1, game.server.getRequestCount());
    }
}
