/*
 * Covers MainActivity's remaining game-facing calls and the ad and analytics managers. It checks
 * results mostly through Unity messages, SDK log lines, dialogs, toasts and started intents.
 * Covered areas are the Unity link and notch report, the rewarded-ad wait panel, role and login
 * analytics, simple queries answered from resources, package and state, intents for outside apps,
 * and the job service that reopens the game. Most tests build a Game so the activity has its game
 * object and CenterAPI set.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.DisplayCutout;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import cn.dradevex.endless.BuildConfig;

/** The game's other calls on MainActivity and the managers. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /**
     * Before a game object name is set, Unity calls are only logged as "gameObject is null" and
     * never delivered. Setting the name logs the notch check, and a safe-area height is reported
     * only when the display has a cutout.
     */
    @Test
    public void linkNamesTheGameObjectAndReportsANotch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.callUnityFunc("early", "");
        Logs.assertLogged(ESBaseActivity.TAG, "gameObject is null");
        activity.setUnityGameObjectName("Game");
        Game.idle();
        Logs.assertLogged(ESBaseActivity.TAG, "异形屏适配：NotchProperty{notchEnable=false, notchHeight=0}");
        assertTrue(Game.unity("reportSafeAreaHeight").isEmpty());

        // A cutout with an 80 px top inset becomes the reported "80" on the next link.
        shadowOf(activity.getWindowManager().getDefaultDisplay())
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        activity.setUnityGameObjectName("Game");
        Game.idle();
        assertEquals(Collections.singletonList("80"), Game.unity("reportSafeAreaHeight"));
        // The call made before linking is not replayed after the name is set.
        assertTrue(Game.unity("early").isEmpty());
    }

    @Test
    public void rewardedAdShowsTheWaitPanelThenPlaysAndRewards() throws Exception {
        new Game();
        // Shows a ProgressDialog wait panel straight away. After one idle the panel is gone, a
        // toast says the reward is ready and onRewardAdLoaded is sent once.
        ESADManager.prepare("any", 0);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof ProgressDialog && panel.isShowing());
        Game.idle();
        assertFalse(panel.isShowing());
        assertEquals("Reward is ready", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Game.unity("onRewardAdLoaded").size());
    }

    @Test
    public void aFailedAdLoadHidesThePanelAndSaysSo() throws Exception {
        new Game();
        ESADManager.showWaitPanel();
        Dialog panel = ShadowDialog.getLatestDialog();
        // A load failure for the configured Unity ad unit hides the panel and shows the "not
        // ready" toast, without sending onRewardAdLoaded.
        ESADManager.getInstance().onUnityAdsFailedToLoad(BuildConfig.UNITYAD_UNITID,
                UnityAds.UnityAdsLoadError.INITIALIZE_FAILED, "");
        Game.idle();
        assertFalse(panel.isShowing());
        assertEquals("Ads not ready. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(Game.unity("onRewardAdLoaded").isEmpty());
    }

    /**
     * Zone "z1", role name "Ann", role id "r1" and level "7" are the values the analytics logs
     * below echo. The last two arguments are the create and enter-game flags.
     */
    private static void role(MainActivity activity, String isCreate, String isEnterGame) {
        activity.requestUpdateRole("z1", "Zone", "Ann", "r1", "0", "2", "7", "", "", "", "", "", "", "", "", "",
                "", isCreate, isEnterGame);
    }

    /**
     * The flags pick the event. A create flag of "true" gives ShowCreateRolePage. "False" with
     * enter-game "true" gives EnterGame and sets the TapDB user, name and server. Neither flag set
     * sends LEVEL_COMPLETE with the level.
     */
    @Test
    public void roleUpdatesSendTheEventThatTheirFlagsPick() throws Exception {
        MainActivity activity = new Game().activity;
        role(activity, "true", "True");
        Logs.assertLogged("Kochava", "send ShowCreateRolePage {}");
        role(activity, "False", "true");
        Logs.assertLogged("Kochava", "send EnterGame {user_id=r1}");
        Logs.assertLogged("TapDB", "setUser r1");
        Logs.assertLogged("TapDB", "setName Ann");
        Logs.assertLogged("TapDB", "setServer z1");
        role(activity, "no", "no");
        Logs.assertLogged("Kochava", "send LEVEL_COMPLETE {level=7}");
        Logs.assertLogged("TapDB", "setLevel 7");
    }

    @Test
    public void loginReportsAndCustomEventsReachAnalytics() throws Exception {
        MainActivity activity = new Game().activity;
        // A "True" register flag reports REGISTRATION_COMPLETE, and accountLogin with "true"
        // reports Login.
        activity.reportLogin("u", "True");
        Logs.assertLogged("Kochava", "send REGISTRATION_COMPLETE");
        activity.accountLogin("u", "true");
        Logs.assertLogged("Kochava", "send Login");

        // A custom event goes to TapDB as its raw JSON and to Kochava as a one-entry map under the
        // event name.
        ESDataAnalyManager.getInstance().customEvent("shop", "{\"item\":3}");
        Logs.assertLogged("TapDB", "trackEvent shop {\"item\":3}");
        Logs.assertLogged("Kochava", "send shop {shop={\"item\":3}}");
        // "{" is not valid JSON, so the event reaches neither SDK.
        ESDataAnalyManager.getInstance().customEvent("broken", "{");
        assertFalse(Logs.has("Kochava", "broken"));
        assertFalse(Logs.has("TapDB", "broken"));

        // The first call stores the OAID under "oaid" in "IdsManager", and a later call returns
        // the same value.
        String oaid = ESDataAnalyManager.getInstance().GetOAID();
        assertEquals(oaid, Game.prefs("IdsManager").getString("oaid", null));
        assertEquals(oaid, ESDataAnalyManager.getInstance().GetOAID());
    }

    @Test
    public void queriesAnswerFromTheAppsResourcesPackageAndState() throws Exception {
        MainActivity activity = new Game().activity;
        // Only 10001 and 10002 are reported supported among the ids tried here.
        assertTrue(activity.isFuncSupport(10001));
        assertTrue(activity.isFuncSupport(10002));
        for (int unsupported : new int[] {10003, 10004, 10005, 1}) {
            assertFalse(activity.isFuncSupport(unsupported));
        }
        assertEquals("http://localhost:8080", activity.getConfigValue("CenterAPI"));
        assertEquals("false", activity.getResValue("IsShowEatCrab"));
        // A resource name that does not exist gives null rather than an empty string.
        assertNull(activity.getConfigValue("NoSuchString"));
        assertEquals("Dradevex", activity.getChannelName());
        assertEquals("2.0.232", activity.getAppVersion());
        assertEquals("1,2,3,4,5", activity.getSupportedShares());
        assertEquals("", activity.getDataAnalystAppParam());
        assertEquals(500, activity.getChannelType());
        assertFalse(ESBaseActivity.CheckBuildConfigField("DEBUG"));
        assertFalse(ESBaseActivity.CheckBuildConfigField("VERSION_NAME"));
        // The trailing comma is tolerated. The number 2 comes back as the string "2", and text
        // that is not JSON gives an empty map.
        assertEquals(Map.of("a", "1", "b", "2"), activity.stringToMap("{\"a\":\"1\",\"b\":2,"));
        assertTrue(activity.stringToMap("not json").isEmpty());
        activity.OnGuestLoginFinish("guest-9");
        assertEquals("guest-9", activity.getUserId_2());

        byte[] certificate = {3, 1, 4, 1, 5};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};
        byte[] md5 = MessageDigest.getInstance("MD5").digest(certificate);
        // The app's MD5 is of the first signing certificate. "%032x" keeps leading zeros, so the
        // string is always 32 lower-case hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), activity.getSignMd5Str());
    }

    @Test
    public void outsideAppsGetTheirIntentsAndRequests() throws Exception {
        MainActivity activity = new Game().activity;
        // Returns true once the QQ intent is started. The group key ends the URL-encoded data, so
        // "&k=key-1" appears as "%26k%3Dkey-1".
        assertTrue(activity.joinQQGroup("key-1"));
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertTrue(qq.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(qq.getDataString().endsWith("%26k%3Dkey-1"));
        activity.requestSDKUpdate("https://update.example/app.apk");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://update.example/app.apk"), view.getData());
        activity.showDialogMsg("hello");
        Game.idle();
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.LaunchWechatMiniProgram("gh_1", "pages/index?x=1");
        Logs.assertLogged("WeChat", "sendReq launchMiniProgram userName=gh_1 path=pages/index?x=1 miniprogramType=0");

        // With activity checking on and nothing able to handle the QQ intent, joinQQGroup returns
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(activity.joinQQGroup("key-2"));
    }

    @Test
    public void theRestartJobOpensTheGameInANewTask() throws Exception {
        // The job service is declared with the BIND_JOB_SERVICE permission.
        ComponentName job = new ComponentName(RuntimeEnvironment.getApplication(), ESBaseActivity.MyJobSchedulerService.class);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE,
                RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(job, 0).permission);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("mainActivity", MainActivity.class.getName());
        // JobParameters has no public constructor, so reflection builds one whose extras name the
        // activity to open under "mainActivity".
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));

        ESBaseActivity.MyJobSchedulerService service =
                Robolectric.buildService(ESBaseActivity.MyJobSchedulerService.class).create().get();
        // onStartJob starts that activity with FLAG_ACTIVITY_NEW_TASK, since it starts from a
        // service, then returns false and marks the job finished.
        assertFalse(service.onStartJob(params));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
