/*
 * Backs a ListView of contacts split into lettered sections: mData holds both contact rows and
 * section headers, and mSectionHeader marks which indexes are headers. Callers build the list in
 * order with addSectionHeaderItem and addItem. getItemViewType reads mSectionHeader so that
 * getView inflates and recycles the right one of two layouts. Contact rows show the name, email,
 * avatar and up to four avatars of users the contact supervises, taken from the chat manager's
 * user list. In deletion mode rows show checkboxes whose states are kept per position in
 * mCheckStates and read back by callers through getCheckStates.
 */
package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The adapter is also the listener for every row's checkbox, so one instance receives all check
 * changes and tells rows apart by the position stored in each checkbox's tag.
 */
public class ManageContactAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private Context mContext;
    /**
     * The one user whose row never offers a checkbox in deletion mode; getView compares it with
     * equals.
     */
    private PKTUser mParent;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private ArrayList<PKTUser> mData = new ArrayList<>();
    /**
     * Indexes into mData that render as separators. Each is recorded when the header is added, and
     * removeItem shifts them.
     */
    private TreeSet<Integer> mSectionHeader = new TreeSet<>();

    /**
     * Checked state keyed by list position, as tagged on each checkbox in getView; a key never
     * written reads as false.
     */
    private SparseBooleanArray mCheckStates;
    private LayoutInflater mInflater;
    /**
     * Starts false; while false, getView hides every checkbox with GONE.
     */
    private boolean mDeletionEnabled;

    public ManageContactAdapter(Context context, PKTUser parent) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mDeletionEnabled = false;
        mParent = parent;
        mCheckStates = new SparseBooleanArray();
    }

    public void addItem(final PKTUser item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    /**
     * The item must be present: otherwise lastIndexOf gives -1, removed becomes 1 and subList(-1,
     * 0) throws IndexOutOfBoundsException.
     */
    public void removeItem(final PKTUser item) {
        // The user's row is its last entry (a section's header holds its first user too); a header
        // left with no row goes with it, and the headers after them move up.
        int row = mData.lastIndexOf(item);
        // Example: headers {0, 2} and mData [A, A, B, B]; removing A gives row 1, with a header at
        // 0 and another at row + 1 = 2, so removed is 2.
        int removed = mSectionHeader.contains(row - 1) && (row + 1 == mData.size() || mSectionHeader.contains(row + 1)) ? 2 : 1;
        // Clears indexes row + 1 - removed through row, which is 0 and 1 in the example, leaving
        // [B, B].
        mData.subList(row + 1 - removed, row + 1).clear();
        TreeSet<Integer> headers = new TreeSet<>();
        // In the example, header 0 lies in the cleared range and is dropped, while header 2 is
        // past row and becomes 0, so the set ends as {0}.
        for (int header : mSectionHeader) {
            if (header < row + 1 - removed || header > row) headers.add(header > row ? header - removed : header);
        }
        mSectionHeader = headers;
        notifyDataSetChanged();
    }

    /**
     * The header is itself a user entry, and its index is the one just appended, so headers must
     * be added in list order, ahead of the users of their section.
     */
    public void addSectionHeaderItem(final PKTUser item) {
        mData.add(item);
        mSectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    /**
     * Two layouts, so ListView only hands back a convertView built for the same type as the row
     * being bound.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PKTUser getItem(int i) {
        return mData.get(i);
    }

    /**
     * The position serves as the id, so ids shift when rows are removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        // A recycled view already carries its ViewHolder in its tag; only new views are inflated
        // and have their children looked up.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.list_item_settings_contacts, null);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.pkt_settings_contacts_item_name);
                    holder.emailTextView = (TextView) convertView.findViewById(R.id.pkt_settings_contacts_item_email);
                    holder.parentImageView = (ImageView) convertView.findViewById(R.id.pkt_settings_contacts_parent_avatar);
                    holder.childOneImageView = (ImageView) convertView.findViewById(R.id.pkt_settings_contacts_child_avatar_one);
                    holder.childTwoImageView = (ImageView) convertView.findViewById(R.id.pkt_settings_contacts_child_avatar_two);
                    holder.childThreeImageView = (ImageView) convertView.findViewById(R.id.pkt_settings_contacts_child_avatar_three);
                    holder.childFourImageView = (ImageView) convertView.findViewById(R.id.pkt_settings_contacts_child_avatar_four);
                    holder.lastChildView = convertView.findViewById(R.id.pkt_settings_contacts_child_avatar_last);
                    holder.checkboxItem = (CheckBox) convertView.findViewById(R.id.pkt_settings_contacts_checkbox);

                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.list_item_settings_contacts_separator, null);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.pkt_settings_contacts_separator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PKTUser item = mData.get(position);

        switch (type) {
            case TYPE_ITEM:

                holder.nameTextView.setText(item.getUserSettings().getUser_name());
                holder.emailTextView.setText(item.getEmail());

                getUserCachedImage(item, holder.parentImageView);

                handleUserChildren(item, holder);

                if (mDeletionEnabled) {
                    // The parent itself cannot be selected for deletion
                    if (!mParent.equals(item)) {
                        holder.checkboxItem.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the space the checkbox takes, unlike GONE.
                        holder.checkboxItem.setVisibility(View.INVISIBLE);
                    }

                    // The tag is set before setChecked because the listener from an earlier bind
                    // may still be attached to a recycled checkbox; any callback that setChecked
                    // fires then writes to this row's position, using the value just read from it.
                    holder.checkboxItem.setTag(position);
                    holder.checkboxItem.setChecked(mCheckStates.get(position, false));
                    holder.checkboxItem.setOnCheckedChangeListener(this);
                } else {
                    holder.checkboxItem.setVisibility(View.GONE);
                }

                break;
            case TYPE_SEPARATOR:
                try {
                    // A null or empty user name makes this throw, and the catch shows a blank
                    // space instead; a name starting with B shows B.
                    String inicial = item.getUserSettings().getUser_name().substring(0, 1);
                    holder.nameTextView.setText(inicial);
                } catch (Exception e) {
                    holder.nameTextView.setText(" ");
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Every slot is hidden first because the holder may come from a recycled row with more
     * children. Each chat user that the item supervises fills the next slot in list order. A fifth
     * one shows lastChildView and ends the scan, so six supervised users give four avatars plus
     * that marker.
     */
    private void handleUserChildren(PKTUser item, ViewHolder holder) {
        //Children
        int i = 0;
        holder.childOneImageView.setVisibility(View.GONE);
        holder.childTwoImageView.setVisibility(View.GONE);
        holder.childThreeImageView.setVisibility(View.GONE);
        holder.childFourImageView.setVisibility(View.GONE);
        holder.lastChildView.setVisibility(View.GONE);
        for(PKTUser child : PKTChatManager.getInstance().getChatUsers()) {
            if(item.isSupervisorOfUser(child)) {
                ++i;
                switch (i) {
                    case 1:
                        getUserCachedImage(child, holder.childOneImageView);
                        holder.childOneImageView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        getUserCachedImage(child, holder.childTwoImageView);
                        holder.childTwoImageView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        getUserCachedImage(child, holder.childThreeImageView);
                        holder.childThreeImageView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        getUserCachedImage(child, holder.childFourImageView);
                        holder.childFourImageView.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        holder.lastChildView.setVisibility(View.VISIBLE);
                        return;
                }
            }
        }
    }

    /**
     * Registers the user's crypto key against the avatar URL with PKTPicassoHelper before the load
     * starts. It then loads that URL with the cropped placeholder shown meanwhile, scales the
     * image to the view's size and cuts it to a circle.
     */
    private void getUserCachedImage(PKTUser user, ImageView targetImageView) {
        String url_crypto = user.getCryptoKey();
        PKTPicassoHelper.addCryptoKey(user.getRemoteAvatarImageURL(), url_crypto);
        PKTPicassoHelper.getPicassoAvatar(mContext)
                .load(user.getRemoteAvatarImageURL())
                .placeholder(PKTLayoutUtils.getCroppedAvatarPlaceholder(mContext))
                .fit()
                .transform(new PKTCropCircleTransformation())
                .into(targetImageView);
    }

    /**
     * Turning deletion off writes false for keys 0 up to the array's size minus one. Rows are not
     * redrawn here, so the caller must refresh the list to show or hide the checkboxes.
     */
    public void setDeletionEnabled(boolean bool) {
        mDeletionEnabled = bool;

        if (!mDeletionEnabled) {
            for (int i = 0; i<mCheckStates.size(); i++) {
                mCheckStates.put(i, false);
            }
        }
    }

    /**
     * Returns the adapter's own array, not a copy, so later checks appear in what the caller
     * holds.
     */
    public SparseBooleanArray getCheckStates() {
        return mCheckStates;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the tag set in getView; the Integer cast needs that tag to be
        // present.
        mCheckStates.put((Integer) buttonView.getTag(), isChecked);
    }

    /**
     * getView fills these fields for the row's type; separator holders set only nameTextView and
     * leave the rest null.
     */
    public static class ViewHolder {
        public TextView nameTextView;
        public TextView emailTextView;
        public ImageView parentImageView;
        public ImageView childOneImageView;
        public ImageView childTwoImageView;
        public ImageView childThreeImageView;
        public ImageView childFourImageView;
        public View lastChildView;
        public CheckBox checkboxItem;
    }
}
