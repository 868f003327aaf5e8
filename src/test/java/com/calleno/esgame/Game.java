/*
 * Builds the MainActivity that most tests drive and gives the shared helpers that inspect it. The
 * constructor resets the analytics singleton and starts a MockWebServer. It creates the activity,
 * points its CenterAPI at the server, then runs the rest of the lifecycle and names the Unity game
 * object "Game". The static helpers idle or poll the main looper, pick Unity messages out of the
 * "UnityPlayer" log, open started activities, click buttons by their text and reach the app's
 * SharedPreferences.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/**
 * MainActivity as the game runs it: created, linked to the game object "Game", its CenterAPI
 * pointed at a MockWebServer.
 */
final class Game {
    /**
     * One server per Game. Tests enqueue answers in the order the app will send its requests.
     */
    final MockWebServer server = new MockWebServer();
    final MainActivity activity;

    Game() throws IOException {
        newProcess();
        // The server must be started before its host and port are read for the CenterAPI URL.
        server.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Before billing connects, which may send owned purchases to the server.
        activity.onCenterAPIChanged("http://" + server.getHostName() + ":" + server.getPort());
        controller.start().postCreate(null).resume().visible();
        // "Game" is the prefix that unity() matches, so messages to any other object name are
        // ignored.
        activity.setUnityGameObjectName("Game");
        idle();
    }

    /** As in a new process: the analytics singleton starts again. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(ESDataAnalyManager.class, "_instance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on OkHttp's threads, idling the main looper meanwhile. */
    static void await(BooleanSupplier done) {
        // Up to 300 rounds of idle, check and 10 ms sleep, so roughly 3 s before failing. The
        // check runs after idling, so a callback the network thread posted to the main looper has
        // already run.
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The parameters of every message that Unity heard for this method. */
    static List<String> unity(String method) {
        List<String> params = new ArrayList<>();
        for (String message : Logs.of("UnityPlayer")) {
            if (message.startsWith("Game." + method + ": ")) {
                // Cuts off "Game." (5 chars), the method name and ": " (2 chars). For
                // "onLoginSuccess" (14 chars) the parameter starts at index 21.
                params.add(message.substring(method.length() + 7));
            }
        }
        return params;
    }

    /** Creates the activity that the given one started last. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Consumes the next started intent, so a second call sees the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        if (button == null) {
            fail("no button " + text);
        }
        button.performClick();
        // Idles so that work the click posted, such as a dialog, has run before the test looks.
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first, so the first matching TextView in child order wins. contentEquals compares
        // by characters, so styled text with the same letters still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static SharedPreferences prefs(String name) {
        // The same application preferences the app writes, so tests can seed and read its stored
        // state.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
