/*
 * Runs the inherited tests for four screen classes, one test instance per single-element entry
 * that screens() returns, with each run named by its class.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71874, 71876, 71877, 71878, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens71874To71878Test extends AudioScreenFullJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // 71875 is absent from this list and appears in AudioScreensWrittenTest instead.
        return Arrays.asList(
                new Object[] {Audio71874.class},
                new Object[] {Audio71876.class},
                new Object[] {Audio71877.class},
                new Object[] {Audio71878.class});
    }

    public AudioScreens71874To71878Test(Class<? extends Activity> screen) {
        super(screen);
    }
}
