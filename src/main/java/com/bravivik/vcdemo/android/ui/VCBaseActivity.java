package com.bravivik.vcdemo.android.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bravivik.vcdemo.android.AppResources.ResourceIds;

/**
 * Activity base class, handles necessary ActionBar functionality and the
 * onCreate lifecycle event (separated out to handle view binding prior to
 * ActionBar setup).
 *
 */
public abstract class VCBaseActivity
    extends AppCompatActivity
{
    /**
     * Called from onCreate before the toolbar lookup, so subclasses must call setContentView here
     * or no toolbar will be found.
     */
    protected abstract void initContent(
        Bundle savedInstanceState
    );

    
    /**
     * Construct the content of the activity; ActionBar setup etc.
     */
    @Override
    protected final void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        initContent(savedInstanceState);
        // Must run after initContent, because findViewById only sees views once the layout has
        // been set.
        setupToolbar();
    }
    
    
    private void setupToolbar(
    ) {
        Toolbar appBar
            = (Toolbar) findViewById(ResourceIds.vc_toolbar);
        // Layouts without a vc_toolbar view get no support ActionBar, and no error is raised.
        if (appBar != null) {
            setSupportActionBar(appBar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowHomeEnabled(true);
            }
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item
    ) {
        switch (item.getItemId()) {
            // The Up arrow enabled in setupToolbar acts as a back press rather than navigating to
            // a parent activity.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
