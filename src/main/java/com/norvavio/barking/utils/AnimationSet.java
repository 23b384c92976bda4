package com.norvavio.barking.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Screen animations (API 11+).
 */
public class AnimationSet {

    private static final AnimationSet INSTANCE = new AnimationSet();

    private AnimationSet() {
    }

    public static AnimationSet getInstance() {
        return INSTANCE;
    }

    /**
     * Reveals the login button and its detail text: both fade in over durationMs while the button
     * rises by a quarter of the container's height.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loginAnimation(int durationMs, LinearLayout login, TextView detail,
            RelativeLayout container) {
        float rise = container != null ? container.getHeight() / 4f : 0f;

        login.setAlpha(0f);
        detail.setAlpha(0f);
        login.setVisibility(View.VISIBLE);
        detail.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(login, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(login, "translationY", rise, 0f),
                ObjectAnimator.ofFloat(detail, "alpha", 0f, 1f));
        set.setDuration(durationMs);
        set.start();
    }

}
