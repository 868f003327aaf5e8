/*
 * Robolectric tests of the purchase path from MainActivity.requestPay through the BillingClient
 * stub to POST /TW/GooglePurchaseSuccess on the Game's MockWebServer, with the purchase as JSON in
 * the token query parameter. A flow is paid only when BillingClient.payNextFlow was called just
 * before it; otherwise the stub answers USER_CANCELED. Results are read from log lines (through
 * Logs), the latest dialog and the latest toast. Game.idle and Game.await let the answers posted
 * to the main thread and the HTTP round trip finish before each check.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** requestPay through the store stand-in to the game's server and back. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Sets only the token, the order id, the currency, the price "499", the server id and the role
     * id; every other argument is empty. The order id and role id reach the flow as its profile
     * and account ids.
     */
    private static void request(MainActivity activity, String token, String currency) {
        activity.requestPay(token, "", "", "", "order-1", "", currency, "499", "", "", "", "server-1", "",
                "role-9", "", "", "", "", "");
    }

    /**
     * request returns before the stub's posted answers run, and idle runs them. So calling request
     * with no idle leaves the attempt still open for the next call.
     */
    private static void pay(Game game, String token, String currency) {
        request(game.activity, token, currency);
        Game.idle();
    }

    private static JSONObject purchaseSent(MockWebServer server) throws Exception {
        // takeRequest gives null after five seconds with no request, so a missing POST fails here
        // with a NullPointerException rather than an assertion.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        Uri url = Uri.parse(request.getPath());
        assertEquals("/TW/GooglePurchaseSuccess", url.getPath());
        return new JSONObject(url.getQueryParameter("token"));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no dialog exists yet, so await conditions built on it stay false instead of
        // throwing.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static void awaitToast(String text) {
        Game.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paidPurchaseGoesToTheServerAndIsConsumed() throws Exception {
        Game game = new Game();
        BillingClient.payNextFlow();
        game.server.enqueue(new MockResponse());
        // Token "5" with currency "7" picks product bahamut_hjg, as the flow log below shows.
        pay(game, "5", "7");
        Logs.assertLogged("BillingClient", "launchBillingFlow com.kuyougames.bahamut_hjg profile=order-1 account=role-9 on MainActivity");

        JSONObject purchase = purchaseSent(game.server);
        assertEquals("com.kuyougames.bahamut.tw", purchase.getString("packageName"));
        assertEquals("com.kuyougames.bahamut_hjg", purchase.getString("productId"));
        assertEquals("order-1", purchase.getString("cpOrderId"));
        assertEquals("499", purchase.getString("price"));
        // The stub numbers its orders GPA.1, GPA.2 and so on across tests, so only the prefix is
        // fixed.
        assertTrue(purchase.getString("transId").startsWith("GPA."));
        awaitToast("消費成功");
        assertEquals("付款完成,商品即將送達", dialogMessage());
        Logs.assertLogged("BillingClient", "consumeAsync " + purchase.getString("token") + " consumed");
        Logs.assertLogged("Kochava", "send PURCHASE {price=4.98");
    }

    @Test
    public void unpaidFlowEndsTheAttemptSoANewOneCanStart() throws Exception {
        Game game = new Game();
        // No payNextFlow here, so the stub answers USER_CANCELED and nothing reaches the server,
        // as the request count of 0 confirms.
        pay(game, "5", "3");
        Logs.assertLogged("BillingClient", "launchBillingFlow com.kuyougames.bahamut_czlb5");
        assertEquals("中止了購買流程", dialogMessage());
        pay(game, "5", "3");
        // A second launch shows that the cancelled attempt was closed.
        assertEquals(2, Logs.count("BillingClient", "launchBillingFlow"));
        assertEquals(0, game.server.getRequestCount());
    }

    @Test
    public void aSecondRequestWhileOneRunsAndOneBeforeConnectingAreIgnored() throws Exception {
        Game game = new Game();
        // No idle here, so the first attempt is still running when pay sends the second, and only
        // one flow launches.
        request(game.activity, "5", "7");
        pay(game, "5", "7");
        assertEquals(1, Logs.count("BillingClient", "launchBillingFlow"));

        // This activity has not connected billing yet. Its request adds no SKU query to the one
        // that the first Game made.
        MainActivity notConnected = Robolectric.buildActivity(MainActivity.class).create().get();
        request(notConnected, "5", "7");
        Game.idle();
        assertEquals(1, Logs.count("BillingClient", "querySkuDetailsAsync"));
    }

    @Test
    public void serverErrorsOfferARetryAndThePurchaseIsConsumedOnlyOnceAccepted() throws Exception {
        Game game = new Game();
        BillingClient.payNextFlow();
        game.server.enqueue(new MockResponse().setResponseCode(500));
        pay(game, "5", "7");
        String token = purchaseSent(game.server).getString("token");
        Game.await(() -> dialogMessage().endsWith("ErrorCode:500"));
        assertFalse(Logs.has("BillingClient", "consumeAsync"));

        // With the server down, the retry fails to connect and shows a different error message.
        game.server.shutdown();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.await(() -> dialogMessage().equals("伺服器通訊錯誤，請確認重新嘗試"));

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // Points the app at a new server base URL. The next retry sends the same purchase token
        // there, and that server accepts it.
        game.activity.onCenterAPIChanged("http://" + server.getHostName() + ":" + server.getPort());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertEquals(token, purchaseSent(server).getString("token"));
        awaitToast("消費成功");
    }

    @Test
    public void anOwnedPurchaseIsSentAgainWhenBillingConnects() throws Exception {
        Game game = new Game();
        BillingClient.payNextFlow();
        game.server.enqueue(new MockResponse().setResponseCode(500));
        pay(game, "2", "1");
        String token = purchaseSent(game.server).getString("token");

        // The 500 left the purchase owned in the stub's static list. A new Game resends it on
        // connecting, without any requestPay.
        Game next = new Game();
        next.server.enqueue(new MockResponse());
        assertEquals(token, purchaseSent(next.server).getString("token"));
        awaitToast("消費成功");
    }
}
