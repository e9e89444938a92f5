/*
 * Abstract base activity for the app's screens, driven by the subclass hooks. onCreate sets the
 * layout through setContentView(), then turns Up on in the action bar only when
 * isParentReachable() says a parent exists. onPostCreate resolves the toolbar theme's colours and
 * passes them to onToolbarSwatchReady once the subclass's views exist. onOptionsItemSelected
 * consults the same isParentReachable() before navigating Up, so the arrow and the navigation
 * always agree. ParentChecker is a helper that subclasses can use to answer isParentReachable()
 * from the manifest and getParentClassNamesArray().
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. It lays out the screen through the subclass's setContentView() hook,
 * sets up the action bar that the AppCompat theme supplies and hands the toolbar theme's colours
 * to the subclass once its music controls exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up leads anywhere: only to a parent declared in the manifest that is one of
     * the app's own screens.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param style the look the caller uses; reachability does not depend on it.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Null when the manifest declares no parent for this activity, which makes the result
            // false.
            String parent = NavUtils.getParentActivityName(activity);
            // The manifest name must match an entry of the subclass's array exactly, so a parent
            // left out of the array disables Up even when the manifest declares it.
            return parent != null && Arrays.asList(activity.getParentClassNamesArray()).contains(parent);
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout. Called from onCreate, so the subclasses can find their views
     * right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache code asks NetworkUtils without a Context, so it gets the application's here.
        NetworkUtils.init(this);
        // Runs before getSupportActionBar() and before the subclass's own onCreate code continues,
        // so views and the action bar are in place when they are looked up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null under a theme without an action bar, so both conditions
        // are checked before it is touched.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclasses inflate their music controls in onCreate, so the toolbar colours are handed
     * over here, after it. -1 means no toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both stay -1 when the theme has no toolbar_theme attribute, and the subclass then keeps
        // its default look.
        int swatchColor = -1;
        int contentColor = -1;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // 0 means the attribute resolves to no theme resource, so the colours cannot be read from
        // one.
        if (theme != 0) {
            // The primary colour and the content colour are read through a context wrapped in the
            // toolbar theme, so they reflect that theme rather than the activity's.
            Context themed = ThemeUtils.getThemedContext(this, theme);
            swatchColor = ThemeUtils.getAttributeColor(themed, R.attr.colorPrimary);
            contentColor = ThemeUtils.getContentColor(themed);
        }
        onToolbarSwatchReady(swatchColor, contentColor);
    }

    /**
     * @param swatchColor the controls' background, -1 for none.
     * @param contentColor the text and tint colour, -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
    }

    /**
     * Sets both the activity title and the action bar title, so the task switcher and the toolbar
     * show the same text.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ads are not rebuilt (see AdHelper), so nothing is reloaded here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * End of the subclasses' onCreateOptionsMenu(Menu); they have inflated their menu already.
     * It goes to the framework's method, not to this.onCreateOptionsMenu(Menu), which would
     * recurse into the subclass.
     *
     * @param unused both screens pass false; it changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only leads somewhere when a parent screen is reachable.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Starts the manifest parent and finishes this screen within the current task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // Any other item, or Up without a reachable parent, falls through to the framework, which
        // returns false for items it does not handle.
        return super.onOptionsItemSelected(item);
    }
}
