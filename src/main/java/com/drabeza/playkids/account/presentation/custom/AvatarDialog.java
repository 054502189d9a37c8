/*
 * A full-screen dialog that shows the avatars from AppUtil.getAvatarList in a three-column grid
 * and passes a tapped avatar to the listener set with setOnAvatarClickListener. The constructor
 * sets up the window and content, finds the views, builds the adapter and then wires the adapter's
 * clicks. The steps run in that order because each uses what the one before created.
 */
package com.drabeza.playkids.account.presentation.custom;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.Window;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Avatar;
import com.drabeza.playkids.account.presentation.adapter.AvatarAdapter;
import com.drabeza.playkids.account.util.AppUtil;

public class AvatarDialog extends BaseDialog {

    public interface OnAvatarClickListener {
        void onAvatarClick(Avatar avatar);
    }

    private OnAvatarClickListener mOnAvatarClickListener;
    private RecyclerView mRecyclerVewAvatar;
    private AvatarAdapter mAvatarAdapter;

    public AvatarDialog(Activity activity, String title) {
        super(activity);
        configDialog();
    }

    private void configDialog() {
        // The title feature has to be requested before setContentView, since Android rejects
        // window features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.avatar_dialog);
        // A tap outside and the back key both close the dialog without picking an avatar.
        setCanceledOnTouchOutside(true);
        setCancelable(true);


        findViews();
        configViews();
        configAdapter();
        configListeners();
    }

    private void findViews() {
        mRecyclerVewAvatar = findViewById(R.id.recyclerView_avatar);
    }

    private void configViews() {

    }

    private void configAdapter() {

        // Three columns laid out vertically, so avatars fill rows of three and the grid scrolls
        // downward.
        GridLayoutManager layoutLayoutManager = new GridLayoutManager(getContext(), 3);
        layoutLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // relaying itself out.
        mRecyclerVewAvatar.setHasFixedSize(true);
        mRecyclerVewAvatar.setLayoutManager(layoutLayoutManager);

        mAvatarAdapter = new AvatarAdapter(AppUtil.getAvatarList());
        mRecyclerVewAvatar.setAdapter(mAvatarAdapter);

    }

    private void configListeners() {
        mAvatarAdapter.setOnItemClickListener(new AvatarAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Avatar avatar) {
                // Taps before a listener is set are dropped, so the dialog can be shown before the
                // caller registers one.
                if (mOnAvatarClickListener != null) {
                    mOnAvatarClickListener.onAvatarClick(avatar);
                }
            }
        });
    }

    public void setOnAvatarClickListener(OnAvatarClickListener onAvatarClickListener) {
        this.mOnAvatarClickListener = onAvatarClickListener;
    }

}
