package com.google.android.gms.appindexing;

public final class R
{
	public static final class attr
	{
		public static final int adSize = 2130771999;
		public static final int adSizes = 2130772000;
		public static final int adUnitId = 2130772001;
		public static final int circleCrop = 2130772181;
		public static final int imageAspectRatio = 2130772180;
		public static final int imageAspectRatioAdjust = 2130772179;
	}
	
	public static final class color
	{
		public static final int common_action_bar_splitter = 2131624001;
		public static final int common_signin_btn_dark_text_default = 2131624002;
		public static final int common_signin_btn_dark_text_disabled = 2131624003;
		public static final int common_signin_btn_dark_text_focused = 2131624004;
		public static final int common_signin_btn_dark_text_pressed = 2131624005;
		public static final int common_signin_btn_default_background = 2131624006;
		public static final int common_signin_btn_light_text_default = 2131624007;
		public static final int common_signin_btn_light_text_disabled = 2131624008;
		public static final int common_signin_btn_light_text_focused = 2131624009;
		public static final int common_signin_btn_light_text_pressed = 2131624010;
		public static final int common_signin_btn_text_dark = 2131624155;
		public static final int common_signin_btn_text_light = 2131624156;
	}
	
	public static final class drawable
	{
		public static final int common_full_open_on_phone = 2130837748;
		public static final int common_ic_googleplayservices = 2130837749;
		public static final int common_signin_btn_icon_dark = 2130837750;
		public static final int common_signin_btn_icon_disabled_dark = 2130837751;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837752;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837753;
		public static final int common_signin_btn_icon_disabled_light = 2130837754;
		public static final int common_signin_btn_icon_focus_dark = 2130837755;
		public static final int common_signin_btn_icon_focus_light = 2130837756;
		public static final int common_signin_btn_icon_light = 2130837757;
		public static final int common_signin_btn_icon_normal_dark = 2130837758;
		public static final int common_signin_btn_icon_normal_light = 2130837759;
		public static final int common_signin_btn_icon_pressed_dark = 2130837760;
		public static final int common_signin_btn_icon_pressed_light = 2130837761;
		public static final int common_signin_btn_text_dark = 2130837762;
		public static final int common_signin_btn_text_disabled_dark = 2130837763;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837764;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837765;
		public static final int common_signin_btn_text_disabled_light = 2130837766;
		public static final int common_signin_btn_text_focus_dark = 2130837767;
		public static final int common_signin_btn_text_focus_light = 2130837768;
		public static final int common_signin_btn_text_light = 2130837769;
		public static final int common_signin_btn_text_normal_dark = 2130837770;
		public static final int common_signin_btn_text_normal_light = 2130837771;
		public static final int common_signin_btn_text_pressed_dark = 2130837772;
		public static final int common_signin_btn_text_pressed_light = 2130837773;
	}
	
	public static final class id
	{
		public static final int adjust_height = 2131689523;
		public static final int adjust_width = 2131689524;
		public static final int none = 2131689488;
		public static final int normal = 2131689484;
		public static final int wrap_content = 2131689498;
	}
	
	public static final class integer
	{
		public static final int google_play_services_version = 2131492870;
	}
	
	public static final class raw
	{
	
	}
	
	public static final class string
	{
		public static final int accept = 2131231136;
		public static final int auth_google_play_services_client_facebook_display_name = 2131231142;
		public static final int auth_google_play_services_client_google_display_name = 2131231143;
		public static final int common_android_wear_notification_needs_update_text = 2131230756;
		public static final int common_android_wear_update_text = 2131230757;
		public static final int common_android_wear_update_title = 2131230758;
		public static final int common_google_play_services_api_unavailable_text = 2131230759;
		public static final int common_google_play_services_enable_button = 2131230760;
		public static final int common_google_play_services_enable_text = 2131230761;
		public static final int common_google_play_services_enable_title = 2131230762;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131230763;
		public static final int common_google_play_services_install_button = 2131230764;
		public static final int common_google_play_services_install_text_phone = 2131230765;
		public static final int common_google_play_services_install_text_tablet = 2131230766;
		public static final int common_google_play_services_install_title = 2131230767;
		public static final int common_google_play_services_invalid_account_text = 2131230768;
		public static final int common_google_play_services_invalid_account_title = 2131230769;
		public static final int common_google_play_services_needs_enabling_title = 2131230770;
		public static final int common_google_play_services_network_error_text = 2131230771;
		public static final int common_google_play_services_network_error_title = 2131230772;
		public static final int common_google_play_services_notification_needs_update_title = 2131230773;
		public static final int common_google_play_services_notification_ticker = 2131230774;
		public static final int common_google_play_services_sign_in_failed_text = 2131230775;
		public static final int common_google_play_services_sign_in_failed_title = 2131230776;
		public static final int common_google_play_services_unknown_issue = 2131230777;
		public static final int common_google_play_services_unsupported_text = 2131230778;
		public static final int common_google_play_services_unsupported_title = 2131230779;
		public static final int common_google_play_services_update_button = 2131230780;
		public static final int common_google_play_services_update_text = 2131230781;
		public static final int common_google_play_services_update_title = 2131230782;
		public static final int common_google_play_services_updating_text = 2131230783;
		public static final int common_google_play_services_updating_title = 2131230784;
		public static final int common_open_on_phone = 2131230785;
		public static final int common_signin_button_text = 2131231149;
		public static final int common_signin_button_text_long = 2131231150;
		public static final int create_calendar_message = 2131231151;
		public static final int create_calendar_title = 2131231152;
		public static final int decline = 2131231153;
		public static final int store_picture_message = 2131231181;
		public static final int store_picture_title = 2131231182;
	}
	
	public static final class style
	{
		public static final int Theme_IAPTheme = 2131427665;
	}
	
	public static final class styleable
	{
		public static final int[] AdsAttrs =
		{
			2130771999, 2130772000, 2130772001
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView =
		{
			2130772179, 2130772180, 2130772181
		};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}
}
