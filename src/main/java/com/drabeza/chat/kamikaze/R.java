package com.drabeza.chat.kamikaze;

/* aapt-generated */
public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837917;
    }
    public static final class string {
        public static final int app_name = 2131231138;
        public static final int potsdam_application_id = 2131231170;
        public static final int potsdam_application_name = 2131231171;
        public static final int potsdam_company_id = 2131231172;
        public static final int potsdam_port = 2131231174;
        public static final int potsdam_scheme = 2131231175;
        public static final int potsdam_server_url = 2131231176;
        public static final int potsdam_uri = 2131231177;
    }
}
