package com.miritix.luckydube;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, then sets up
 * the action bar from the hooks that each screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen runs under a theme of a given family, such as "material". */
    static class ThemeChecker {

        /**
         * The activity's own theme wins over the application's. The match ignores case and looks
         * for the family anywhere in the theme's entry name, so an entry named MyMaterialTheme
         * matches "material".
         */
        boolean matches(Context context, String themeName) {
            int themeRes = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    Activity activity = (Activity) context;
                    themeRes = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a declared activity: the application's theme stands.
                }
            }
            // Zero means no theme resource, and getResourceEntryName would throw on it.
            if (themeRes == 0)
                return false;
            String entryName = context.getResources().getResourceEntryName(themeRes);
            // Locale.US keeps case folding the same on every device; under some locales, such as
            // Turkish, "I" does not lower to "i".
            return entryName.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the action bar offers the way up to a parent screen. */
    protected abstract boolean isParentReachable();

    /** The screens to go up to, the first one that is not this screen first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Called with the colours of the toolbar's image once they are known; -1 means none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Ads that wait until the screen is shown are loaded here by screens that have them. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes first, so the window decor that holds the action bar exists before the
        // status bar and action bar are touched below.
        setContentView();
        if (getHandleCustomWindowColor())
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            // A detail screen shows Up even with no parent to reach; selecting it then only
            // finishes the screen.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Shows the menu that the screen has inflated; the flag is the screen's and changes nothing here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first listed screen that is not this one, with CLEAR_TOP bringing back a
        // copy already in the task. This screen always finishes, even when the list names only
        // itself.
        if (item.getItemId() == android.R.id.home) {
            for (String className : getParentClassNamesArray()) {
                if (!className.equals(getClass().getName())) {
                    // The class name is resolved in this app's package.
                    startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
