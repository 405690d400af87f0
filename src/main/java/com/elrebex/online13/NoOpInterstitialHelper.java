/*
 * Interstitial helper that never shows anything: every check returns false, the style is
 * AdStyles.NONE, and release does nothing.
 */
package com.elrebex.online13;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdStyle() {
        return AdStyles.NONE;
    }

    @Override
    protected final boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void release() {

    }
}
