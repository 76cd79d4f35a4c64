package org.elmetra.empireswarTV.ali;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int ic_launcher_h=0x7f020001;
        public static final int ic_launcher_l=0x7f020002;
        public static final int ic_launcher_m=0x7f020003;
        public static final int ic_launcher_x=0x7f020004;
        public static final int logo=0x7f020005;
        public static final int progress=0x7f020006;
    }
    public static final class id {
        public static final int app_config_hint=0x7f070003;
        public static final int backgroundView=0x7f070005;
        public static final int game_gl_surfaceview=0x7f070000;
        public static final int imageView1=0x7f070002;
        public static final int logo_layout=0x7f070001;
        public static final int menu_settings=0x7f070009;
        public static final int progressTextView=0x7f070006;
        public static final int progressView=0x7f070007;
        public static final int update_layout=0x7f070004;
        public static final int versionView=0x7f070008;
    }
    public static final class layout {
        public static final int activity_game=0x7f030000;
        public static final int activity_logo=0x7f030001;
        public static final int activity_update=0x7f030002;
    }
    public static final class menu {
        public static final int activity_game=0x7f060000;
    }
    public static final class string {
        public static final int app_config_hint=0x7f040006;
        public static final int app_name=0x7f040000;
        public static final int menu_settings=0x7f040001;
        public static final int txt_access_denied=0x7f04000d;
        public static final int txt_cancle=0x7f040005;
        public static final int txt_check_update=0x7f04000e;
        public static final int txt_download_fail_title=0x7f04000a;
        public static final int txt_download_failed=0x7f040008;
        public static final int txt_exit_game=0x7f04000b;
        public static final int txt_exit_message=0x7f040003;
        public static final int txt_exit_title=0x7f040002;
        public static final int txt_ok=0x7f040004;
        public static final int txt_process=0x7f040007;
        public static final int txt_progress=0x7f04000c;
        public static final int txt_skip_download=0x7f040009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
