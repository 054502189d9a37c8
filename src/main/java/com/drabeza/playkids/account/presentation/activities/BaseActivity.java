/*
 * Shared base for the account screens. On creation it applies the SDK's language, and its country
 * if set, as the default locale and resource configuration. It also builds a system-UI helper for
 * sticky immersive mode and reads a tablet flag from resources. Immersive mode is requested again
 * on resume, on regaining window focus, on system-UI visibility or decor focus changes, and with a
 * delay after back or volume keys, each time only if AppUtil reports it enabled. configBaseViews
 * looks views up by id, so it has effect only after a content view is set; colors and button
 * drawables come from the SDK theme through UiUtil.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.helper.SystemUiHelper;
import com.drabeza.playkids.account.util.AppUtil;
import com.drabeza.playkids.account.util.UiUtil;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate; enableImmersiveMode and enableImmersiveModeWithDelay dereference it, so
     * they must not run before onCreate.
     */
    private SystemUiHelper mSystemUiHelper;
    /**
     * Read once in onCreate from the isTablet boolean resource; it selects the tablet branch of
     * configBaseViews.
     */
    private boolean mIsTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale changes only when the SDK returns a non-empty language; otherwise the system
        // locale stays. Example: language "pt" with country "BR" gives Locale("pt", "BR"), and the
        // same language with an empty country gives Locale("pt").
        String lang = PlaykidsAccountSDK.getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            Locale locale;

            String country = PlaykidsAccountSDK.getCountry();
            if (!TextUtils.isEmpty(country)) {
                locale = new Locale(lang, country);
            } else {
                locale = new Locale(lang);
            }

            // Both the process default and the base context's resource configuration are updated,
            // so resources looked up after this point use the chosen locale.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources()
                    .updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
        }

        // The helper's hide and delayHide are called from the listeners and lifecycle callbacks
        // below.
        mSystemUiHelper = new SystemUiHelper(BaseActivity.this, SystemUiHelper.LEVEL_IMMERSIVE, SystemUiHelper.FLAG_IMMERSIVE_STICKY);

        mIsTablet = getResources().getBoolean(R.bool.isTablet);

        View view = getWindow().getDecorView();
        // Each system-UI visibility change triggers another hide request, so the screen returns to
        // immersive mode.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                enableImmersiveMode();
            }
        });

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                enableImmersiveMode();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers a hide; losing focus leaves the bars as they are.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back and volume keys a delayed hide is scheduled. The event still reaches the
        // superclass, so the keys' normal handling is unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                enableImmersiveModeWithDelay();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters: configToolBar installs the toolbar as the support action bar before
     * refreshToolbarTitle sets its title. On tablets the extra toolbar strip is colored and the
     * window gets the mountain background.
     */
    void configBaseViews(boolean enableUpNavigation) {
        configToolBar(enableUpNavigation);

        refreshToolbarTitle();
        disableScrollViewCacheColor();

        if (mIsTablet) {
            configToolbarExtraHeight();
            getWindow().setBackgroundDrawableResource(R.drawable.bg_mountain);
        }
    }

    private void disableScrollViewCacheColor() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        if (scrollView != null) {
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * The title is the activity's manifest label resource. Without a support action bar nothing
     * changes, and a lookup failure is only logged.
     */
    protected void refreshToolbarTitle() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(activityInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Error while getting activity info. " + e.getMessage(), e);
        }
    }

    /**
     * Reapplies the ToolbarTitle text style, then requests a new layout pass so the changed text
     * is measured again.
     */
    protected void configToolBarSize() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitleTextAppearance(getApplicationContext(), R.style.ToolbarTitle);
            mToolbar.requestLayout();
        }
    }

    /**
     * Up navigation is enabled only if an action bar exists, whether installed from the toolbar
     * above or supplied otherwise.
     */
    private void configToolBar(boolean enableUpNavigation) {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar != null) {
            mToolbar.setBackgroundColor(getPrimaryColor());
            mToolbar.setTitleTextColor(Color.WHITE);
            mToolbar.setSubtitleTextColor(Color.WHITE);
            setSupportActionBar(mToolbar);
            setStatusBarColor(getPrimaryDarkColor());
        }

        if (getSupportActionBar() != null && enableUpNavigation) {
            enableUpNavigation();
        }
    }

    private void configToolbarExtraHeight() {
        View toolbarExtraHeight = findViewById(R.id.view_toolbar_extra_height);
        if (toolbarExtraHeight != null) {
            toolbarExtraHeight.setBackgroundColor(getPrimaryColor());
        }
    }

    /**
     * Does nothing below Lollipop. The translucent-status flag is cleared and bar-background
     * drawing is enabled because setStatusBarColor has no effect without them.
     */
    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The toolbar's up or close button acts as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void enableUpNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    public void disableUpNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Same as enableUpNavigation but with a clear icon; onOptionsItemSelected treats both buttons
     * as back.
     */
    public void enableCloseNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        }
    }

    /**
     * A long snackbar with a black background, shown from the given view.
     */
    public void showErrorMessage(String message, View view) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        snackbar.show();
    }


    /**
     * Does nothing unless AppUtil reports immersive mode enabled for this activity.
     */
    @SuppressLint("NewApi")
    protected void enableImmersiveMode() {
        if (AppUtil.isImmersiveModeEnabled(BaseActivity.this)) {
            mSystemUiHelper.hide();
        }
    }

    @SuppressLint("NewApi")
    protected void enableImmersiveModeWithDelay() {
        if (AppUtil.isImmersiveModeEnabled(BaseActivity.this)) {
            // The hide is postponed by 500, passed to delayHide.
            mSystemUiHelper.delayHide(500);
        }
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public boolean isLandscape() {
        return (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The theme color string is parsed by UiUtil on every call; nothing is cached.
     */
    public int getPrimaryColor() {
        return UiUtil.getColorFromString(
                PlaykidsAccountSDK.getTheme().getFlowUI().getBasicColor().getPrimaryColor());
    }

    /**
     * The dark variant used for the status bar is the theme's secondary color.
     */
    public int getPrimaryDarkColor() {
        return UiUtil.getColorFromString(
                PlaykidsAccountSDK.getTheme().getFlowUI().getBasicColor().getSecondaryColor());
    }

    public int getAuxiliaryColor() {
        return UiUtil.getColorFromString(
                PlaykidsAccountSDK.getTheme().getFlowUI().getBasicColor().getAuxiliaryColor());
    }

    public void configLinkedButtonDrawable(View view) {
        UiUtil.configLinkedButtonSelector(view,
                PlaykidsAccountSDK.getTheme().getFlowUI().getLinkedButtonColor());
    }

    public void configNormalButtonDrawable(View view) {
        UiUtil.configViewSelector(view,
                PlaykidsAccountSDK.getTheme().getFlowUI().getNormalButtonColor());
    }

    public void configFabDrawable(FloatingActionButton fabView) {
        UiUtil.configFabColor(fabView,
                PlaykidsAccountSDK.getTheme().getFlowUI().getNormalButtonColor());
    }
}
