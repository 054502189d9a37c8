/*
 * Inflates one card layout per position and binds a card's title and subtitle for the device
 * language, upper-cased. The background is a local drawable looked up by the card's image name,
 * with the card's colour used when the name is empty or the lookup returns null. ViewHolder caches
 * the two text views so binding does not search the layout again.
 */
package com.drabeza.playkids.account.presentation.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Card;
import com.drabeza.playkids.account.util.UiUtil;

import java.util.List;
import java.util.Locale;

/**
 * Pages of the account flow's carousel: each theme card with its title, subtitle and background
 * image, or its background colour when it names no image.
 */
public class CreativeCardAdapter extends RecyclerView.Adapter<CreativeCardAdapter.ViewHolder> {

    /**
     * The list passed in is used directly, and getItemCount follows its size.
     */
    private final List<Card> mCardList;

    public CreativeCardAdapter(List<Card> cardList) {
        this.mCardList = cardList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.account_creative_card, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Card card = mCardList.get(i);
        // Cards are looked up with the upper-cased code, so a device in Portuguese asks for "PT".
        String language = Locale.getDefault().getLanguage().toUpperCase();
        viewHolder.textViewTitle.setText(card.getTitle(language));
        viewHolder.textViewSubtitle.setText(card.getSubtitle(language));

        // An empty name skips the lookup entirely, and a lookup that returns null falls through to
        // the same colour branch.
        Drawable background = TextUtils.isEmpty(card.getBackgroundImage()) ? null
                : UiUtil.getLocalDrawable(card.getBackgroundImage(), viewHolder.itemView.getContext());
        if (background != null) {
            // Each bind sets one of the two backgrounds, so a recycled view never keeps the
            // previous card's image or colour.
            viewHolder.itemView.setBackground(background);
        } else {
            viewHolder.itemView.setBackgroundColor(UiUtil.getColorFromString(card.getBackgroundColor()));
        }
    }

    @Override
    public int getItemCount() {
        return mCardList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewTitle;
        public TextView textViewSubtitle;

        public ViewHolder(View view) {
            super(view);
            textViewTitle = view.findViewById(R.id.textView_card_title);
            textViewSubtitle = view.findViewById(R.id.textView_card_subtitle);
        }
    }
}
