package com.mivorio.dev230101.app214374;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of the app's screens: the subclass's content view is set as the screen is created. */
public abstract class MivorioActivity extends Activity {

    /** Tells whether a context's theme is one of a kind, by the word in its resource name. */
    public static class ThemeChecker {
        public boolean usesTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // A theme of 0 means the manifest sets none. The match is a case-insensitive substring
            // of the full resource name, so "dark" matches "pkg:style/AppTheme.Dark".
            return theme != 0 && context.getResources().getResourceName(theme).toLowerCase().contains(name.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes after super.onCreate, so subclasses set their view here and not in their own
        // onCreate.
        setContentView();
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        // getActionBar is null when the theme has no action bar; the title is then skipped.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Ends the subclass's menu creation as the framework's does. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int vibrantColor, int darkColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
