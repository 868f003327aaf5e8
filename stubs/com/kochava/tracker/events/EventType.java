package com.kochava.tracker.events;

/**
 * Stand-in for Kochava's standard event types.
 */
public enum EventType {
    REGISTRATION_COMPLETE, LEVEL_COMPLETE, PURCHASE
}
