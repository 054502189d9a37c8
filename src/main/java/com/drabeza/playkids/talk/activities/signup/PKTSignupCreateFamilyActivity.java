/*
 * A signup screen where the user lays out a family: the signed-up parent, a slot to invite a
 * second adult, and a horizontal row of child slots. Child data lives in the shared
 * PKTFamilyDataHolder, and onResume rebuilds the row from it each time. Each slot's view tag is
 * its index in the row; an index inside the children list opens edit/delete, any other index opens
 * the kids profile screen to add a child. Results from those screens come back through
 * onActivityResult. The done button uploads the child avatars on a background thread, creates the
 * children on the server under the parent, and leaves through goToChat, which clears the holder.
 */
package com.drabeza.playkids.talk.activities.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTAvatarPlaceholderFragment;
import com.drabeza.playkids.talk.activities.common.PKTAvatarSignFragment;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.inviteadults.PKTInviteAdultsActivity;
import com.drabeza.playkids.talk.activities.kidsprofile.PKTKidsProfileActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.helper.PKTImageCache;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTContactManager;
import com.drabeza.playkids.talk.model.PKTFamilyDataHolder;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>PKTSignupCreateFamilyActivity</h1> <b>Activity that shows Parent/Children profile</b> <br>
 * <br>
 * The user can add, edit or delete children.<br>
 */
public class PKTSignupCreateFamilyActivity extends PKTBaseActivity {

    private final String LOG_TAG = PKTSignupCreateFamilyActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell apart adding a
     * child, editing a child and inviting the other adult.
     */
    private final int ADD_CHILD = 1;
    private final int EDIT_CHILD = 2;
    private final int ADD_PARENT = 3;

    /**
     * Label fragment under the other-adult slot; set in setupParents and switched to the invited
     * text in onActivityResult.
     */
    PKTAvatarSignFragment mFragOtherParentSign;
    private LinearLayout mHorizontalViewLayout;
    PKTAvatarPlaceholderFragment mFragOtherParent;
    /**
     * Tag of the last view in the row, i.e. the row's child count minus one; addViewInTheEnd
     * relies on this to find the current last view.
     */
    private int mLastIndex = 0;
    /**
     * Tag of the last clicked slot, read later by the edit/delete dialog and by the EDIT_CHILD
     * result; -1 until a slot is clicked.
     */
    private int mSelectedIndex = -1; //child_index
    private PKTUser mParent;

    private PKTFamilyDataHolder mFamilyHolder;
    private PKTImageCache mAvatarImacheCache;

    private PKTProgressDialog mProgress;

