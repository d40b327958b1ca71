/*
 * Integer identifier constants in two nested holder classes, one for layouts and one for views, so
 * callers can refer to them by name. All are compile-time constants, so javac inlines their values
 * into calling classes, and a change here only reaches a caller after that caller is recompiled.
 */
package com.renlenex.analytics;

public final class ResourceIds {

    /**
     * Layout identifiers; activity_analytics_settings here has a different value from the ViewIds
     * constant of the same name, so the enclosing class must be written out to tell them apart.
     */
    public static final class LayoutIds{
        public static final int experiment_item=2130968619;
        public static final int activity_analytics_settings = 2130968603;
        public static final int activity_experiments = 2130968607;
        public static final int activity_select_variant = 2130968611;
    }

    /**
     * View identifiers as plain ints; nothing here checks that values are unique or what they
     * refer to.
     */
    public static final class ViewIds {
        public static final int none = 2131558415;
        public static final int adjust_width = 2131558439;
        public static final int adjust_height = 2131558438;
        public static final int auto = 2131558448;
        public static final int dark = 2131558449;
        public static final int icon_only = 2131558445;
        public static final int light = 2131558450;
        public static final int standard = 2131558446;
        public static final int wide = 2131558447;
        public static final int activity_analytics_settings = 2131558516;


        public static final int analytics_enabled_checkbox = 2131558517;
        public static final int debug_mode_checkbox = 2131558518;
        public static final int network_monitoring_enabled_checkbox = 2131558519;
        public static final int request_debug_mode_checkbox = 2131558520;
        public static final int direct_send_mode_checkbox = 2131558521;
        public static final int experiments_button = 2131558522;
        public static final int events_flush_button = 2131558523;
        public static final int network_monitoing_flush_button = 2131558524;
        public static final int reset = 2131558525;
        public static final int lib_version = 2131558526;
        public static final int country_code = 2131558527;
        public static final int device_id = 2131558528;
        public static final int advertising_id = 2131558529;
        public static final int experiments_count = 2131558530;
        public static final int segments = 2131558531;

        public static final int experiment_name = 2131558584;
        public static final int experiment_id = 2131558585;
        public static final int experiment_variant = 2131558586;
        public static final int experiment = 2131558583;

        public static final int experiments_list = 2131558547;
        public static final int progressBar = 2131558546;
        public static final int variants_list = 2131558567;
    }
}
