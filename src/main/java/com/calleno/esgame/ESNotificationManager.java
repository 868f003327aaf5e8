/*
 * Stands in for local notifications behind a lazily created singleton. isSupportNotification
 * returns false, and the init, add and clear methods have empty bodies.
 */
package com.calleno.esgame;

import android.content.Intent;

import java.util.HashMap;

public class ESNotificationManager {
    private final String TAG = "ESNotification";
    public final String notificationChannel = "endless_channel";
    private final String notificationGroup = "tip";
    private static ESNotificationManager _instance;
    
    String action = "cn.dradevex.Notification";
    
    public static ESNotificationManager getInstance() {
        if (_instance == null) {
            _instance = new ESNotificationManager();
        }
        return _instance;
    }
    
    public static boolean isSupportNotification(){ return false; }


    /**
     * Keyed by notification id; no method in this class reads or writes it.
     */
    private HashMap<Integer, Intent> _notifications = new HashMap<Integer, Intent>();

    public ESNotificationManager() {
    }

    public void Init(){
    }

    public static void AddLocalNotification(String title, String message, String notificationType, String extra){
    }

    public static void ClearAllNotifications() {
    }

    public static void ClearLocalNotifications() {
    }
}
