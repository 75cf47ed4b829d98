package com.weldavio.scan;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int brand_primary = 0x7f050021;
        public static int window_background = 0x7f050068;
        public static int ic_launcher_background = 0x7f050041;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_logo = 0x7f070076;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_monochrome = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class plurals {
        private plurals() { }
        public static int document_count = 0x7f0d0000;
        public static int folder_count = 0x7f0d0001;
        public static int page_count = 0x7f0d0002;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0e001e;
        public static int tagline = 0x7f0e00bc;

        public static int recent = 0x7f0e00a0;
        public static int folders = 0x7f0e004f;
        public static int storage = 0x7f0e00b6;
        public static int settings = 0x7f0e00ae;
        public static int scan = 0x7f0e00a7;
        public static int search_hint = 0x7f0e00aa;
        public static int empty_title = 0x7f0e004c;
        public static int empty_body = 0x7f0e004b;

        public static int open = 0x7f0e009a;
        public static int share = 0x7f0e00af;
        public static int rename = 0x7f0e00a2;
        public static int move = 0x7f0e0091;
        public static int delete = 0x7f0e0045;
        public static int convert_to_pdf = 0x7f0e003f;
        public static int delete_document_q = 0x7f0e0047;
        public static int delete_document_body = 0x7f0e0046;
        public static int pdf = 0x7f0e009d;
        public static int page_of = 0x7f0e009c;

        public static int new_folder = 0x7f0e0095;
        public static int folder_name = 0x7f0e004e;
        public static int rename_folder = 0x7f0e00a4;
        public static int delete_folder_q = 0x7f0e0049;
        public static int delete_folder_body = 0x7f0e0048;
        public static int unsorted = 0x7f0e00d5;
        public static int move_to_folder = 0x7f0e0092;

        public static int storage_location = 0x7f0e00b7;
        public static int storage_private_note = 0x7f0e00b8;
        public static int appearance = 0x7f0e001f;
        public static int theme_system = 0x7f0e00c0;
        public static int theme_light = 0x7f0e00bf;
        public static int theme_dark = 0x7f0e00be;
        public static int language = 0x7f0e0056;
        public static int version = 0x7f0e00d6;
        public static int by_weldavio = 0x7f0e0021;

        public static int lang_en = 0x7f0e0054;
        public static int lang_ar = 0x7f0e0052;
        public static int lang_de = 0x7f0e0053;
        public static int lang_ku = 0x7f0e0055;

        public static int scan_document = 0x7f0e00a8;
        public static int save = 0x7f0e00a5;
        public static int cancel = 0x7f0e0029;
        public static int back = 0x7f0e0020;
        public static int more = 0x7f0e0090;
        public static int copy = 0x7f0e0041;
        public static int rename_document = 0x7f0e00a3;
        public static int title = 0x7f0e00c1;
        public static int saved_to = 0x7f0e00a6;
        public static int error_generic = 0x7f0e004d;
        public static int scan_failed = 0x7f0e00a9;
        public static int moved_to = 0x7f0e0093;
        public static int copied = 0x7f0e0040;
        public static int clear = 0x7f0e002a;
        public static int no_results = 0x7f0e0097;

        public static int summary_format = 0x7f0e00b9;
        public static int date = 0x7f0e0042;
        public static int type = 0x7f0e00c4;
        public static int sender = 0x7f0e00ad;
        public static int recognized_text = 0x7f0e00a1;
        public static int no_text = 0x7f0e0098;
        public static int analyzing = 0x7f0e001b;
        public static int analyzing_body = 0x7f0e001c;
        public static int open_pdf = 0x7f0e009b;
        public static int no_app_to_open = 0x7f0e0096;
        public static int smart_engine = 0x7f0e00b0;
        public static int smart_engine_body = 0x7f0e00b1;

        public static int type_invoice = 0x7f0e00cb;
        public static int type_receipt = 0x7f0e00d1;
        public static int type_contract = 0x7f0e00c9;
        public static int type_letter = 0x7f0e00cc;
        public static int type_notice = 0x7f0e00ce;
        public static int type_certificate = 0x7f0e00c7;
        public static int type_appointment = 0x7f0e00c6;
        public static int type_reminder = 0x7f0e00d2;
        public static int type_statement = 0x7f0e00d3;
        public static int type_offer = 0x7f0e00cf;
        public static int type_application = 0x7f0e00c5;
        public static int type_insurance = 0x7f0e00ca;
        public static int type_medical = 0x7f0e00cd;
        public static int type_confirmation = 0x7f0e00c8;
        public static int type_payslip = 0x7f0e00d0;
        public static int type_termination = 0x7f0e00d4;
    }

    public static final class style {
        private style() { }
        public static int Theme_WeldaVioScan = 0x7f0f00f9;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 0x7f110000;
        public static int locales_config = 0x7f110001;
    }
}
