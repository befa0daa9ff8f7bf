package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's layout, its toolbar as the action bar
 * (with Up for detail screens and screens whose parent is reachable) and reports the toolbar's
 * colors through onToolbarSwatchReady. onDelayedAdLoad runs once, a few seconds after the first
 * onResume.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 3000;

    private final Handler delayHandler = new Handler();
    private boolean adLoadPosted;
    private Toolbar toolbar;

    private final Runnable swatchReady = new Runnable() {
        @Override
        public void run() {
            onToolbarSwatchReady(ThemeUtils.resolveColor(MivorioActivity.this, R.attr.colorPrimary), -1);
        }
    };

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the theme of an activity (or of the application) is one of a kind.
     */
    static class ThemeChecker {

        /**
         * True when the name of the theme resource contains name, ignoring case.
         */
        static boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // The application's theme is used.
                }
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens Up may go to; the first that exists is started.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * When true, the status bar takes the theme's colorPrimaryDark (API 21+).
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * baseColor is the toolbar's background color; -1 for either color means none.
     */
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
    }

    /**
     * Runs once, a few seconds after the first onResume, so ads load after the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkChecker.init(getApplicationContext());

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable()))
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));

        // Posted, so the swatch arrives once the subclass's onCreate has built its views.
        delayHandler.post(swatchReady);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!adLoadPosted) {
            adLoadPosted = true;
            delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        delayHandler.removeCallbacks(swatchReady);
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up starts the first parent screen that exists and finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            for (String name : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(name)));
                    break;
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With tintIcons, the menu's icons take the toolbar's text color.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int textColor = ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                    icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
