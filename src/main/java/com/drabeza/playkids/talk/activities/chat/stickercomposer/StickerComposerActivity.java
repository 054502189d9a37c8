/*
 * Shows a grid of stickers built from two integer lists passed in the launching intent's extras,
 * and returns the tapped sticker to the caller. Tapping a cell logs the sticker name and how long
 * the screen was open, bumps the session's sticker counter, puts the cell's id into the result
 * under "stickerthumbId", and finishes. The toolbar's home button goes through the same back path,
 * with a slide-out transition. While resumed, the screen sets the contact list's chat-running
 * flag, and clears it again on pause.
 */
package com.drabeza.playkids.talk.activities.chat.stickercomposer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.adapters.StickerListAdapter;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StickerComposerActivity extends PKTBaseActivity {
    /**
     * Set once in onCreate, before the grid becomes clickable, so the click handler always has a
     * start time to measure the open duration from.
     */
    private Date openDate;
    private StickerListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_composer);
        openDate = new Date();

        configureToolbar(
                "",
                PKTLayoutUtils.NavigationButtons.Close,
                R.id.sticker_composer_header,
                R.id.sticker_composer_elevationSub
        );

        // setStatusBarColor exists only from API 21, so older devices keep the default bar. The
        // draws-system-bar-backgrounds flag is needed for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.california_yellow));
        }

        // Both "stickerListId" and "thumbListId" must be present, because the adapter is built
        // directly from them. If the intent has no extras, getExtras returns null and the next
        // line throws.
        Bundle b = getIntent().getExtras();
        adapter = new StickerListAdapter(StickerComposerActivity.this, b.getIntegerArrayList("stickerListId"), b.getIntegerArrayList("thumbListId"));

        GridView gridview = (GridView) findViewById(R.id.stickerGridView);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getResourceEntryName gives the bare resource name without package or type, and
                // the "stickers_" prefix is then stripped for analytics. For example, an entry
                // "stickers_cat" is logged as "cat".
                String stickerName = getResources().getResourceEntryName(adapter.test(position)).replace("stickers_", "");
                // The elapsed milliseconds are truncated to whole seconds. Opened at 10:00:00.000
                // and tapped at 10:00:05.900 gives 5900 ms, which is logged as 5.
                long openDurationInSeconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openDate.getTime());
                PKTAnalyticsManager.getInstance().logStickerMessageSent(stickerName, openDurationInSeconds);
                PKTAppSessionData.stickerMessagesSent++;

                // Set result and finish this Activity
                Intent intent = new Intent();
                // The same value from adapter.test is sent back as its decimal string form, so the
                // caller must parse it back to an int.
                intent.putExtra("stickerthumbId", adapter.test(position).toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home reuses onBackPressed so both exits close the screen the same way. Only this
                // path then overrides the transition with the slide-out.
                onBackPressed();
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String screenName() {
        return "Composer | Sticker";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the reset in onPause, so the flag is true only while this composer is in the
        // foreground.
        PKTContactListActivity.setIsChatRunning(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PKTContactListActivity.setIsChatRunning(false);
    }
}
