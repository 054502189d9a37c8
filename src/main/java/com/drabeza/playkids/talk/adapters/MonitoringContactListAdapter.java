package com.drabeza.playkids.talk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

/**
 * Grid of the contacts a monitored child talks with, shown to the parent in the child's chat.
 * Each cell shows the contact's avatar and name.
 */
public class MonitoringContactListAdapter extends ArrayAdapter<PKTUser> {

    private final Activity activity;
    private final PKTUser referenceUser;

    public MonitoringContactListAdapter(Activity activity, PKTUser referenceUser) {
        super(activity, R.layout.contact_list_item);
        this.activity = activity;
        this.referenceUser = referenceUser;
    }

    /**
     * With true the grid shows the chat manager's contacts other than the monitored child; with
     * false the caller fills it.
     */
    public void setUseChatManagerContacts(boolean useChatManagerContacts) {
        if (useChatManagerContacts) {
            clear();
            for (PKTUser user : PKTChatManager.getInstance().getChatUsers()) {
                if (!user.id().equalsIgnoreCase(referenceUser.id())) {
                    add(user);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.contact_list_item, parent, false);
        PKTUser user = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.contact_list_item_name);
        name.setTypeface(PKTLayoutUtils.getTitleFont());
        name.setText(user.getNickname());
        PKTLayoutUtils.getUserCachedImage(activity, user, (ImageView) view.findViewById(R.id.contact_list_item_avatar));
        return view;
    }
}
