/*
 * Drives a five-page onboarding ViewPager and listens to its page-change callbacks to keep a row
 * of radio buttons and a background image in step with the page the user is nearest to.
 * onPageSelected records the settled page and its neighbours, onPageScrolled picks one of them
 * depending on whether the drag has passed halfway, and updatePage checks the matching button and
 * swaps the background. Reaching the last page moves the activity's animation to mid-screen, and
 * returning to the fourth page sends it back to the top.
 */
package com.drabeza.playkids.talk.activities.loginorsignup;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drabeza.playkids.talk.R;

public class PKTLoginOrSignupViewPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private final ImageView mBackgroundImageView;
    private final int NUM_PAGES = 5;
    private final int LAST_INDEX_PAGES = NUM_PAGES - 1;

    /**
     * Four backgrounds serve five pages; page 4 reuses mBkg01.
     */
    private Drawable mBkg01, mBkg02, mBkg03, mBkg04;
    /**
     * mNextPage starts at 1 so that scrolling from page 0 works before onPageSelected has ever
     * been called.
     */
    private int mSelectedPage, mNextPage = 1, mPreviousPage;
    /**
     * True while goToMiddleScreen has run without a later goBackToScreenTop, so each animation
     * fires once per crossing rather than on every scroll callback.
     */
    private boolean isAnimated = false;
    private PKTLoginOrSignupActivity.PKTLoginOrSignupAnimation mAnim;

    private RadioButton mBtn0;
    private RadioButton mBtn1;
    private RadioButton mBtn2;
    private RadioButton mBtn3;
    private RadioButton mBtn4;


    public PKTLoginOrSignupViewPagerAdapter(FragmentManager fm, Resources resources, ImageView backgroundImage, PKTLoginOrSignupActivity.PKTLoginOrSignupAnimation anim, RadioGroup group) {
        super(fm);
        mBackgroundImageView = backgroundImage;
        mAnim = anim;

        Bitmap mBitmap01 = BitmapFactory.decodeResource(resources, R.drawable.bg_login);
        Bitmap mBitmap02 = BitmapFactory.decodeResource(resources, R.drawable.bg_login02);
        Bitmap mBitmap03 = BitmapFactory.decodeResource(resources, R.drawable.bg_login03);
        Bitmap mBitmap04 = BitmapFactory.decodeResource(resources, R.drawable.bg_login04);

        mBkg01 = new BitmapDrawable(resources, mBitmap01);
        mBkg02 = new BitmapDrawable(resources, mBitmap02);
        mBkg03 = new BitmapDrawable(resources, mBitmap03);
        mBkg04 = new BitmapDrawable(resources, mBitmap04);

        mBackgroundImageView.setBackground(mBkg01);

        // updatePage calls setChecked on each of these without a null check, so every id must
        // exist under group.
        mBtn0 = (RadioButton) group.findViewById(R.id.login_or_signup_radio_0);
        mBtn1 = (RadioButton) group.findViewById(R.id.login_or_signup_radio_1);
        mBtn2 = (RadioButton) group.findViewById(R.id.login_or_signup_radio_2);
        mBtn3 = (RadioButton) group.findViewById(R.id.login_or_signup_radio_3);
        mBtn4 = (RadioButton) group.findViewById(R.id.login_or_signup_radio_4);

    }

    @Override
    public android.support.v4.app.Fragment getItem(int i) {
        // Indexes outside 0–4 match no case and return null.
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = PKTLoginOrSignupFragment.newInstance(R.drawable.login_register_onboarding_banner_1, R.string.PKT_TUTORIAL_PAGE1);
                break;
            case 1:
                fragment = PKTLoginOrSignupFragment.newInstance(R.drawable.login_register_onboarding_banner_2, R.string.PKT_TUTORIAL_PAGE2);
                break;
            case 2:
                fragment = PKTLoginOrSignupFragment.newInstance(R.drawable.login_register_onboarding_banner_3, R.string.PKT_TUTORIAL_PAGE3);
                break;
            case 3:
                fragment = PKTLoginOrSignupFragment.newInstance(R.drawable.login_register_onboarding_banner_4, R.string.PKT_TUTORIAL_PAGE4);
                break;
            case 4:
                // The last page gets -1 in place of a banner drawable id.
                fragment = PKTLoginOrSignupFragment.newInstance(-1, R.string.PKT_TUTORIAL_PAGE5);
                break;
        }
        return fragment;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return NUM_PAGES;
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return super.isViewFromObject(view, o);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager reports the page left of the current offset. If that is the selected page, the
        // user is dragging toward the next page; otherwise toward the previous one. Example:
        // selected 2, position 2, offset 0.7 gives page 3; position 1, offset 0.3 gives page 1.
        if (position == mSelectedPage) {
            // On the last page onPageSelected sets mNextPage to 5, which has no case in
            // updatePage.
            if (mNextPage > LAST_INDEX_PAGES) mNextPage = LAST_INDEX_PAGES;

            if (positionOffset > 0.5) {
                updatePage(mNextPage);
            } else {
                updatePage(mSelectedPage);
            }
        } else {
            // On page 0 onPageSelected sets mPreviousPage to -1.
            if (mPreviousPage < 0) mPreviousPage = 0;

            if (positionOffset > 0.5) {
                updatePage(mSelectedPage);
            } else {
                updatePage(mPreviousPage);
            }
        }
    }

    /**
     * Runs on every scroll callback, so the steps are repeated many times per swipe; values
     * outside 0–4 change nothing.
     */
    private void updatePage(int newPage) {
        switch (newPage) {
            case 0:
                mBtn0.setChecked(true);
                mBackgroundImageView.setImageDrawable(mBkg01);
                break;
            case 1:
                mBtn1.setChecked(true);
                mBackgroundImageView.setImageDrawable(mBkg02);
                break;
            case 2:
                mBtn2.setChecked(true);
                mBackgroundImageView.setImageDrawable(mBkg03);
                break;
            case 3:
                mBtn3.setChecked(true);
                mBackgroundImageView.setImageDrawable(mBkg04);
                // Undo the mid-screen move only if it was made, so dragging between pages 2 and 3
                // does not trigger it.
                if (isAnimated) {
                    mAnim.goBackToScreenTop();
                    isAnimated = false;
                }
                break;
            case 4:
                mBtn4.setChecked(true);
                mBackgroundImageView.setImageDrawable(mBkg01);
                if (!isAnimated) {
                    mAnim.goToMiddleScreen();
                    isAnimated = true;
                }
                break;
        }
    }

    @Override
    public void onPageSelected(int newPage) {
        // Neighbours may fall outside 0–4 here; onPageScrolled clamps them.
        mSelectedPage = newPage;
        mNextPage = newPage + 1;
        mPreviousPage = newPage - 1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once the pager settles, this catches a selection of page 4 that the scroll callbacks did
        // not already animate.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (mSelectedPage == 4 && !isAnimated) {
                mAnim.goToMiddleScreen();
                isAnimated = true;
            }
        }
    }
}
