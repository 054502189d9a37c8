/*
 * A fragment showing a sign image with an identifier text in the title font. The image stays
 * hidden until a name is set through setIdentifierName. Both setters use fields assigned in
 * onCreateView, so they must be called after the view exists.
 */
package com.drabeza.playkids.talk.activities.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTAvatarSignFragment extends Fragment {
    private ImageView mIdImage;
    private TextView mIdText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pkt_avatar_sign, container, false);
        mIdImage = (ImageView) view.findViewById(R.id.pkt_avatar_sign_image);
        mIdImage.setImageResource(R.drawable.login_register_avatar_sign);
        // Hidden at creation so the sign appears only together with a name from setIdentifierName.
        mIdImage.setVisibility(View.INVISIBLE);
        mIdText = (TextView) view.findViewById(R.id.pkt_avatar_sign_text);
        mIdText.setTypeface(PKTLayoutUtils.getTitleFont());

        return view;
    }

    public void setIdentifierName(String identifierName) {
        mIdText.setText(identifierName);
        mIdImage.setVisibility(View.VISIBLE);
    }

    public void setIdentifierTextColor(int identifierColorId) {
        // Takes a color resource id, not a color value, and resolves it through getActivity, so
        // the fragment must be attached.
        mIdText.setTextColor(ContextCompat.getColor(getActivity(), identifierColorId));
    }
}
