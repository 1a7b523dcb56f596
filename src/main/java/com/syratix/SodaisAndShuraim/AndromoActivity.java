/*
 * Gives the app's screens a common setup: onCreate asks the subclass for its layout first, then
 * makes the layout's toolbar the action bar when isToolbarEnabled says so. Up navigation rests on
 * two overridable hooks: isParentReachable decides whether the Up arrow is shown and handled, and
 * getParentClassNamesArray supplies simple class names that ParentReachability resolves against
 * the package name. The other hooks return neutral defaults (false, an empty array, no-ops) for
 * subclasses to override.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities. onCreate sets the subclass's layout through setContentView()
 * and, when the toolbar is enabled, makes the layout's toolbar the action bar, with Up when the
 * parent activity is reachable. Up opens the first parent named by getParentClassNamesArray.
 * The analytics hooks name the screen; nothing is sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent activities named relative to the app's package.
     */
    public static class ParentReachability {
        /**
         * True when one of the activity's parent class names is a class of the app. The
         * navigation style names the kind of Up navigation; toolbar Up serves every style.
         */
        public static boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // The navigation style is not consulted; the answer depends only on whether some
            // parent name resolves to a class.
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) return null;
            // Names are tried in order and the first that loads wins; for example {"Missing",
            // "MainActivity"} skips the first on ClassNotFoundException and returns the class for
            // the package plus ".MainActivity". An empty array returns null.
            for (String name : names) {
                try {
                    return Class.forName(activity.getPackageName() + "." + name);
                } catch (ClassNotFoundException e) {
                    // Try the next name
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is looked up in the layout this
        // inflates.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow shows only when isParentReachable is true, which it is not by
                // default.
                if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, because the toolbar is disabled or missing from the layout, the
        // title goes to the window instead.
        if (actionBar != null) actionBar.setTitle(titleId);
        else setTitle(titleId);
    }

    /**
     * Finishes onCreateOptionsMenu for a menu the subclass has inflated; show tells whether the
     * menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // A true result shows the menu, so show=false hides it even when super would show it.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, ParentReachability.parentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
            // activities above it instead of stacking a new copy; finish() then drops this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called with a colour picked for the toolbar and the alpha to tint with; -1 when none.
     */
    protected void onToolbarSwatchReady(int rgb, int alpha) {
    }
}
