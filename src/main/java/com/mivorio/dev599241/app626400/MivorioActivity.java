/*
 * Sets up each screen's content and toolbar in onCreate from the subclass's answers to its
 * abstract methods, and turns the toolbar's home button into navigation to a parent screen. The
 * parent is the first name in getParentClassNamesArray other than this screen's own class, started
 * with flags that return to an existing instance.
 */
package com.mivorio.dev599241.app626400;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout, the toolbar and the up navigation to the parent
 * screen named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Up navigation is offered in the "material" style only, and only when the parent list names
     * a screen other than this one.
     */
    public static class NavigationHelper {
        /**
         * True only for a MivorioActivity that finds a parent in its list; any other style,
         * including null, gives false.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return "material".equals(style) && (activity instanceof MivorioActivity)
                    && (((MivorioActivity) activity).getParentClassName() != null);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, as findViewById searches the layout this call
        // installs.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without a view of id toolbar leaves toolbar null and the screen without a
            // support action bar.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow shows only when the subclass says the parent is reachable; the same
                // check guards the home press below.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Not an override: it calls the framework's onCreateOptionsMenu and returns showMenu whatever
     * that returns.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parentIntent = new Intent();
            parentIntent.setClassName(this, getParentClassName());
            // CLEAR_TOP with SINGLE_TOP brings a parent already in the task to the front, closing
            // the screens above it, instead of stacking a new copy; finish then removes this
            // screen.
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parentIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first entry of the parent list that is not this class, as a full class name; null when
     * there is none.
     */
    private String getParentClassName() {
        // Each short name is prefixed with the app's package name; with names "Home" and
        // "Settings" on the screen whose class is that package plus ".Home", the result is the
        // package plus ".Settings". A null array, or one naming only this class, gives null.
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                String className = getPackageName() + "." + name;
                if (!className.equals(getClass().getName())) {
                    return className;
                }
            }
        }
        return null;
    }
}
