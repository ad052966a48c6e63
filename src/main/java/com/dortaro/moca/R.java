package com.dortaro.moca;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle = 0x7f0100d9;
        public static final int metaButtonBarStyle = 0x7f0100d8;
    }
    public static final class color {
        public static final int black_overlay = 0x7f0d000b;
    }
    public static final class drawable {
        public static final int ic_moca_app = 0x7f020096;
        public static final int ic_moca_logo = 0x7f020097;
    }
    public static final class id {
        public static final int fullscreen_content_controls = 0x7f0f0145;
        public static final int progressbar = 0x7f0f0140;
        public static final int web_engine = 0x7f0f0146;
    }
    public static final class layout {
        public static final int moca_activity_web_page = 0x7f040057;
    }
    public static final class string {
        public static final int app_name = 0x7f08004f;
        public static final int dummy_button = 0x7f080058;
        public static final int dummy_content = 0x7f080059;
        public static final int title_activity_web_page = 0x7f08009e;
    }
    public static final class style {
        public static final int ButtonBar = 0x7f0a00dd;
        public static final int ButtonBarButton = 0x7f0a00de;
        public static final int FullscreenActionBarStyle = 0x7f0a001f;
        public static final int FullscreenTheme = 0x7f0a0020;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f0100d8, 0x7f0100d9
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    }
}
