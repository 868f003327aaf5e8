package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

/**
 * Working replacement for RxPermissions on RxJava 2: isGranted asks the system; request emits at
 * once when the permission is held, else asks the system through the activity's
 * ActivityResultRegistry and emits its answer.
 */
public class RxPermissions {
    private static int requests;

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(String permission) {
        if (isGranted(permission)) {
            return Observable.just(true);
        }
        return Observable.create(emitter -> {
            ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = activity.getActivityResultRegistry().register("rxpermissions_" + (++requests),
                    new ActivityResultContracts.RequestPermission(), granted -> {
                        launcher[0].unregister();
                        emitter.onNext(granted);
                        emitter.onComplete();
                    });
            launcher[0].launch(permission);
        });
    }
}
