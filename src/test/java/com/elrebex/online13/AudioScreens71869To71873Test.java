/*
 * Runs the inherited tests for four screen classes, one test instance per entry of screens(), each
 * run named by its class through the {0} pattern.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71869, 71870, 71871, 71873, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens71869To71873Test extends AudioScreenFullJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // 71872 is absent from this list and appears in AudioScreensWrittenTest, which runs a
        // different set of inherited tests.
        return Arrays.asList(
                new Object[] {Audio71869.class},
                new Object[] {Audio71870.class},
                new Object[] {Audio71871.class},
                new Object[] {Audio71873.class});
    }

    public AudioScreens71869To71873Test(Class<? extends Activity> screen) {
        super(screen);
    }
}
