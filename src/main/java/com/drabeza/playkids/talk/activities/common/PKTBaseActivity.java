/*
 * Base activity that other screens extend for shared toolbar setup and lifecycle hooks. onCreate
 * tags the screen with PKTAnalyticsManager. onStart and onStop each notify both PKTApplication and
 * KiwiManager, so every visible period is bracketed by a start and a stop call. Subclasses call
 * one of the configureToolbar overloads after setting their content view; the elevation flag must
 * be set before that call, because configureToolbar is the only place that reads it.
 */
package com.drabeza.playkids.talk.activities.common;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTNamedScreen;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

@SuppressLint("Registered")
public class PKTBaseActivity extends AppCompatActivity implements PKTNamedScreen{
    // tells if the toolbar gets its elevation set
    private boolean isToolbarElevated = true;

    /**
     * Defaults to true. It only takes effect if called before configureToolbar, since that is the
     * only method that reads the flag.
     */
    public void setIsToolbarElavated(boolean isElevated){
        this.isToolbarElevated = isElevated;
    }

    /**
     * Binds the toolbar as the support action bar and applies the shared title font, loading
     * PKTLayoutUtils resources first if they are still null. It adds a navigation button unless
     * None is passed. On Lollipop and later with elevation enabled, it hides the separate shadow
     * view if one is found and uses 10 px of native elevation instead.
     */
    protected void configureToolbar(String title, PKTLayoutUtils.NavigationButtons navigationButton, int toolbarId, int shadowId){
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        if (PKTLayoutUtils.titleFont == null) PKTLayoutUtils.loadResources(getApplicationContext());
        setSupportActionBar(toolbar);
        PKTLayoutUtils.setActionBarTitleFont(getApplicationContext(), PKTLayoutUtils.titleFont, toolbar);
        if (navigationButton != PKTLayoutUtils.NavigationButtons.None){
            PKTLayoutUtils.setActionBarNavigation(this.getSupportActionBar(), navigationButton);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isToolbarElevated){
                final View shadowView = findViewById(shadowId);
                if (shadowView != null){
                    // The native elevation draws its own shadow, so the fallback shadow view would
                    // double it.
                    shadowView.setVisibility(View.INVISIBLE);
                }
                toolbar.setElevation(10);
            }
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Variant with a caller-supplied font and title size. Unlike the first overload, it does not
     * load PKTLayoutUtils resources. It also looks up shadowId without a null check, so that id
     * must resolve to a view whenever elevation applies on Lollipop or later.
     */
    protected void configureToolbar(String title, PKTLayoutUtils.NavigationButtons navigationButton, int toolbarId, int shadowId, int titleTamanho, Typeface fonteTitulo){
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        PKTLayoutUtils.setActionBarTitleFont(getApplicationContext(), fonteTitulo, toolbar, titleTamanho);

        if(navigationButton != PKTLayoutUtils.NavigationButtons.None){
            PKTLayoutUtils.setActionBarNavigation(actionBar, navigationButton);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isToolbarElevated){
                View shadow = findViewById(shadowId);
                shadow.setVisibility(View.INVISIBLE);
                toolbar.setElevation(10);
            }
        }

        if(actionBar != null){
            actionBar.setTitle(title);
        }
    }

    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        ((PKTApplication)getApplication()).onStartActivity(false);
        KiwiManager.getInstance().startSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        PKTAnalyticsManager.getInstance().tagScreen(this);
    }

    /**
     * Returns null here; subclasses override it to give the name exposed through PKTNamedScreen.
     */
    @Override
    public String screenName() {
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((PKTApplication)getApplication()).onStopActivity();
        KiwiManager.getInstance().stopSession(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