    /**
     * Built on the thread that creates the activity, so messages sent from the upload thread run
     * here on that thread; message contents are ignored, and any message dismisses the progress
     * dialog and shows the connection error.
     */
    private final Handler handlerError = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgress.dismiss();
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.could_not_connect_to_the_chat_server), Toast.LENGTH_LONG);
            toast.show();
        }
    };

    /**
     * Set only by a successful ADD_PARENT result; it picks the other-adult label, stops further
     * invite clicks and is reported in the sign-up analytics.
     */
    private boolean isParentAlreadyInvited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_signup_create_family);

        configureToolbar(getString(R.string.title_activity_pkt_signup_create_family),
                PKTLayoutUtils.NavigationButtons.Close, R.id.pkt_signup_create_family_header,
                R.id.pkt_signup_create_family_elevation_header
        );

        mHorizontalViewLayout = (LinearLayout) findViewById(R.id.pkt_signup_create_family_horizontalview_layout);

        mProgress = new PKTProgressDialog(this);

        Button done = (Button) findViewById(R.id.pkt_signup_create_family_button);
        done.setTypeface(PKTLayoutUtils.getTitleFont());

        // Both are shared instances, so the family and avatars survive the child and profile
        // screens this activity opens.
        mFamilyHolder = PKTFamilyDataHolder.getInstance();
        mAvatarImacheCache = PKTImageCache.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read here rather than in onCreate so that coming back from the profile screen, which is
        // started without a result, shows the updated nickname and avatar; an all-empty user
        // stands in when the holder has no parent, so setupParents can still read a nickname.
        mParent = mFamilyHolder.getParent();
        if (mParent == null){
            mParent = new PKTUser("","","","","");
        }
        setupParents();
        //create 2 default place holders
        resetChildrenTree();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous signup step: it clears the holder and opens the
        // contact list, dropping any children that were not uploaded.
        goToChat();
    }

    /**
     * Rebuilds the whole row from the holder. The row starts centred; addViewInTheEnd drops the
     * centring once the row grows past two slots. The placeholders must exist before the fill
     * step, because it rewrites the views at positions 0 and 1.
     */
    private void resetChildrenTree() {
        mHorizontalViewLayout.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mHorizontalViewLayout.setLayoutParams(params);

        //create 2 default place holders
        createDefaulChildrenPlaceholders();

        //check if there is some child previously added and update the UI
        fillInitialChildrenPlaceholders();
    }

    /**
     * The four fragments are looked up by id from the layout and used without null checks, so the
     * layout must contain them. The click listeners are attached only when a fragment already has
     * a view.
     */
    private void setupParents() {
        PKTAvatarPlaceholderFragment fragment = (PKTAvatarPlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_create_family_parent_avatar);
        PKTAvatarSignFragment mFragSign = (PKTAvatarSignFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_create_family_parent_avatar_sign);

        mFragOtherParent = (PKTAvatarPlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_create_family_other_parent_avatar);
        mFragOtherParentSign = (PKTAvatarSignFragment) getSupportFragmentManager().findFragmentById(R.id.pkt_signup_create_family_other_parent_avatar_sign);
        mFragSign.setIdentifierTextColor(R.color.sun_yellow);
        mFragSign.setIdentifierName(mParent.getNickname());
        fragment.setAvatarImageFromCache(mParent);

        View v = fragment.getView();
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PKTSignupCreateFamilyActivity.this, PKTSignupUserProfileActivity.class);
                    startActivity(intent);
                    PKTAnalyticsManager.getInstance().logEnteredUpdateParent();
                    PKTSignupCreateFamilyActivity.this.overridePendingTransition(R.animator.slide_in, R.animator.stay);
                }
            });
        }

        // Android calls onActivityResult before onResume, so after an accepted invite this call
        // already shows the invited text.
        mFragOtherParentSign.setIdentifierName(getString(isParentAlreadyInvited ? R.string.PKT_INVITED_CELL_PLACEHOLDER : R.string.PKT_INVITE_CELL_PLACEHOLDER));
        mFragOtherParentSign.setIdentifierTextColor(R.color.sun_yellow);
        v = mFragOtherParent.getView();
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once invited, the slot ignores clicks, so a second invite cannot be started
                    // from here.
                    if (!isParentAlreadyInvited) {
                        Intent intent = new Intent(PKTSignupCreateFamilyActivity.this, PKTInviteAdultsActivity.class);
                        PKTSignupCreateFamilyActivity.this.startActivityForResult(intent, ADD_PARENT);
                        PKTSignupCreateFamilyActivity.this.overridePendingTransition(R.animator.slide_in, R.animator.stay);
                    }
                }
            });
        }

    }

    /**
     * Always creates exactly two slots, the first without its left connector line and the second
     * without its right one. Resetting mLastIndex to 0 and then 1 keeps it in step with the row
     * after removeAllViews.
     */
    private void createDefaulChildrenPlaceholders() {
        View child1 = createDefaultChild();
        //Hide left line because it's the first item
        View v = child1.findViewById(R.id.child_item_left_line);
        v.setVisibility(View.INVISIBLE);

        View child2 = createDefaultChild();
        //Hide right line because it's the last item
        v = child2.findViewById(R.id.child_item_right_line);
        v.setVisibility(View.INVISIBLE);

        //lets increment mLastIndex for all views created
        mLastIndex = 0;
        child1.setTag(mLastIndex);
        child1.setOnClickListener(mClickListener);

        ++mLastIndex;
        child2.setTag(mLastIndex);
        child2.setOnClickListener(mClickListener);

        mHorizontalViewLayout.addView(child1);
        mHorizontalViewLayout.addView(child2);
    }

    /**
     * Fills the row from the holder's children. For example, with 0 children both placeholders
     * stay as add slots (tags 0 and 1). With 1 child, slot 0 shows it and slot 1 adds. With 3
     * children, slots 0 and 1 show the first two, a custom view with tag 2 is appended, then an
     * add slot with tag 3.
     */
    private void fillInitialChildrenPlaceholders() {
        List<PKTUser> list = mFamilyHolder.getChildrenList();
        for (int i = 0; i < list.size(); i++) {
            if (i < 2) {
                //use placeholders to create the first children
                changeDefaultToCustomChild(mHorizontalViewLayout.getChildAt(i), list.get(i));
            } else {
                //create views on the fly to fill the children list above 2 children
                View custom = createCustomChild(list.get(i));
                addViewInTheEnd(custom);
            }
        }

        // A trailing add slot is needed only once both placeholders hold children; with fewer, a
        // remaining placeholder already acts as the add slot.
        if (list.size() >= 2) {
            //create the plus sign
            View child = createDefaultChild();
            addViewInTheEnd(child);
        }
    }

    /**
     * Returns an empty add slot with no tag or listener; callers assign both.
     */
    private View createDefaultChild() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.child_item, null, false);

        //set default font
        TextView infoText = (TextView) view.findViewById(R.id.child_item_text_info);
        infoText.setTypeface(PKTLayoutUtils.getTitleFont());
        infoText.setTextColor(ContextCompat.getColor(this, R.color.reddish));
        infoText.setText(getString(R.string.PKT_CHILD_CELL_PLACEHOLDER));

        return view;
    }

    /**
     * Builds a filled slot for children past the first two. A null child gets the bare inflated
     * layout. If the cache has no avatar for the child's id, the layout's default image is kept.
     */
    private View createCustomChild(PKTUser child) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.child_item, null, false);

        if (child==null)
            return view;

        //Change name
        TextView infoText = (TextView) view.findViewById(R.id.child_item_text_info);
        infoText.setText(child.getNickname());
        infoText.setTextColor(ContextCompat.getColor(this, R.color.pkt_sun_yellow_color));
        infoText.setTypeface(PKTLayoutUtils.getTitleFont());

        ImageView image = (ImageView) view.findViewById(R.id.child_item_image);
        Bitmap avatar = mAvatarImacheCache.getUserAvatar(child.id());
        if (avatar != null) {
            image.setImageBitmap(avatar);
        }

        ImageView plusSign = (ImageView) view.findViewById(R.id.child_item_notification_image);
        plusSign.setImageResource(R.drawable.home_contacts_bullet_profile_check);

        return view;
    }

    /**
     * The view being added becomes the new last item, so its right line is hidden and the right
     * line of the previous last view is shown again. getChildAt(mLastIndex) must return a view, so
     * mLastIndex has to point at the current last slot before this call.
     */
    private void addViewInTheEnd(View view) {
        //Hide right line because it's the last item
        View v = view.findViewById(R.id.child_item_right_line);
        v.setVisibility(View.INVISIBLE);

        //get the last view in order to add 1 to increment mLastIndex
        mHorizontalViewLayout.getChildAt(mLastIndex).findViewById(R.id.child_item_right_line).setVisibility(View.VISIBLE);
        ++mLastIndex;
        view.setTag(mLastIndex);
        view.setOnClickListener(mClickListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.NO_GRAVITY;
        // Switching from centre to no gravity lets the longer row start at its left edge.
        mHorizontalViewLayout.setLayoutParams(params);
        mHorizontalViewLayout.addView(view);
    }

    /**
     * Turns an existing slot into a filled one in place, keeping its tag and click listener; it
     * does nothing if either argument is null. The title font is not set here, since placeholders
     * already have it.
     */
    private void changeDefaultToCustomChild(View view, PKTUser child) {
        if (child == null || view == null)
            return;

        TextView infoText = (TextView) view.findViewById(R.id.child_item_text_info);
        infoText.setText(child.getNickname());
        infoText.setTextColor(ContextCompat.getColor(this, R.color.pkt_sun_yellow_color));

        ImageView image = (ImageView) view.findViewById(R.id.child_item_image);
        Bitmap avatar = mAvatarImacheCache.getUserAvatar(child.id());
        if (avatar != null) {
            image.setImageBitmap(avatar);
        }

        ImageView plusSign = (ImageView) view.findViewById(R.id.child_item_notification_image);
        plusSign.setImageResource(R.drawable.home_contacts_bullet_profile_check);
    }

    /**
     * The reverse of changeDefaultToCustomChild: restores the placeholder text, colour, avatar and
     * add bullet.
     */
    private void changeCustomToDefaultChild(View view) {
        TextView infoText = (TextView) view.findViewById(R.id.child_item_text_info);
        infoText.setText(getString(R.string.PKT_CHILD_CELL_PLACEHOLDER));
        infoText.setTextColor(ContextCompat.getColor(this, R.color.reddish));

        ImageView image = (ImageView) view.findViewById(R.id.child_item_image);
        image.setImageResource(R.drawable.home_contacts_avatar_placeholder);

        ImageView plusSign = (ImageView) view.findViewById(R.id.child_item_notification_image);
        plusSign.setImageResource(R.drawable.home_contacts_bullet_profile_add);
    }

    /**
     * Handles the dialog built from R.array.PKT_DELETE_OR_EDIT: item 0 edits, any other item
     * deletes the child at mSelectedIndex.
     */
    public DialogInterface.OnClickListener editOrDeleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int pos) {
            if (pos == 0) { //editar
                PKTAnalyticsManager.getInstance().logEnteredUpdateChild();
                Intent intent = new Intent(PKTSignupCreateFamilyActivity.this, PKTKidsProfileActivity.class);
                //pass index of the child in order to get the selected child values
                intent.putExtra("child_index", mSelectedIndex);
                PKTSignupCreateFamilyActivity.this.startActivityForResult(intent, EDIT_CHILD);
                PKTSignupCreateFamilyActivity.this.overridePendingTransition(R.animator.slide_in, R.animator.stay);
            } else { //delete this child
                //delete from the list
                mFamilyHolder.deleteChildByIndex(mSelectedIndex);

                //rebuild the children views
                mHorizontalViewLayout.removeAllViewsInLayout();
                // Deleting shifts the later children down one index, so the whole row is rebuilt
                // rather than patched, keeping tags equal to holder indexes.
                resetChildrenTree();
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tags are stored as boxed Integers by setTag, so this unboxes them.
            mSelectedIndex = (int) v.getTag();

            //An existing child opens edit/delete options, otherwise a new child is created
            if (mSelectedIndex < mFamilyHolder.getChildrenList().size()) {
                AlertDialog alert = new AlertDialog.Builder(v.getContext()).setItems(R.array.PKT_DELETE_OR_EDIT, editOrDeleteListener).create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            } else { //open a new Child profile
                PKTAnalyticsManager.getInstance().logEnteredCreateChild();
                Intent intent = new Intent(v.getContext(), PKTKidsProfileActivity.class);
                startActivityForResult(intent, ADD_CHILD);
                PKTSignupCreateFamilyActivity.this.overridePendingTransition(R.animator.slide_in, R.animator.stay);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the screen unchanged. onResume runs right after this
        // and rebuilds the row from the holder anyway.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_CHILD) { //increment one more children to the list
                // The new child is taken to be the last entry in the holder list, so it is shown
                // at position size-1 whichever add slot was clicked.
                final int indexNewChild = mFamilyHolder.getChildrenList().size() - 1;
                View child = mHorizontalViewLayout.getChildAt(indexNewChild);
                PKTUser user = mFamilyHolder.getChildByIndex(indexNewChild);

                // Stores the cache's temporary avatar under the new child's id, so both this slot
                // and the later upload find an image for it.
                mAvatarImacheCache.insertAvatarCache(user.id(), mAvatarImacheCache.getTempNoUserAvatar());
                changeDefaultToCustomChild(child, user);

                // Going from 1 to 2 or more children uses up the last placeholder, so a new add
                // slot is appended. For example, at 2 children index 1 fills slot 1 and an add
                // slot with tag 2 follows; at 3 children the slot with tag 2 is filled and tag 3
                // is appended.
                if (indexNewChild >= 1) {
                    View addSign = createDefaultChild();
                    addViewInTheEnd(addSign);
                }
            } else if (requestCode == EDIT_CHILD) { //Child was edit - update the UI
                // The edited child keeps its index, so the clicked slot is refreshed in place.
                View child = mHorizontalViewLayout.getChildAt(mSelectedIndex);
                PKTUser user = mFamilyHolder.getChildByIndex(mSelectedIndex);
                changeDefaultToCustomChild(child, user);
            } else if (requestCode == ADD_PARENT) {
                if (mFragOtherParent != null) {
                    mFragOtherParent.setAvatarImage(R.drawable.home_contacts_avatar_placeholder_invited);
                    mFragOtherParent.setNotificationImage(R.drawable.home_contacts_bullet_profile_check);
                }
                if (mFragOtherParentSign != null) {
                    mFragOtherParentSign.setIdentifierName(getString(R.string.PKT_INVITED_CELL_PLACEHOLDER));
                }
                // Set after the view changes; setupParents reads it on the next onResume.
                isParentAlreadyInvited = true;
            }
        }
    }

    /**
     * The progress dialog cannot be dismissed by the user; only the success callback or the error
     * handler closes it.
     */
    public void doneBtnClicked(View view) {
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();

        if (!mFamilyHolder.getChildrenList().isEmpty()) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    //get quiver URLs & upload avatar image
                    final PKTUser parent = PKTFamilyDataHolder.getInstance().getParent();
                    // Without a parent there is no id to upload under, so the error path runs
                    // instead.
                    if (parent == null) {
                        handlerError.sendMessage(handlerError.obtainMessage());
                        return;
                    }
                    final List<Bitmap> imageBitmapsList = new ArrayList<Bitmap>();
                    final List<String> nickNameList = new ArrayList<String>();
                    // Only children with a cached avatar are sent, and the image and nickname are
                    // added together, so both lists keep the same order and length.
                    for (PKTUser user : mFamilyHolder.getChildrenList()) {
                        String avatarName = user.id();
                        Bitmap image = mAvatarImacheCache.getUserAvatar(avatarName);
                        if (image != null) {
                            imageBitmapsList.add(image);
                            nickNameList.add(user.getNickname());
                        }
                    }
                    // Runs synchronously on this worker thread; the returned URLs are matched to
                    // subordinates by position below.
                    final List<PKTContactManager.AvatarUrls> avatarUrlsList =
                            PKTContactManager.getInstance().uploadListOfAvatar(imageBitmapsList, parent.id());

                    //create the subordinates with the parent
                    PKTContactManager.getInstance().createSubordinatesWithParent(parent.id(),
                            parent.name(), avatarUrlsList, nickNameList,
                            new PKTContactManager.CreateSubordinatesListCallback() {
                                @Override
                                public void success(List<PKTUser> listSubordinates) {
                                    // Entry i of the returned subordinates is paired with entry i
                                    // of the URL and nickname lists, so the server is expected to
                                    // return them in upload order.
                                    for (int i = 0; i< listSubordinates.size(); i++) {
                                        PKTUser subordinate = listSubordinates.get(i);
                                        //Should set avatarUrl to PKTUser
                                        subordinate.setLocalAvatarImageURL(avatarUrlsList.get(i).getLocalURL());
                                        subordinate.setRemoteAvatarImageURL(avatarUrlsList.get(i).getRemoteURL());
                                        subordinate.setNickname(nickNameList.get(i));
                                        subordinate.setParentID(parent.id());
                                        subordinate.setParent(parent);

                                        // Add userImage in local cache
                                        boolean success = PKTPicassoHelper.addUrlDataToCache(PKTSignupCreateFamilyActivity.this,subordinate.getRemoteAvatarImageURL(), subordinate.getLocalAvatarImageURL());
                                        // If the image data could not be put straight into the
                                        // cache, the key for the remote image is registered under
                                        // the subordinate's id and Picasso is asked to fetch it.
                                        if (!success) {
                                            PKTPicassoHelper.addCryptoKey(subordinate.getRemoteAvatarImageURL(), subordinate.id());
                                            PKTPicassoHelper.getPicassoAvatar(PKTSignupCreateFamilyActivity.this).load(subordinate.getRemoteAvatarImageURL());
                                        }
                                    }

                                    //should store listSubordinates
                                    mFamilyHolder.setChildrenList(listSubordinates);

                                    mProgress.dismiss();
                                    PKTAnalyticsManager.getInstance().logFinishedSignUpWithChildProfiles(listSubordinates.size(),
                                            isParentAlreadyInvited, PKTAnalyticsManager.FlowType.LongFlowType);
                                    PKTAnalyticsManager.getInstance().logEnteredHomeFromLastScreen(screenName());
                                    goToChat();
                                }

                                @Override
                                public void failed(Exception e) {
                                    // Routes the failure to handlerError, which dismisses the
                                    // progress dialog and shows the error on the handler's thread.
                                    Message msg = handlerError.obtainMessage();
                                    handlerError.sendMessage(msg);
                                    Log.e(LOG_TAG, "Error trying to upload avatar list to Quiver: " + e.getMessage());
                                }
                            });
                }
            }).start();
        } else {
            //no children were added
            PKTAnalyticsManager.getInstance().logFinishedSignUpWithChildProfiles(0, isParentAlreadyInvited,
                    PKTAnalyticsManager.FlowType.MediumFlowType);
            // With no children there is nothing to upload, so the screen leaves at once and
            // reports the medium flow with a count of 0.
            PKTAnalyticsManager.getInstance().logEnteredEmptyHomeFromLastScreen(screenName());
            goToChat();
        }
    }

    /**
     * Shared exit for back, home and done: the holder is cleared first, then the contact list
     * opens and this activity closes with the slide-out animation.
     */
    private void goToChat() {
        PKTFamilyDataHolder.getInstance().clearData();
        Intent intent = new Intent(this, PKTContactListActivity.class);
        startActivity(intent);
        finish();
        PKTSignupCreateFamilyActivity.this.overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public String screenName() {
        // Screen name passed to the analytics calls that log leaving this screen for home.
        return "Add children";
    }
}
