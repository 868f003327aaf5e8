/*
 * Starts the app as the launcher would and checks, through the shown views and the SDK logs, that
 * the splash screen shows its images in turn and then hands over to MainActivity. The first test
 * follows the whole path: splash image, timed switch, then the setup of each SDK in MainActivity.
 * The second test adds an image by reflection and checks that the extra image is shown and the
 * switch still happens.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import cn.dradevex.endless.BuildConfig;
import cn.dradevex.endless.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashThenMainActivityFinishesItsSetUp() {
        // Resets the analytics singleton so its start-up runs again and the init logs below appear
        // in this test.
        Game.newProcess();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(GameApplication.app);

        ViewGroup container = (ViewGroup) splash.get().findViewById(android.R.id.content);
        // The splash image is the first child of the first child of the content view.
        ImageView image = (ImageView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.splash_img_0, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Moves the main looper's clock 2100 ms ahead, past the splash time. The splash then
        // starts MainActivity and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Builds MainActivity from the splash's own intent, so it starts exactly as it would after
        // the splash.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Logs.assertLogged("Kochava", "startWithAppGuid");
        // The TapDB init line carries the channel "Dradevex" and version "2.0.232", the same
        // values that getChannelName and getAppVersion return elsewhere.
        Logs.assertLogged("TapDB", "init YOUR_TAPDB_CLIENT_ID channel=Dradevex version=2.0.232");
        Logs.assertLogged("WeChat", "registerApp");
        Logs.assertLogged(GooglePlayBilling.TAG, "init success");
        Logs.assertLogged("UnityAds", "initialize " + BuildConfig.UNITYAD_APPID);
    }

    @Test
    public void eachSplashImageIsShownInTurn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // Read after create so the list already holds the default image. The added entry goes
        // after it.
        List<Integer> images = ReflectionHelpers.getField(controller.get(), "splashImageIds");
        images.add(android.R.drawable.star_on);
        controller.start().resume().visible();
        // 4100 ms is about twice the 2100 ms of the one-image case, enough for both images and the
        // switch to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));

        ViewGroup container = (ViewGroup) controller.get().findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertEquals(android.R.drawable.star_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
