/*
 * Supplies a guest id, stored under "uuid" in the DradevexGames preferences, and hands it to a
 * callback. A stored id is returned at once. Otherwise, if READ_PHONE_STATE is granted the device
 * serial is used, and if not a dialog offers to request the permission; declining it, a permission
 * error or a failure to show the dialog produces a random UUID. Each new id is committed before
 * the callback runs, so later calls and BindActivity.startBind read the same value. The callback
 * may run synchronously or later from a dialog button or permission result.
 */
package com.calleno.esgame;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.UUID;

//提取uuid辅助类
public class DeviceIdHelper {
    /**
     * Receives the guest id, either the stored one or the one just saved.
     */
    public interface DeviceIdCallback {
        void onDeviceId(String uniqueId);
    }

    /**
     * Later calls return the first stored id unchanged, so the id survives across launches until
     * the app's preferences are cleared.
     */
    public static void getDeviceId(FragmentActivity activity,DeviceIdCallback callback){
        SharedPreferences pref = activity.getSharedPreferences("DradevexGames", Context.MODE_PRIVATE);
        if (pref.contains("uuid")) {
            String uniqueId = pref.getString("uuid", null);
            callback.onDeviceId(uniqueId);
        }
        else{
            // RxPermissions needs a FragmentActivity, which is why this method takes one instead
            // of a plain Context.
            RxPermissions rxPermissions = new RxPermissions(activity);

            if (rxPermissions.isGranted(android.Manifest.permission.READ_PHONE_STATE)) {
                String serial = "unknown";

                // From Android 10 the serial is never read and stays "unknown", so these devices
                // always get a random UUID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    serial = "unknown";
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getSerial needs READ_PHONE_STATE, which the enclosing branch has just
                    // confirmed.
                    serial = Build.getSerial();
                } else {
                    serial = Build.SERIAL;
                }
                Log.d("GUESTLOGIN", "systemId: " + serial);
                // Unusable serials fall back to a random id
                if (serial.equals("unknown") || serial.equals("ZX1G42CPJD")) {
                    serial = UUID.randomUUID().toString();
                }

                // commit writes synchronously, so the id is already persisted when the callback
                // runs.
                pref.edit().putString("uuid", serial).commit();
                callback.onDeviceId(serial);
            }
            else {
                try {
                    new AlertDialog.Builder(activity, UIManager.getID(activity, "alertDialogTheme"))
                            .setTitle("请求登录权限")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the permission gives a random id without asking
                                    // the system for the permission.
                                    String uniqueId = UUID.randomUUID().toString();
                                    pref.edit().putString("uuid", uniqueId).commit();
                                    callback.onDeviceId(uniqueId);
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's positive button triggers the system permission
                                    // request; its result arrives asynchronously in the subscribe
                                    // lambdas.
                                    rxPermissions.request(android.Manifest.permission.READ_PHONE_STATE)
                                            .subscribe(granted -> {
                                                String serial = "";
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    serial = Build.getSerial();
                                                } else {
                                                    serial = Build.SERIAL;
                                                }
                                                Log.d("GUESTLOGIN", "systemId: " + serial);
                                                // This path replaces one more listed serial value
                                                // with a random UUID than the check above does.
                                                if (serial.equals("unknown") || serial.equals("ZX1G42CPJD") || serial.equals("54056c53")) {
                                                    serial = UUID.randomUUID().toString();
                                                }
                                                pref.edit().putString("uuid", serial).commit();
                                                callback.onDeviceId(serial);
                                            }, throwable -> {
                                                // If the permission request signals an error, a
                                                // random id is stored and delivered instead.
                                                String uniqueId = UUID.randomUUID().toString();
                                                Log.d("GUESTLOGIN", "autogen: " + uniqueId);
                                                pref.edit().putString("uuid", uniqueId).commit();
                                                callback.onDeviceId(uniqueId);
                                            });
                                }
                            })
                            .setMessage("请授予权限以避免重装后丢失账号")
                            .create().show();
                }catch (Exception e)
                {
                    // When the dialog cannot be shown, a random id is stored and returned
                    // immediately, so the caller still gets an id.
                    String uniqueId = UUID.randomUUID().toString();
                    pref.edit().putString("uuid", uniqueId).commit();
                    callback.onDeviceId(uniqueId);
                    Log.e( "Dialog","DeviceIdHelper-拉起失败" + e);
                }
            }
        }
    }

}
