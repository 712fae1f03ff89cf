package com.lordavia.userdatacollection.cuebiq;

public final class R {
	public static final class attr {
		public static final int buttonSize = 0x7f04004e;
		public static final int colorScheme = 0x7f040066;
		public static final int circleCrop = 0x7f040055;
		public static final int imageAspectRatio = 0x7f0400ba;
		public static final int imageAspectRatioAdjust = 0x7f0400bb;
		public static final int scopeUris = 0x7f04010e;
	}
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f060033;
		public static final int common_google_signin_btn_text_dark_default = 0x7f060034;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f060035;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f060036;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f060037;
		public static final int common_google_signin_btn_text_light = 0x7f060038;
		public static final int common_google_signin_btn_text_light_default = 0x7f060039;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f06003a;
		public static final int common_google_signin_btn_text_light_focused = 0x7f06003b;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f06003c;
		public static final int common_google_signin_btn_tint = 0x7f06003d;
		public static final int udc_link_color = 0x7f060086;
		public static final int udc_negative_button_color = 0x7f060087;
		public static final int udc_positive_button_color = 0x7f060088;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f08007b;
		public static final int common_google_signin_btn_icon_dark = 0x7f08007c;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f08007d;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f08007e;
		public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08007f;
		public static final int common_google_signin_btn_icon_disabled = 0x7f080080;
		public static final int common_google_signin_btn_icon_light = 0x7f080081;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f080082;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f080083;
		public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080084;
		public static final int common_google_signin_btn_text_dark = 0x7f080085;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f080086;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f080087;
		public static final int common_google_signin_btn_text_dark_normal_background = 0x7f080088;
		public static final int common_google_signin_btn_text_disabled = 0x7f080089;
		public static final int common_google_signin_btn_text_light = 0x7f08008a;
		public static final int common_google_signin_btn_text_light_focused = 0x7f08008b;
		public static final int common_google_signin_btn_text_light_normal = 0x7f08008c;
		public static final int common_google_signin_btn_text_light_normal_background = 0x7f08008d;
		public static final int googleg_disabled_color_18 = 0x7f0800ab;
		public static final int googleg_standard_color_18 = 0x7f0800ac;
		public static final int udc_btn_bg = 0x7f080137;
		public static final int udc_btn_bg_hl = 0x7f080138;
		public static final int udc_round_rect = 0x7f080139;
		public static final int udc_round_rect_hl = 0x7f08013a;
		public static final int udc_round_rect_hl_p = 0x7f08013b;
		public static final int udc_round_rect_p = 0x7f08013c;
	}
	public static final class id {
		public static final int adjust_height = 0x7f09003e;
		public static final int adjust_width = 0x7f09003f;
		public static final int auto = 0x7f09004b;
		public static final int dark = 0x7f090081;
		public static final int light = 0x7f0900ce;
		public static final int none = 0x7f09010d;
		public static final int normal = 0x7f09010e;
		public static final int standard = 0x7f090170;
		public static final int wide = 0x7f0901bd;
		public static final int wrap_content = 0x7f0901bf;
		public static final int ad_container = 0x7f090030;
		public static final int alertTitle = 0x7f090041;
		public static final int anchor1 = 0x7f090044;
		public static final int anchor2 = 0x7f090045;
		public static final int attention = 0x7f090049;
		public static final int btn_cancel = 0x7f090054;
		public static final int btn_confirm = 0x7f090055;
		public static final int buttonPanel = 0x7f090062;
		public static final int center = 0x7f090065;
		public static final int contentPanel = 0x7f09006e;
		public static final int icon_only = 0x7f0900b5;
		public static final int message1 = 0x7f090100;
		public static final int message2 = 0x7f090101;
		public static final int message3 = 0x7f090102;
		public static final int msg_body = 0x7f090107;
		public static final int msg_header = 0x7f090108;
		public static final int permission_tip = 0x7f090126;
		public static final int radio = 0x7f090136;
		public static final int scrollView = 0x7f090154;
		public static final int text = 0x7f090181;
		public static final int text2 = 0x7f090182;
		public static final int titleDivider = 0x7f09018e;
		public static final int topPanel = 0x7f090194;
	}
	public static final class integer {
		public static final int google_play_services_version = 0x7f0a0008;
	}
	public static final class layout {
		public static final int udc_compliance_dlg = 0x7f0b006f;
		public static final int udc_rationale_dlg = 0x7f0b0070;
	}
	public static final class string {
		public static final int common_google_play_services_enable_button = 0x7f0f0046;
		public static final int common_google_play_services_enable_text = 0x7f0f0047;
		public static final int common_google_play_services_enable_title = 0x7f0f0048;
		public static final int common_google_play_services_install_button = 0x7f0f0049;
		public static final int common_google_play_services_install_text = 0x7f0f004a;
		public static final int common_google_play_services_install_title = 0x7f0f004b;
		public static final int common_google_play_services_notification_channel_name = 0x7f0f004c;
		public static final int common_google_play_services_notification_ticker = 0x7f0f004d;
		public static final int common_google_play_services_unknown_issue = 0x7f0f004e;
		public static final int common_google_play_services_unsupported_text = 0x7f0f004f;
		public static final int common_google_play_services_update_button = 0x7f0f0050;
		public static final int common_google_play_services_update_text = 0x7f0f0051;
		public static final int common_google_play_services_update_title = 0x7f0f0052;
		public static final int common_google_play_services_updating_text = 0x7f0f0053;
		public static final int common_google_play_services_wear_update_text = 0x7f0f0054;
		public static final int common_open_on_phone = 0x7f0f0055;
		public static final int common_signin_button_text = 0x7f0f0056;
		public static final int common_signin_button_text_long = 0x7f0f0057;
		public static final int app_name = 0x7f0f0031;
		public static final int cuebiq_label_more = 0x7f0f005e;
		public static final int cuebiq_more_info = 0x7f0f005f;
		public static final int cuebiq_note_compliance = 0x7f0f0060;
		public static final int cuebiq_note_rationale = 0x7f0f0061;
		public static final int udc_compliance_title = 0x7f0f00e2;
		public static final int udc_desc_access_fine_location = 0x7f0f00e3;
		public static final int udc_desc_access_network_state = 0x7f0f00e4;
		public static final int udc_desc_internet = 0x7f0f00e5;
		public static final int udc_desc_read_external_storage = 0x7f0f00e6;
		public static final int udc_desc_read_phone_state = 0x7f0f00e7;
		public static final int udc_desc_wake_lock = 0x7f0f00e8;
		public static final int udc_desc_write_external_storage = 0x7f0f00e9;
		public static final int udc_label_about_permission = 0x7f0f00ea;
		public static final int udc_label_cancel = 0x7f0f00eb;
		public static final int udc_label_confirm = 0x7f0f00ec;
		public static final int udc_label_set_permission = 0x7f0f00ed;
		public static final int udc_note_attention = 0x7f0f00ee;
		public static final int udc_note_request_permission = 0x7f0f00ef;
		public static final int udc_tip_request_permission = 0x7f0f00f0;
	}
	public static final class styleable {
		public static final int[] LoadingImageView = {
			0x7f040055, 0x7f0400ba, 0x7f0400bb
		};
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int[] SignInButton = {
			0x7f04004e, 0x7f040066, 0x7f04010e
		};
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	};
}
