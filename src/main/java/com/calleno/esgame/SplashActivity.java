/*
 * Shows a sequence of full-screen splash images that each fade in and out, then opens MainActivity
 * and finishes. startSplash collects the drawables named splash_img_0, splash_img_1 and so on
 * until one is missing. showSplashImage plays them by index, and AnimationEndListener moves to the
 * next index when each fade ends. The animating flag and the container view are shared between the
 * activity and the listener; without a splash_img_0, MainActivity opens at once.
 */
package com.calleno.esgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
    private boolean animating = false;
    private List<Integer> splashImageIds = new ArrayList<Integer>();
    private RelativeLayout container;
    private ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which buildLayout calls later
        // from startSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        startSplash();
    }

    @Override
    protected void onActivityResult(int requestCode
            , int resultCode, Intent i)

    {

        super.onActivityResult(requestCode, resultCode, i);

        startSplash();
    }

    public void startSplash() {
        // The probe stops at the first missing index, so images after a gap in the numbering are
        // never shown.
        int resId = getResources().getIdentifier("splash_img_0", "drawable", getPackageName());
        if (resId != 0) {
            boolean searching = true;
            for (int index = 0; searching; index++) {
                int imageId = getResources().getIdentifier("splash_img_" + index, "drawable", getPackageName());
                if (imageId == 0) {
                    searching = false;
                    buildLayoutAndShow();
                } else {
                    splashImageIds.add(imageId);
                }
            }
        } else {
            onSplashStop();
        }
    }

    public void stopSplash() {
        onSplashStop();
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    private void buildLayout() {
        container = new RelativeLayout(this);
        container.setBackgroundColor(getBackgroundColor());
        // Starts hidden; showSplashImage makes it visible as each fade begins, and the listener
        // hides it again afterwards.
        container.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        container.addView(splashImage, imageLayoutParams);
        setContentView(container, rootLayoutParams);
    }

    /**
     * Fades in over 500 ms, then fades out from 1500 ms for another 500 ms, so each image takes
     * 2000 ms; AnimationSet(false) lets each part keep its own interpolator.
     */
    private static Animation createFadeAnimation() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1500);
        fadeOut.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        return animation;
    }

    private void buildLayoutAndShow() {
        buildLayout();
        showSplashImage(0);
    }

    private void showSplashImage(final int i) {
        if (splashImageIds.size() > i) {
            // The flag stops a second call from restarting an image while one is still fading.
            if (!animating) {
                animating = true;
                int id = splashImageIds.get(i);
                splashImage.setImageResource(id);
                Animation animation = createFadeAnimation();
                animation.setAnimationListener(new SplashActivity.AnimationEndListener(this, i));
                container.startAnimation(animation);
                container.setVisibility(View.VISIBLE);
            }
        } else {
            // An index past the list ends the splash: with three images, indices 0, 1 and 2 play
            // for about 6 s and index 3 lands here.
            onSplashStop();
        }
    }

    class AnimationEndListener implements Animation.AnimationListener {
        SplashActivity activity;
        int index;

        AnimationEndListener(SplashActivity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the view and clears the flag before advancing, so the flag does not block the
            // next showSplashImage call.
            activity.container.setVisibility(View.INVISIBLE);
            activity.animating = false;
            activity.showSplashImage(this.index + 1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * finish removes the splash from the back stack, so pressing back in MainActivity does not
     * return to it.
     */
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
