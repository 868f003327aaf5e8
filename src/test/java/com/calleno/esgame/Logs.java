/*
 * Returns the messages that Robolectric's ShadowLog captured for one tag, so tests can check what
 * the app and the billing and login code logged. has matches text anywhere in a message, count
 * matches only at the start, and assertLogged puts the tag's whole log in its failure message.
 */
package com.calleno.esgame;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the app and the stand-ins logged in this test. */
final class Logs {
    static List<String> of(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static boolean has(String tag, String text) {
        for (String message : of(tag)) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static long count(String tag, String prefix) {
        return of(tag).stream().filter(m -> m.startsWith(prefix)).count();
    }

    static void assertLogged(String tag, String text) {
        assertTrue(tag + " did not log \"" + text + "\" in " + of(tag), has(tag, text));
    }
}
