/*
 * Shows one intro page of the pager: newInstance stores an image and a string resource id in the
 * fragment arguments, onCreate reads them back, and onActivityCreated applies them to the views
 * inflated in onCreateView.
 */
package com.drabeza.playkids.talk.activities.loginorsignup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;

public class PKTLoginOrSignupFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "resId";
    private static final String STRING_DATA_EXTRA = "strId";
    private int mStringId;
    private int mImageId;
    private ImageView mImageView;
    private TextView mTextView;

    /**
     * The ids are stored in the arguments bundle rather than in fields, so they are kept when the
     * fragment manager recreates the fragment.
     */
    static PKTLoginOrSignupFragment newInstance(int imageResId, int stringResId) {
        PKTLoginOrSignupFragment f = new PKTLoginOrSignupFragment();


        Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageResId);
        args.putInt(STRING_DATA_EXTRA, stringResId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids become -1 when there are no arguments.
        mImageId = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
        mStringId = getArguments() != null ? getArguments().getInt(STRING_DATA_EXTRA) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pkt_login_or_signup, container, false);
        mImageView = (ImageView) v.findViewById(R.id.login_or_signup_frag_image_view);
        mTextView = (TextView) v.findViewById(R.id.login_or_signup_frag_text_view);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is set only when its id is not -1, while the text is always set.
        if(mImageId != -1) {
            mImageView.setImageResource(mImageId);
        }
        mTextView.setText(mStringId);
    }
}
