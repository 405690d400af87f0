/*
 * Constant holder that cannot be instantiated; NONE, value 0, is its only style.
 */
package com.elrebex.online13;

/**
 * The styles of full-screen ad.
 */
final class AdStyles {

    static final int NONE = 0;

    private AdStyles() {
    }
}
