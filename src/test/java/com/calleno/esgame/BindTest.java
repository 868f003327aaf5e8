/*
 * Tests BindActivity, which links a guest id to a Google or Facebook account. The guest id is
 * written to "DradevexGames". A click on a bind button starts a sign-in for result, and the test
 * feeds back the account extras. The activity then sends GuestBind to the MockWebServer and shows
 * the answer in a dialog whose message is also logged under "es_login". On success it logs in
 * through Unity and finishes; on failure it stays open for another tap.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BindTest {

    /**
     * Passing true writes the guest id first. Passing false leaves none, for the case where
     * nothing can be bound.
     */
    private static BindActivity openBind(boolean guest) {
        if (guest) {
            Game.prefs("DradevexGames").edit().putString("uuid", "guest-1").commit();
        }
        return Robolectric.buildActivity(BindActivity.class).setup().get();
    }

    /**
     * Remembers the latest dialog, clicks the button and hands the account back to the sign-in the
     * click started. It then waits for a new dialog, since the bind answer arrives on an OkHttp
     * thread. An answer that shows no dialog makes this wait time out.
     */
    private static void signIn(BindActivity bind, String button, Intent account) {
        Dialog before = ShadowDialog.getLatestDialog();
        Game.click(bind, button);
        shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent, Activity.RESULT_OK, account);
        Game.await(() -> ShadowDialog.getLatestDialog() != before);
    }

    private static void facebook(BindActivity bind) {
        signIn(bind, "綁定 Facebook 帳號", new Intent().putExtra("userId", "fb-1").putExtra("token", "fb-token"));
    }

    /**
     * Checks that the dialog is showing and that the message was logged. The dialog's own text is
     * not read.
     */
    private static void assertShown(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Logs.has("es_login", message));
    }

    /**
     * "Success":true shows "绑定成功" and logs in as g-1 with the Google prefix. It then sends a
     * LoginToken request, which takes the second queued answer.
     */
    @Test
    public void googleBindLinksTheGuestIdAndLogsIn() throws Exception {
        Game game = new Game();
        game.server.enqueue(new MockResponse().setBody("{\"Success\":true}"));
        game.server.enqueue(new MockResponse().setBody("server-token"));
        BindActivity bind = openBind(true);
        signIn(bind, "綁定 Google 帳號", new Intent().putExtra("id", "g-1").putExtra("idToken", "id-token"));

        // Query order is openid, token, guestid, prefix.
        assertEquals("/Dradevex/GuestBind?openid=g-1&token=id-token&guestid=guest-1&prefix=Google",
                game.server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertShown("绑定成功");
        JSONObject login = new JSONObject(Game.unity("onLoginSuccess").get(0));
        assertEquals("g-1", login.getString("userId"));
        assertEquals("Google", login.getString("prefix"));
        assertTrue(game.server.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/Dradevex/LoginToken?"));
        assertTrue(bind.isFinishing());
    }

    /**
     * A lower-case "success" with value 1 also counts as success. The LoginToken refusal (500)
     * still leaves LOGIN_TYPE at Facebook.
     */
    @Test
    public void facebookBindAcceptsALowerCaseSuccess() throws Exception {
        Game game = new Game();
        game.server.enqueue(new MockResponse().setBody("{\"success\":1}"));
        game.server.enqueue(new MockResponse().setResponseCode(500));
        BindActivity bind = openBind(true);
        facebook(bind);

        assertEquals("/Dradevex/GuestBind?openid=fb-1&token=fb-token&guestid=guest-1&prefix=FB",
                game.server.takeRequest(5, TimeUnit.SECONDS).getPath());
        Game.await(() -> !Game.unity("onLoginSuccess").isEmpty());
        assertEquals("FB", new JSONObject(Game.unity("onLoginSuccess").get(0)).getString("prefix"));
        // Consumes the GuestBind and LoginToken requests so the stored type is read after both
        // have been sent.
        game.server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(LoginType.Facebook, Game.prefs("ESLOGIN").getInt("LOGIN_TYPE", -1));
        assertTrue(bind.isFinishing());
    }

    /**
     * Either "Message" or "message" is shown as sent, and a body that is not JSON shows "绑定请求失败".
     * A 500 only logs an error, and a refused connection shows a network error. Through all of
     * these the screen stays open and nothing logs in.
     */
    @Test
    public void eachFailedAnswerIsShownAndANewTapCanBindAgain() throws Exception {
        Game game = new Game();
        BindActivity bind = openBind(true);
        game.server.enqueue(new MockResponse().setBody("{\"Message\":\"already bound\"}"));
        facebook(bind);
        assertShown("already bound");
        game.server.enqueue(new MockResponse().setBody("{\"message\":\"try later\"}"));
        facebook(bind);
        assertShown("try later");
        game.server.enqueue(new MockResponse().setBody("not json"));
        facebook(bind);
        assertShown("绑定请求失败");

        // A 500 shows no dialog, so signIn would time out. This round is spelled out by hand and
        // waits on the log line instead.
        Dialog last = ShadowDialog.getLatestDialog();
        game.server.enqueue(new MockResponse().setResponseCode(500));
        Game.click(bind, "綁定 Facebook 帳號");
        shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("userId", "fb-1").putExtra("token", "fb-token"));
        Game.await(() -> Logs.has("es_login", "bind response error:500"));
        assertEquals(last, ShadowDialog.getLatestDialog());

        // With the server shut down the request cannot connect, which is the network-error case.
        game.server.shutdown();
        facebook(bind);
        assertShown("网络错误，请重试");
        assertFalse(bind.isFinishing());
        assertTrue(Game.unity("onLoginSuccess").isEmpty());
    }

    /**
     * After each cancelled sign-in, the next click must still start a new sign-in. Otherwise
     * getNextStartedActivityForResult returns null and .intent throws.
     */
    @Test
    public void failedSignInsLetALaterTapSignInAgain() {
        BindActivity bind = openBind(true);
        for (String button : new String[] {"綁定 Google 帳號", "綁定 Facebook 帳號", "綁定 Google 帳號"}) {
            Game.click(bind, button);
            shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
        }
        assertFalse(bind.isFinishing());
    }

    /**
     * Without a guest id the bind shows "未建立游客账号" and sends no request. Its neutral button closes
     * the screen.
     */
    @Test
    public void withoutAGuestIdNothingIsBoundAndConfirmingCloses() throws Exception {
        Game game = new Game();
        BindActivity bind = openBind(false);
        facebook(bind);
        assertShown("未建立游客账号");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Game.idle();
        assertTrue(bind.isFinishing());
        assertEquals(0, game.server.getRequestCount());
    }
}
