/*
 * Base screen class. onCreate runs the Analytics and NetworkState setup once per application, then
 * the subclass's setContentView, and then may wrap that content in a navigation drawer listing the
 * loadable classes from getParentClassNamesArray. drawerClasses keeps those classes in row order,
 * so a tapped position maps back to its class. The home button toggles the drawer only when one
 * was built, and Analytics hears of every onStart and onStop.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: sets the content and the action bar, offers the screens of
 * getParentClassNamesArray() in a navigation drawer opened from the home button, and reports the
 * screen's start and stop to Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The application that Analytics and NetworkState were set up with. */
    private static Context initializedApp;

    /**
     * Null unless addNavigationDrawer ran; onOptionsItemSelected checks it to tell whether home
     * should toggle a drawer or fall through to the default handling.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private final List<Class<?>> drawerClasses = new ArrayList<>();

    /**
     * Tells whether any screen named by the activity's parent array can be reached.
     */
    public static class ActivityHelper {
        /**
         * The style argument is not used: with names [a.B, a.C] and only a.B loadable, the list
         * has one entry and the result is true.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return !activity.resolveParentClasses().isEmpty();
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is one object per process, so only the first screen created runs
        // the setup and later screens skip it.
        if (initializedApp != getApplicationContext()) {
            initializedApp = getApplicationContext();
            Analytics.initialize(getApplicationContext());
            NetworkState.init(getApplicationContext());
        }
        // Must run before the drawer is added, because addNavigationDrawer moves the first child
        // of the content frame.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // All three checks must hold; otherwise no drawer is built and the home button is not
        // shown.
        if (isToolbarEnabled() && actionBar != null && isParentReachable()) {
            addNavigationDrawer();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Keeps the order of the names and any duplicates, drops names that do not load, and returns
     * an empty list for a null array.
     */
    private List<Class<?>> resolveParentClasses() {
        List<Class<?>> classes = new ArrayList<>();
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    classes.add(Class.forName(name));
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
        }
        return classes;
    }

    private void addNavigationDrawer() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View main = content.getChildAt(0);
        // The view is detached first because a view can have only one parent; adding it to the
        // drawer while still attached would throw.
        content.removeView(main);
        drawerLayout = new DrawerLayout(this);
        // Added before the list so it is the DrawerLayout's first child, the main content.
        drawerLayout.addView(main, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerList = new ListView(this);
        drawerList.setBackgroundColor(0xFFFFFFFF);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        drawerLayout.addView(drawerList, params);
        content.addView(drawerLayout);

        List<String> titles = new ArrayList<>();
        drawerClasses.addAll(resolveParentClasses());
        for (Class<?> cls : drawerClasses) {
            // Audio71858 looks up Audio71858_activity_title; a result of 0 means no such string,
            // so the simple name is shown instead.
            int titleId = getResources().getIdentifier(cls.getSimpleName() + "_activity_title", "string", getPackageName());
            titles.add(titleId != 0 ? getString(titleId) : cls.getSimpleName());
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                Class<?> target = drawerClasses.get(position);
                // Picking the current screen only closes the drawer; any other is started with
                // CLEAR_TOP, which finishes the screens above it if it is already in the task.
                if (target != AndromoActivity.this.getClass()) {
                    startActivity(new Intent(AndromoActivity.this, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        });
    }

    /**
     * Ignores the inflater and showActions and passes only the menu to the standard callback.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showActions) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList, false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStop(this);
    }
}
