package com.quavilor.unplugged.platform.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class string {
        public static final int action_settings=0x7f050010;
        public static final int add_to_home_screen=0x7f05000a;
        public static final int advanced=0x7f05002b;
        public static final int after_15_minutes=0x7f05001e;
        public static final int after_1_minute=0x7f05001c;
        public static final int after_5_minutes=0x7f05001d;
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050041;
        public static final int change_pin=0x7f050029;
        public static final int clear=0x7f050044;
        public static final int clearing_log=0x7f050046;
        public static final int close=0x7f050002;
        public static final int com_quavilor_unplugged_demoServer=0x7f05000c;
        public static final int com_quavilor_unplugged_demoUser=0x7f05000b;
        public static final int com_quavilor_unplugged_port=0x7f05000d;
        public static final int configuration=0x7f05001f;
        public static final int copyright_XX_all_rights_reserved=0x7f05003e;
        public static final int databases=0x7f05002f;
        public static final int debug=0x7f05001a;
        public static final int delete=0x7f050035;
        public static final int delete_server_XX=0x7f05003c;
        public static final int development_server=0x7f05002e;
        public static final int device_ip_not_detected=0x7f05003d;
        public static final int disable_pin=0x7f050028;
        public static final int downloading=0x7f050047;
        public static final int enable_pin=0x7f050027;
        public static final int enter_new_pin=0x7f050039;
        public static final int enter_pin=0x7f050033;
        public static final int error=0x7f050042;
        public static final int error_XXErr_opening_XXUrl=0x7f050004;
        public static final int error_deleting_XXpath_XXerr=0x7f050045;
        public static final int error_reading_XXUrl_unrecognized_encoding_XXEnc=0x7f050005;
        public static final int errors=0x7f050017;
        public static final int every_day=0x7f050015;
        public static final int every_week=0x7f050016;
        public static final int exit=0x7f050034;
        public static final int hello_world=0x7f050011;
        public static final int icon=0x7f050037;
        public static final int immediately=0x7f05001b;
        public static final int information=0x7f050019;
        public static final int log=0x7f05002d;
        public static final int log_level=0x7f05002c;
        public static final int logging_in=0x7f050007;
        public static final int never=0x7f050014;
        public static final int no=0x7f050012;
        public static final int no_data_received=0x7f050049;
        public static final int no_response_received_from_remote_server=0x7f050048;
        public static final int no_server_configured_like_to_connect_to_demo=0x7f050040;
        public static final int ok=0x7f050043;
        public static final int page_source=0x7f050009;
        public static final int password=0x7f050023;
        public static final int pin=0x7f050026;
        public static final int pin_did_not_match_try_again=0x7f050038;
        public static final int please_wait=0x7f050006;
        public static final int previous_servers=0x7f050020;
        public static final int re_enter_pin=0x7f05003a;
        public static final int require_pin=0x7f05002a;
        public static final int scheduled_sync=0x7f050025;
        public static final int scheduled_sync_in_progress=0x7f05004a;
        public static final int server=0x7f050021;
        public static final int sync=0x7f050036;
        public static final int sync_failed=0x7f050001;
        public static final int sync_failed_check_log_for_details=0x7f05004b;
        public static final int sync_now=0x7f050031;
        public static final int sync_now_msg=0x7f050032;
        public static final int syncing=0x7f050003;
        public static final int title_activity_pin_view=0x7f05000f;
        public static final int title_activity_workspace=0x7f05000e;
        public static final int unrecoverable_http_protocol_violation_XX=0x7f05003b;
        public static final int use_https=0x7f050024;
        public static final int username=0x7f050022;
        public static final int version=0x7f050030;
        public static final int version_not_compatible_with_older_databases=0x7f05003f;
        public static final int viewSource=0x7f050008;
        public static final int warnings=0x7f050018;
        public static final int yes=0x7f050013;
    }
    public static final class menu {
        public static final int log=0x7f090000;
        public static final int pin_view=0x7f090001;
        public static final int workspace=0x7f090002;
    }
    public static final class layout {
        public static final int activity_pin_view=0x7f030000;
        public static final int database_item=0x7f030001;
        public static final int log_entry=0x7f030002;
        public static final int log_item=0x7f030003;
        public static final int main=0x7f030004;
        public static final int view_page_source=0x7f030005;
        public static final int workspace=0x7f030006;
        public static final int workspace_item=0x7f030007;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0021;
        public static final int bm=0x7f0a0017;
        public static final int button0=0x7f0a0015;
        public static final int button1=0x7f0a0008;
        public static final int button2=0x7f0a0009;
        public static final int button3=0x7f0a000a;
        public static final int button4=0x7f0a000c;
        public static final int button5=0x7f0a000d;
        public static final int button6=0x7f0a000e;
        public static final int button7=0x7f0a0010;
        public static final int button8=0x7f0a0011;
        public static final int button9=0x7f0a0012;
        public static final int buttonDeleteBack=0x7f0a0016;
        public static final int buttonExit=0x7f0a0014;
        public static final int clear=0x7f0a0020;
        public static final int database=0x7f0a001c;
        public static final int gridView1=0x7f0a001f;
        public static final int message=0x7f0a001b;
        public static final int numericPad=0x7f0a0006;
        public static final int pinBox0=0x7f0a0001;
        public static final int pinBox1=0x7f0a0002;
        public static final int pinBox2=0x7f0a0003;
        public static final int pinBox3=0x7f0a0004;
        public static final int settings=0x7f0a0023;
        public static final int statusMessage=0x7f0a0005;
        public static final int sync=0x7f0a0022;
        public static final int tableRow1=0x7f0a0007;
        public static final int tableRow2=0x7f0a000b;
        public static final int tableRow3=0x7f0a000f;
        public static final int tableRow4=0x7f0a0013;
        public static final int text1=0x7f0a0018;
        public static final int text2=0x7f0a0019;
        public static final int textView=0x7f0a001a;
        public static final int time=0x7f0a001d;
        public static final int titleBox=0x7f0a0000;
        public static final int webview=0x7f0a001e;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int button_gradient_selector=0x7f020001;
        public static final int ic_action_discard=0x7f020002;
        public static final int ic_action_refresh=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon=0x7f020005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
        public static final int workspace_column_width=0x7f080002;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int LogLevelEntries=0x7f070004;
        public static final int LogLevelEntryValues=0x7f070005;
        public static final int NoYes=0x7f070000;
        public static final int NoYesValues=0x7f070001;
        public static final int PinEntries=0x7f070006;
        public static final int PinEntryValues=0x7f070007;
        public static final int ScheduledEntries=0x7f070002;
        public static final int ScheduledEntryValues=0x7f070003;
    }
}
