package com.drabeza.android.potsdam;

public final class R {

	public static final class string {
		public static final int app_name = 0x7f0801a2;
		public static final int potsdam_application_name = 0x7f0801c3;
		public static final int potsdam_company_id = 0x7f0801c4;
		public static final int potsdam_la = 0x7f0801c5;
		public static final int potsdam_port = 0x7f0801c6;
		public static final int potsdam_uri = 0x7f0801c9;

		public static final int video = 0x7f0801fc;
		public static final int audio = 0x7f0801a5;
		public static final int image = 0x7f0801b9;
		public static final int potsdam_scheme = 0x7f0801c7;
		public static final int potsdam_server_url = 0x7f0801c8;
		public static final int potsdam_application_id = 0x7f0801c2;
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f02019d;
	}
}
