/*
 * Runs the inherited tests once per screen class listed in screens(), one test instance per
 * single-element entry, with each run named after its class through the {0} pattern.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71860, 71861, 71862, 71863, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens71860To71863Test extends AudioScreenFullJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // One array per run, holding only the class the constructor passes to the superclass;
        // adding a screen here adds a run.
        return Arrays.asList(
                new Object[] {Audio71860.class},
                new Object[] {Audio71861.class},
                new Object[] {Audio71862.class},
                new Object[] {Audio71863.class});
    }

    public AudioScreens71860To71863Test(Class<? extends Activity> screen) {
        super(screen);
    }
}
