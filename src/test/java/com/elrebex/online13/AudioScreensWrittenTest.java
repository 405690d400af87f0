/*
 * Runs the tests inherited from AudioScreenJobs, rather than the AudioScreenFullJobs used by the
 * other screen tests, once for each of the five listed screen classes.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71858, 71859, 71868, 71872 and 71875, whose screen class was written anew. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensWrittenTest extends AudioScreenJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // These five are exactly the numbers skipped by the other AudioScreens test classes, so
        // each screen runs in just one of them.
        return Arrays.asList(
                new Object[] {Audio71858.class},
                new Object[] {Audio71859.class},
                new Object[] {Audio71868.class},
                new Object[] {Audio71872.class},
                new Object[] {Audio71875.class});
    }

    public AudioScreensWrittenTest(Class<? extends Activity> screen) {
        super(screen);
    }
}
