package com.quavilor.unplugged.common.platform.android;

public final class R {
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int sync_failed=0x7f050001;
        public static final int close=0x7f050002;
        public static final int syncing=0x7f050003;
        public static final int error_XXErr_opening_XXUrl=0x7f050004;
        public static final int error_reading_XXUrl_unrecognized_encoding_XXEnc=0x7f050005;
        public static final int please_wait=0x7f050006;
        public static final int logging_in=0x7f050007;
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f020004;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
