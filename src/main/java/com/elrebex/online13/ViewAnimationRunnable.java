/*
 * Runnable that starts a stored animation on a view when it runs, doing nothing if the view has
 * been collected or is GONE.
 */
package com.elrebex.online13;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements java.lang.Runnable {
    private final Animation animation;
    /**
     * Held weakly so that a runnable still waiting in a queue does not keep the view alive.
     */
    private final WeakReference<View> viewRef;

    public ViewAnimationRunnable(final View viewIn, final Animation animIn) {
        viewRef = new WeakReference<View>(viewIn);
        animation = animIn;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation anim = animation;
        if (view == null || anim == null) {
            return;
        }
        // Views that are only INVISIBLE still get the animation; only GONE views are skipped.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.startAnimation(anim);
    }

}
