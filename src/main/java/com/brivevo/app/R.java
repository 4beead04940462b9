package com.brivevo.app;

public final class R {
    public static final class string {
        public static int default_web_client_id=2131623957,gcm_defaultSenderId=2131623962,google_api_key=2131623963,google_app_id=2131623964,google_storage_bucket=2131623965,project_id=2131623966;
        public static int widget_dua=2131623975,widget_daily=2131623971,widget_times=2131623981,widget_moon=2131623976;
        public static int widget_date=2131623972,widget_dayname=2131623973,widget_description=2131623974;
        public static int widget_adhkar=2131623968,widget_counter=2131623970,widget_prayer=2131623980,widget_occasions=2131623978,widget_calendar=2131623969,widget_page=2131623979,widget_name=2131623977;
    }
    public static final class array { public static int surah_names=2130903040;private array(){} }
    public static final class layout { public static int brivevo_widget=2131427331,brivevo_widget_responsive=2131427333,brivevo_widget_canvas=2131427332;public static int brivevo_widget_top_prayer=2131427335,brivevo_widget_top_general=2131427334; }
    public static final class drawable { public static int ic_prayer_notification=2131165211;public static int widget_light=2131165230,widget_preview_date=2131165232,widget_preview_daily=2131165231,widget_preview_prayer=2131165233;public static int widget_dark=2131165229;public static int widget_clear=2131165228;public static int launch_surface=2131165214;public static int launch_symbol=2131165215;public static int launch_empty=2131165213;public static int app_icon_art=2131165185,app_icon_adaptive_art=2131165184;public static int ic_brivevo_foreground=2131165207,icon=2131165212; }
    public static final class font { public static int widget_countdown_latin=2131230720; }
    public static final class id { public static int widget_root=2131296354,widget_art=2131296349,widget_footer=2131296351,widget_panel=2131296352,widget_countdown=2131296350,widget_prayer_row=2131296353; }
    public static final class mipmap{public static int ic_launcher=2131492864;}
    public static final class color{public static int brivevo_icon_background=2131034129,brivevo_icon_symbol=2131034130;}
    public static final class style{public static int BrivevoLaunchTheme=2131689474,BrivevoBaseTheme=2131689472,BrivevoDarkSurfaceTheme=2131689473,WidgetCountdown=2131689484;}
    public static final class raw{public static int adhan_afasy=2131558400,adhan_mustafa=2131558402,adhan_mansour=2131558401,adhan_nafees=2131558403;}
    public static final class xml{public static int widget_dua=2131820552,widget_daily=2131820549,widget_times=2131820557,widget_moon=2131820553;public static int widget_date=2131820550,widget_dayname=2131820551,widget_adhkar=2131820546;public static int widget_counter=2131820548,widget_prayer=2131820556,widget_occasions=2131820554,widget_calendar=2131820547,widget_page=2131820555;public static int app_update_paths=2131820544;}private R(){}
}
