/*
 * Declares only abstract operations for an interstitial ad helper, covering checks, showing and
 * release, and leaves every behaviour and call order to subclasses.
 */
package com.elrebex.online13;

import android.app.Activity;

/**
 * A helper that shows full-screen ads between screens.
 */
abstract class InterstitialHelperBase {

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity);

    protected abstract int getAdStyle();

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();
}
