/*
 * Builds its screen from the SDK theme's legal data. The policy and terms HTML are looked up by
 * the device language and tinted with the theme's legal colour, and two buttons open their URLs
 * through a view intent. onCreate lays out the texts, wires the buttons, then logs one open event
 * whose attributes come from the intent's flow extra, the orientation and the device type.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.data.model.Legal;
import com.drabeza.playkids.account.util.UiUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the theme's privacy policy and terms of use, each with a link that opens the full text.
 */
public class PrivacyPolicyAndTermsActivity extends BaseActivity {

    public static String FLOW_EXTRA = "flow_extra";
    /**
     * Only this exact value of FLOW_EXTRA is logged as the settings context; any other value, or
     * no extra at all, is logged as the first-session context.
     */
    private final String SETTINGS_FLOW = "settings_flow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_privacy_policy);
        configBaseViews(true);

        final Legal legal = PlaykidsAccountSDK.getTheme().getLegal();
        // The Legal lookups get the upper-cased code, so a device in English asks for "EN" rather
        // than "en".
        String language = Locale.getDefault().getLanguage().toUpperCase();
        int textColor = UiUtil.getColorFromString(PlaykidsAccountSDK.getTheme().getCreative().getLegalColor());
        TextView textViewPrivacyPolicy = (TextView) findViewById(R.id.textView_privacy_policy);
        TextView textViewTerms = (TextView) findViewById(R.id.textView_terms);
        // Html.fromHtml turns the theme's markup into styled text before it is shown.
        textViewPrivacyPolicy.setText(Html.fromHtml(legal.getPrivacyPolicy(language)));
        textViewPrivacyPolicy.setTextColor(textColor);
        textViewTerms.setText(Html.fromHtml(legal.getTerms(language)));
        textViewTerms.setTextColor(textColor);

        configLink((Button) findViewById(R.id.button_privacy_policy_link), legal.getPrivacyPolicyUrl());
        configLink((Button) findViewById(R.id.button_terms_link), legal.getTermsUrl());
        logOpenEvent();
    }

    /**
     * The button is styled as a link, and the URL is parsed only when it is clicked. With no app
     * able to view it, the ActivityNotFoundException is caught and only printed, so the screen
     * stays open and shows no message.
     */
    private void configLink(Button button, final String url) {
        configLinkedButtonDrawable(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void logOpenEvent() {
        Map<String, String> attributes = new HashMap<>();
        // Calling equals on the constant keeps a missing extra (null) from throwing and sends it
        // to the SESSION_1 branch.
        attributes.put(AnalyticsEvents.TermsAndPrivacyOpen.Attribute.CONTEXT, SETTINGS_FLOW.equals(getIntent().getStringExtra(FLOW_EXTRA)) ?
                AnalyticsEvents.TermsAndPrivacyOpen.Value.SETTINGS : AnalyticsEvents.TermsAndPrivacyOpen.Value.SESSION_1);
        attributes.put(AnalyticsEvents.TermsAndPrivacyOpen.Attribute.DEVICE_ORIENTATION, isLandscape() ?
                AnalyticsEvents.TermsAndPrivacyOpen.Value.LANDSCAPE : AnalyticsEvents.TermsAndPrivacyOpen.Value.PORTRAIT);
        attributes.put(AnalyticsEvents.TermsAndPrivacyOpen.Attribute.DEVICE_TYPE, isTablet() ?
                AnalyticsEvents.TermsAndPrivacyOpen.Value.TABLET : AnalyticsEvents.TermsAndPrivacyOpen.Value.SMARTPHONE);
        AnalyticsManager.getInstance().logEvent(AnalyticsEvents.TermsAndPrivacyOpen.NAME, attributes);
    }
}
