package com.kochava.tracker.events;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a Kochava event; nothing is sent anywhere. send() logs the event's name and every
 * field set on it under the tag "Kochava", as "send NAME {field=value, ...}".
 */
public class Event {
    private final String name;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    private Event(String name) {
        this.name = name;
    }

    public static Event buildWithEventType(EventType type) {
        return new Event(type.name());
    }

    public static Event buildWithEventName(String name) {
        return new Event(name);
    }

    private Event set(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public Event setLevel(String level) {
        return set("level", level);
    }

    public Event setUserId(String userId) {
        return set("user_id", userId);
    }

    public Event setPrice(double price) {
        return set("price", price);
    }

    public Event setName(String name) {
        return set("name", name);
    }

    public Event setCurrency(String currency) {
        return set("currency", currency);
    }

    public Event setCustomStringValue(String key, String value) {
        return set(key, value);
    }

    public void send() {
        Log.i("Kochava", "send " + name + " " + fields);
    }
}
