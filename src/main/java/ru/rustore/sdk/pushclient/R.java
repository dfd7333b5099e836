package ru.rustore.sdk.pushclient;

public final class R {

    private R() {
    }

    public static final class color {
        @SuppressWarnings("unused")
        public static int push_client_alert_dialog_button = 2131034692;

        private color() {
        }
    }

    public static final class drawable {
        @SuppressWarnings("unused")
        public static int vkpns_default_notification_icon = 2131165464;

        private drawable() {
        }
    }

    public static final class string {
        @SuppressWarnings("unused")
        public static int push_client_common_cancel = 2131624141;
        @SuppressWarnings("unused")
        public static int push_client_common_close = 2131624142;
        @SuppressWarnings("unused")
        public static int push_client_common_not_now = 2131624143;
        @SuppressWarnings("unused")
        public static int push_client_common_ok = 2131624144;
        @SuppressWarnings("unused")
        public static int push_client_default_open_error = 2131624145;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_background_work_unavailable_button = 2131624148;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_background_work_unavailable_text = 2131624149;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_background_work_unavailable_title = 2131624150;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_not_installed_button = 2131624151;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_not_installed_text = 2131624152;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_not_installed_title = 2131624153;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_outdated_button = 2131624154;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_outdated_text = 2131624155;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_outdated_title = 2131624156;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_unknown_feature_text = 2131624157;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_unknown_feature_title = 2131624158;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_user_unauthorized_button = 2131624159;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_user_unauthorized_text = 2131624160;
        @SuppressWarnings("unused")
        public static int ru_store_push_client_user_unauthorized_title = 2131624161;
        @SuppressWarnings("unused")
        public static int vkpns_default_notification_channel_name = 2131624174;

        private string() {
        }
    }

    public static final class style {
        @SuppressWarnings("unused")
        public static int Theme_PushClient_Transparent = 2131690083;

        private style() {
        }
    }
}
