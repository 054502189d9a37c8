/*
 * Collects, in three nested holders, the layout, view and string ids the screens use, each copied
 * from the R class imported at the top. Callers read ids from here rather than from R, so only
 * this file ties the screen code to the host package, and pointing the screens at another app
 * means changing that import. Each field keeps the exact name of its resource, so a resource
 * renamed or dropped in the host app makes this class fail to compile.
 */
package com.bravivik.vcdemo.android;

import com.drabeza.playkids.talk.R;

/**
 * The resource ids of the VeriCam screens. Their layouts, views and strings live in the host app's
 * package, so each id is taken from the app's R.
 */
public final class AppResources {

    /**
     * Layout ids. A new layout in the host app is not reachable from the screen code until it also
     * gets a field here.
     */
    public static final class LayoutResources {
        public static final int vc_activity_home = R.layout.vc_activity_home;
        public static final int vc_activity_instructions = R.layout.vc_activity_instructions;
        public static final int vc_activity_main = R.layout.vc_activity_main;
        public static final int vc_activity_product_privacy = R.layout.vc_activity_product_privacy;
        public static final int vc_coppa_privacy = R.layout.vc_coppa_privacy;
        public static final int vc_dialog_loading = R.layout.vc_dialog_loading;
    }

    /**
     * View ids of the widgets inside those layouts. Each name must match an android:id declared in
     * a host layout, or R.id has no such field and the build fails here.
     */
    public static final class ResourceIds {
        public static final int vc_activation = R.id.vc_activation;
        public static final int vc_activation_code = R.id.vc_activation_code;
        public static final int vc_agree_button = R.id.vc_agree_button;
        public static final int vc_app_bar_title = R.id.vc_app_bar_title;
        public static final int vc_app_privacy_policy = R.id.vc_app_privacy_policy;
        public static final int vc_backspace = R.id.vc_backspace;
        public static final int vc_continue_button = R.id.vc_continue_button;
        public static final int vc_coppa_privacy_button = R.id.vc_coppa_privacy_button;
        public static final int vc_footer = R.id.vc_footer;
        public static final int vc_help_group = R.id.vc_help_group;
        public static final int vc_instructions = R.id.vc_instructions;
        public static final int vc_instructions_button = R.id.vc_instructions_button;
        public static final int vc_main_message = R.id.vc_main_message;
        public static final int vc_message_layout = R.id.vc_message_layout;
        public static final int vc_number_pad = R.id.vc_number_pad;
        public static final int vc_preview = R.id.vc_preview;
        public static final int vc_privacy_policy = R.id.vc_privacy_policy;
        public static final int vc_restart = R.id.vc_restart;
        public static final int vc_result_message = R.id.vc_result_message;
        public static final int vc_scanner = R.id.vc_scanner;
        public static final int vc_send_message = R.id.vc_send_message;
        public static final int vc_smile = R.id.vc_smile;
        public static final int vc_toolbar = R.id.vc_toolbar;
        public static final int vc_vericam_agreement = R.id.vc_vericam_agreement;
    }

    /**
     * String ids, mostly user-facing messages.
     */
    public static final class StringResources {
        public static final int VC_API_LIMIT_MESSAGE = R.string.VC_API_LIMIT_MESSAGE;
        public static final int VC_ATTEMPTS_EXCEEDED_REDIRECT = R.string.VC_ATTEMPTS_EXCEEDED_REDIRECT;
        public static final int VC_ATTEMPTS_EXCEEDED_WAIT = R.string.VC_ATTEMPTS_EXCEEDED_WAIT;
        public static final int VC_DEACTIVATED_MESSAGE = R.string.VC_DEACTIVATED_MESSAGE;
        /**
         * The service address is a string resource too, so it comes from the host app's resources
         * rather than from code.
         */
        public static final int VC_ENDPOINT_URL = R.string.VC_ENDPOINT_URL;
        public static final int VC_HAS_GLASSES = R.string.VC_HAS_GLASSES;
        public static final int VC_INCORRECT_ACTIVATION_CODE = R.string.VC_INCORRECT_ACTIVATION_CODE;
        public static final int VC_LOOK_INTO_SCREEN = R.string.VC_LOOK_INTO_SCREEN;
        public static final int VC_NO_INTERNET = R.string.VC_NO_INTERNET;
        public static final int VC_NOT_VERIFED_MESSAGE = R.string.VC_NOT_VERIFED_MESSAGE;
        public static final int VC_PROCESSING = R.string.VC_PROCESSING;
        public static final int VC_SEND_MESSAGE = R.string.VC_SEND_MESSAGE;
        public static final int VC_VERIFIED_MESSAGE = R.string.VC_VERIFIED_MESSAGE;
        public static final int VC_WAIT_MESSAGE = R.string.VC_WAIT_MESSAGE;
    }
}
