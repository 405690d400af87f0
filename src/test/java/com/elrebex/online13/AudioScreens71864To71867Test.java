/*
 * Runs the inherited tests for four screen classes, building a separate test instance from each
 * one-element entry that screens() returns and naming each run by its class.
 */
package com.elrebex.online13;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The jobs of audio screens 71864, 71865, 71866, 71867, each run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreens71864To71867Test extends AudioScreenFullJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry supplies the single constructor argument; the four classes run in the order
        // listed.
        return Arrays.asList(
                new Object[] {Audio71864.class},
                new Object[] {Audio71865.class},
                new Object[] {Audio71866.class},
                new Object[] {Audio71867.class});
    }

    public AudioScreens71864To71867Test(Class<? extends Activity> screen) {
        super(screen);
    }
}
