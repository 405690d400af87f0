/*
 * Checks two paths of the app's screens: the home button opening a navigation drawer that lists
 * every screen by title and starts the one clicked, and a screen's start and stop reaching the
 * analytics tracker. find walks the view tree from the decor view, so widgets are reached by type
 * without knowing their ids.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Depth first, children in index order; the view itself is checked before its children, the
     * first match wins, and null comes back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeButtonOpensTheDrawerOfAllScreensByTitle() {
        // setup() takes the activity through creation to resumed and visible, so its menu handling
        // and layout are in place.
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Idling the main looper for a second lets the drawer's posted work finish before
        // isDrawerOpen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = find(page.getWindow().getDecorView(), DrawerLayout.class);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ListView list = find(drawer, ListView.class);
        String[] screens = page.getParentClassNamesArray();
        // One list row per entry of getParentClassNamesArray, so a screen's row index equals its
        // index in that array; this lets the Facebook52801 index serve for the title lookup and
        // the click alike.
        assertEquals(screens.length, list.getAdapter().getCount());
        int facebook = java.util.Arrays.asList(screens).indexOf(Facebook52801.class.getName());
        assertEquals(page.getString(R.string.Facebook52801_activity_title), list.getAdapter().getItem(facebook));

        list.performItemClick(null, facebook, facebook);
        // Robolectric records the started intent instead of launching the screen, and it is read
        // back here.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Facebook52801.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void screenStartAndStopReachAnalytics() {
        EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
        // The value is taken before the screen starts; setup must raise it by one and pause plus
        // stop must bring it back.
        int started = tracker.b;
        ActivityController<Facebook52801> controller = Robolectric.buildActivity(Facebook52801.class).setup();
        assertEquals(started + 1, tracker.b);
        // The last hit sent must carry the screen's canonical class name under the &cd key.
        assertEquals(Facebook52801.class.getCanonicalName(),
                tracker.sentHits.get(tracker.sentHits.size() - 1).get("&cd"));
        controller.pause().stop();
        assertEquals(started, tracker.b);
    }
}
