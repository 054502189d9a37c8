/*
 * An ImageView that replays the invite_icon animation in an endless loop, each run starting after
 * a random pause of some whole seconds. The view listens to its own animation, and each end starts
 * the next scheduled run. Nothing starts the loop automatically: callers must call
 * startEnvelopeAnimation once, for example after inflation.
 */
package com.drabeza.playkids.talk.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.utils.PKTRandomUtils;

public class PKTAnimatedEnvelop extends ImageView implements Animation.AnimationListener {

    /**
     * Bounds in seconds for the pause before each run, passed to PKTRandomUtils.randInt.
     */
    private static final int MIN_ENVELOP_ANIMATION_DELAY = 3;
    private static final int MAX_ENVELOP_ANIMATION_DELAY = 8;

    public PKTAnimatedEnvelop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PKTAnimatedEnvelop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PKTAnimatedEnvelop(Context context) {
        super(context);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        clearAnimation();

        // Clearing the finished animation and scheduling a fresh one keeps the loop going with a
        // new random pause each time.
        startEnvelopeAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void startEnvelopeAnimation() {

        Animation envelopeAnimationLayerOne = AnimationUtils.loadAnimation(getContext(), R.anim.invite_icon);

        int animationDelay = PKTRandomUtils.randInt(MIN_ENVELOP_ANIMATION_DELAY, MAX_ENVELOP_ANIMATION_DELAY);

        // The start is pushed into the future by the delay in seconds times 1000. A delay of 5
        // starts the run 5000 ms after the current animation clock. setAnimation, unlike
        // startAnimation, keeps this start time.
        envelopeAnimationLayerOne.setStartTime(AnimationUtils.currentAnimationTimeMillis() + animationDelay * 1000);
        envelopeAnimationLayerOne.setAnimationListener(this);

        this.setAnimation(envelopeAnimationLayerOne);

    }

}
