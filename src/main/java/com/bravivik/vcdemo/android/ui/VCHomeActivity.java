/*
 * Entry screen of the age check. On creation it wires three buttons and stops with a dialog if
 * offline. Otherwise, unless settings are already in the session, it reads the caller's key,
 * secret and user id from the intent and fetches client settings on a background task. applyConfig
 * copies the JSON into SessionState, and refreshStatus fills the title, agreement and footer, then
 * shows a blocking dialog when waiting, deactivated or over the limit. Continue leads to the
 * product privacy screen with request 100, and a verified flag that comes back is passed on to
 * this activity's caller.
 */
package com.bravivik.vcdemo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravivik.vcdemo.AnalyticsTracker;
import com.bravivik.vcdemo.android.AppResources.LayoutResources;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;
import com.bravivik.vcdemo.android.AppResources.StringResources;

/**
 * The home Activity from which age verification may be invoked.
 * 
 */
public class VCHomeActivity
    extends VCBaseActivity
{
    
    private Button continueButton;
    private TextView coppaButton;
    private TextView instructionsButton;
    private Dialog loadingDialog;
    /**
     * Holds the last blocking dialog shown; each new dialog replaces the reference.
     */
    private AlertDialog alertDialog;
    
    /**
     * Raw AsyncTask: doInBackground runs fetchConfig off the main thread, and onPostExecute runs
     * applyConfig on the main thread, where views and dialogs can be touched.
     */
    private class ConfigTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] networkUrl) {
            // execute passes a String[] holding just the settings URL, so this cast and
            // networkUrl[0] hold.
            return fetchConfig((String[])networkUrl);
        }
        
        @Override
        protected void onPostExecute(Object jsonResult) {
            applyConfig((String)jsonResult);
        }
        
        protected String fetchConfig(
            String... networkUrl
        ) {
            return fetchUrl(networkUrl[0]);
        }
        
        protected void applyConfig(String jsonResult){
            SessionState session = SessionState.getInstance(getApplicationContext());
            try {
                // fetchUrl returns "" on any network failure, and parsing "" throws JSONException.
                // The session then stays unconfigured, configLoaded stays false, the user is told
                // and OK closes the screen, and the next initContent fetches again.
                JSONObject j = new JSONObject(jsonResult);
                // Fields are set one by one, so a missing key throws midway. The fields set before
                // it keep their new values, while configured and configLoaded keep their old ones.
                session.instructions = j.getString("instructions");    
                session.thresholdAge = j.getInt("threshold_age");    
                session.thresholdAgeRange = j.getInt("threshold_age_range");    
                session.active = j.getInt("active");    
                session.apiLimit = j.getInt("api_limit");    
                session.appPrivacyPolicy = j.getString("app_privacy_policy");    
                session.apiKey = j.getString("apikey");    
                session.secretKey = j.getString("secretkey");    
                session.appName = j.getString("app_name");    
                session.server = j.getString("server");    
                session.ageVerification = j.getString("age_verification");    
                session.privacyPolicy = j.getString("privacy_policy");    
                session.instructions = j.getString("instructions");    
                session.appPolicyLink = j.getString("app_policy_link");    
                session.instructionsLink = j.getString("instructions_link");    
                session.privacyPolicyLink = j.getString("privacy_policy_link");    
                session.warning = j.getString("warning");
                session.footer = j.getString("footer");
                session.vericamAgreement = j.getString("vericam_agreement");
                session.vericamDescription = j.getString("vericam_description");
                session.waitSeconds = j.getInt("wait_seconds");
                session.waitText = j.getString("wait_text");
                session.failAttempts = j.getInt("fail_attempts");
                session.processingAttempts = j.getInt("processing_attempts");
                session.processingHelpAttempts = j.getInt("processing_help_attempts");
                session.configured = 1;

                // The link labels on the home screen are replaced with text from the settings.
                coppaButton.setText(session.privacyPolicyLink);
                instructionsButton.setText(session.instructionsLink);
                session.configLoaded = true;
                // Settings are in place now, so the title, texts and blocking checks can be shown.
                refreshStatus();
            } catch (JSONException e) {
                e.printStackTrace();
                // Without its settings the check can't run: shown as a service not available now.
                alertDialog = new AlertDialog.Builder(VCHomeActivity.this)
                    .setTitle(StringResources.VC_API_LIMIT_MESSAGE)
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).show();
            }
            // Runs on both success and failure, closing the dialog opened before execute.
            hideLoadingDialog();
        }
    }
    
    
    @Override
    protected void initContent(
        Bundle savedInstanceState
    ) {
        SessionState session = SessionState.getInstance(getApplicationContext());
        setContentView(LayoutResources.vc_activity_home);
        continueButton
            = (Button) findViewById(ResourceIds.vc_continue_button);
        // Request code 100 is the one onActivityResult checks for the verification result.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(VCHomeActivity.this, VCProductPrivacyActivity.class);
                startActivityForResult(i, 100);
            }
        });

        coppaButton
            = (TextView) findViewById(ResourceIds.vc_coppa_privacy_button);
        coppaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(VCHomeActivity.this, VCCoppaPrivacyActivity.class);
                startActivity(i);
            }
        });

        instructionsButton
            = (TextView) findViewById(ResourceIds.vc_instructions_button);
        
        instructionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(VCHomeActivity.this, VCInstructionsActivity.class);
                startActivity(i);
            }
        });
        // With no connection, OK closes the activity and the config fetch below is not started.
        if(!isNetworkAvailable()) {
            alertDialog = new AlertDialog.Builder(this)
                .setTitle(StringResources.VC_NO_INTERNET)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();
            return;
            }
    
        // Settings are fetched once per session instance; later openings reuse them and only
        // redraw.
        if(session.configLoaded){
            refreshStatus();
        } else {
            session.intentApiKey = getIntent().getStringExtra("VC_API_KEY");
            session.intentSecretKey = getIntent().getStringExtra("VC_SECRET_KEY");
            session.clientUserId = getIntent().getStringExtra("VC_CLIENT_USER_ID");
            
            // With key K and secret S the URL is endpointUrl followed by
            // "&function_name=get_client_settings&apikey=K&secretkey=S".
            String url = session.endpointUrl + "&function_name=get_client_settings&apikey=" + session.intentApiKey + "&secretkey=" + session.intentSecretKey;
            
            // Shown before the task starts; applyConfig hides it when the task finishes.
            showLoadingDialog();
            
            (new VCHomeActivity.ConfigTask()).execute(new String[]{url});
        }
    }
    
    @Override
    protected void onStart(
    ) {
        super.onStart();
        AnalyticsTracker.trackScreen("VeriCam | Home");
        AnalyticsTracker.trackHomeScreen();
    }
    
    
    /**
     * Non-cancelable and untitled with a transparent window, so only the loading layout shows and
     * back can't dismiss it while settings load.
     */
    public void showLoadingDialog(
    ) {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(LayoutResources.vc_dialog_loading);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
 
        dialog.show();
        
        loadingDialog = dialog;
        
    }
    
    public void hideLoadingDialog(){
        
        // The field is cleared after dismissing, so a second call does nothing.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        
    }
    /**
     * Static and blocking, so it must run off the main thread, as ConfigTask does. It returns ""
     * when any exception occurs and "Did not work!" when no stream is given; both fail JSON
     * parsing in applyConfig.
     */
    public static String fetchUrl(String fetchUrl) {
        String bufferString = "";
        try {
            URL url = new URL(fetchUrl);
            URLConnection uc = url.openConnection();

            InputStream inputStream = uc.getInputStream();
            if (inputStream != null) {
                bufferString = readStream(inputStream);
            } else {
                bufferString = "Did not work!";
            }

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        
      return bufferString;
    }
    
    
    private static String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        String buf = "";
        try {
            // Lines are joined without separators, so the response's line breaks are dropped.
            while ((line = rd.readLine()) != null) {
                buf += line;
            }
        } finally {
            // The stream is closed even when reading fails.
            is.close();
        }
        return buf;
    }
    
    /**
     * True only when there is an active network that reports itself connected; a null NetworkInfo
     * means no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    public void refreshStatus(
    ) {
        SessionState session = SessionState.getInstance(getApplicationContext());
        // app bar title with a smaller "Powered by" line below it
        TextView appBarTitle
        = (TextView) findViewById(ResourceIds.vc_app_bar_title);
        if(appBarTitle != null) {
            // Example: ageVerification "Age Check" (9 chars) gives a span from 9 to the end, so
            // "\nPowered by VeriCam™" draws at half size under the full-size title.
            String txt = session.ageVerification + "\nPowered by VeriCam" + "\u2122";
            Spannable text = new SpannableString(txt);
            int start = session.ageVerification.length();
            int end = txt.length();
            
            RelativeSizeSpan span = new RelativeSizeSpan(0.5f);
            
            text.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            appBarTitle.setText(text);
        }
        
        TextView vericamAgreement
        = (TextView) findViewById(ResourceIds.vc_vericam_agreement);
        vericamAgreement.setText(session.vericamAgreement);

        TextView footer
        = (TextView) findViewById(ResourceIds.vc_footer);
        footer.setText(session.footer);

        
        // blocking message when waiting, deactivated or over the API limit
        String msg = "";
        // vericamXwait holds an epoch time in milliseconds, compared with the current time; -1
        // means no wait is stored. The checks go in order, so an active wait wins over
        // deactivation and the API limit.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Long waitUntil = prefs.getLong("vericamXwait", -1);
        if(waitUntil != -1 && waitUntil > System.currentTimeMillis()){
            // The wait message is the resource text, a space, the fetched waitText and a period.
            msg = getResources().getString(StringResources.VC_WAIT_MESSAGE).concat(" ").concat(session.waitText).concat(".");
        } else if(session.active != 1){
        	msg = getResources().getString(StringResources.VC_DEACTIVATED_MESSAGE);
        } else if(session.apiLimit == 1){
        	msg = getResources().getString(StringResources.VC_API_LIMIT_MESSAGE);
        } 
        
        // msg keeps its initial "" only when no case matched, so the dialog appears only for a
        // blocking case, and its OK closes the home screen.
        if(msg != ""){
            alertDialog = new AlertDialog.Builder(this)
                .setTitle(msg)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from request 100 is forwarded; anything else leaves the home
        // screen open.
        if ( Activity.RESULT_OK == resultCode ) {
            if ( 100 == requestCode ) {
                if ( null != data ) {
                    boolean ageVerified
                    = data.getBooleanExtra("verified", false);
                    
                    // Now that we have the age-verification result,
                    // pass this back up to the caller
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra( "verified",
                        ageVerified );
                    setResult(Activity.RESULT_OK, resultIntent);
                    // The home screen closes after handing the verified flag to its caller.
                    finish();
                }
            }
        }
    }
    
}
