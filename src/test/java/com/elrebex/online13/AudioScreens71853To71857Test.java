/*
 * Runs the inherited tests once for each of five screen classes: the runner calls screens() for
 * the list, builds one test instance per entry through the constructor, and names each run by the
 * class.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71853, 71854, 71855, 71856, 71857, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens71853To71857Test extends AudioScreenFullJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is a one-element array because the constructor takes exactly one argument;
        // the list order is the order the runs appear in.
        return Arrays.asList(
                new Object[] {Audio71853.class},
                new Object[] {Audio71854.class},
                new Object[] {Audio71855.class},
                new Object[] {Audio71856.class},
                new Object[] {Audio71857.class});
    }

    public AudioScreens71853To71857Test(Class<? extends Activity> screen) {
        super(screen);
    }
}
