/*
 * Lets the user pick a face sticker from a grid and returns the chosen sticker's drawable resource
 * id to the caller. FaceStickersAdapter supplies the ids, and onItemClick packs the tapped one
 * into STICKER_ID_EXTRA with RESULT_OK. Closing or going back sets no result, so the caller gets
 * Android's default RESULT_CANCELED. While this screen is resumed it marks the chat as running in
 * PKTContactListActivity.
 */
package com.drabeza.playkids.talk.activities.chat.photocomposer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class FaceStickerActivity extends PKTBaseActivity implements AdapterView.OnItemClickListener{

    public static final String STICKER_ID_EXTRA = "sticker_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_sticker);

        configureToolbar("", PKTLayoutUtils.NavigationButtons.Close,
                R.id.face_sticker_header,
                R.id.face_sticker_elevation_header);

        GridView gridview = (GridView) findViewById(R.id.face_sticker_grid_layout);
        gridview.setAdapter(new FaceStickersAdapter(this));
        gridview.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter item is a boxed drawable resource id, not a position. For example, position
        // 0 yields the id of face_sticker_easter_special_bunnyear01.
        int stickerId = (int) parent.getAdapter().getItem(position);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(STICKER_ID_EXTRA,stickerId);
        setResult(RESULT_OK,resultIntent);
        finish();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so the flag is true only while this screen is in the
        // foreground.
        PKTContactListActivity.setIsChatRunning(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PKTContactListActivity.setIsChatRunning(false);
    }
}
