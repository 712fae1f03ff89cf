package com.lordavia.userdatacollection.core;

public final class R {
    public static final class string {
        public static final int app_name = 2131689521;
        public static final int udc_compliance_title = 2131689698;
        public static final int udc_desc_access_fine_location = 2131689699;
        public static final int udc_desc_access_network_state = 2131689700;
        public static final int udc_desc_internet = 2131689701;
        public static final int udc_desc_read_external_storage = 2131689702;
        public static final int udc_desc_read_phone_state = 2131689703;
        public static final int udc_desc_wake_lock = 2131689704;
        public static final int udc_desc_write_external_storage = 2131689705;
        public static final int udc_label_about_permission = 2131689706;
        public static final int udc_label_cancel = 2131689707;
        public static final int udc_label_confirm = 2131689708;
        public static final int udc_label_set_permission = 2131689709;
        public static final int udc_note_attention = 2131689710;
        public static final int udc_note_request_permission = 2131689711;
        public static final int udc_tip_request_permission = 2131689712;

        public string() {
        }
    }

    public static final class layout {
        public static final int udc_compliance_dlg = 2131427439;
        public static final int udc_rationale_dlg = 2131427440;

        public layout() {
        }
    }

    public static final class id {
        public static final int alertTitle = 2131296321;
        public static final int anchor1 = 2131296324;
        public static final int anchor2 = 2131296325;
        public static final int attention = 2131296329;
        public static final int btn_cancel = 2131296340;
        public static final int btn_confirm = 2131296341;
        public static final int buttonPanel = 2131296354;
        public static final int contentPanel = 2131296366;
        public static final int message1 = 2131296512;
        public static final int message2 = 2131296513;
        public static final int message3 = 2131296514;
        public static final int msg_body = 2131296519;
        public static final int msg_header = 2131296520;
        public static final int permission_tip = 2131296550;
        public static final int scrollView = 2131296596;
        public static final int titleDivider = 2131296654;
        public static final int topPanel = 2131296660;

        public id() {
        }
    }

    public static final class drawable {
        public static final int udc_btn_bg = 2131231031;
        public static final int udc_btn_bg_hl = 2131231032;
        public static final int udc_round_rect = 2131231033;
        public static final int udc_round_rect_hl = 2131231034;
        public static final int udc_round_rect_hl_p = 2131231035;
        public static final int udc_round_rect_p = 2131231036;

        public drawable() {
        }
    }

    public static final class color {
        public static final int udc_link_color = 2131099782;
        public static final int udc_negative_button_color = 2131099783;
        public static final int udc_positive_button_color = 2131099784;

        public color() {
        }
    }
}
