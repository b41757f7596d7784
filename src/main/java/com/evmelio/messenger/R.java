package com.evmelio.messenger;

public final class R {
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class array {
        public static final int yb3modes=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int add_contact=0x7f020000;
        public static final int address_dwn=0x7f020001;
        public static final int address_up=0x7f020002;
        public static final int back_butt_dwn=0x7f020003;
        public static final int back_butt_up=0x7f020004;
        public static final int background_land=0x7f020005;
        public static final int background_port=0x7f020006;
        public static final int bluetooth_dwn=0x7f020007;
        public static final int bluetooth_off_panel=0x7f020008;
        public static final int bluetooth_on_panel=0x7f020009;
        public static final int bluetooth_recess=0x7f02000a;
        public static final int bluetooth_text_pnl=0x7f02000b;
        public static final int bluetooth_up=0x7f02000c;
        public static final int button=0x7f02000d;
        public static final int characters_used=0x7f02000e;
        public static final int check_dwn=0x7f02000f;
        public static final int check_up=0x7f020010;
        public static final int click_back=0x7f020011;
        public static final int click_connect=0x7f020012;
        public static final int click_help=0x7f020013;
        public static final int click_reply=0x7f020014;
        public static final int click_send=0x7f020015;
        public static final int comms_log=0x7f020016;
        public static final int comms_log_recess=0x7f020017;
        public static final int contact=0x7f020018;
        public static final int create_dwn=0x7f020019;
        public static final int create_up=0x7f02001a;
        public static final int credit_recess=0x7f02001b;
        public static final int credits=0x7f02001c;
        public static final int email_butt_sml_dwn=0x7f02001d;
        public static final int email_butt_sml_up=0x7f02001e;
        public static final int fbook_dwn=0x7f02001f;
        public static final int fbook_up=0x7f020020;
        public static final int folder_item_grad=0x7f020021;
        public static final int folder_item_grad_unread=0x7f020022;
        public static final int header_land_blank=0x7f020023;
        public static final int header_port_blank=0x7f020024;
        public static final int help=0x7f020025;
        public static final int help_dwn=0x7f020026;
        public static final int home_check=0x7f020027;
        public static final int home_compose=0x7f020028;
        public static final int home_inbox=0x7f020029;
        public static final int home_inbox_alert=0x7f02002a;
        public static final int home_outbox=0x7f02002b;
        public static final int home_sent=0x7f02002c;
        public static final int home_settings=0x7f02002d;
        public static final int home_top_recess=0x7f02002e;
        public static final int icon=0x7f02002f;
        public static final int inbox_dwn=0x7f020030;
        public static final int inbox_dwn_alert=0x7f020031;
        public static final int inbox_up=0x7f020032;
        public static final int inbox_up_alert=0x7f020033;
        public static final int mygroup_dwn=0x7f020034;
        public static final int mygroup_up=0x7f020035;
        public static final int no_credits=0x7f020036;
        public static final int outbox_back=0x7f020037;
        public static final int outbox_dwn=0x7f020038;
        public static final int outbox_dwn_alert=0x7f020039;
        public static final int outbox_up=0x7f02003a;
        public static final int outbox_up_alert=0x7f02003b;
        public static final int pairing_recess=0x7f02003c;
        public static final int reply_dwn=0x7f02003d;
        public static final int reply_up=0x7f02003e;
        public static final int search_dwn=0x7f02003f;
        public static final int search_up=0x7f020040;
        public static final int send_dwn=0x7f020041;
        public static final int send_up=0x7f020042;
        public static final int sent_dwn=0x7f020043;
        public static final int sent_up=0x7f020044;
        public static final int settings_dwn=0x7f020045;
        public static final int settings_up=0x7f020046;
        public static final int sms_dwn=0x7f020047;
        public static final int sms_up=0x7f020048;
        public static final int splash=0x7f020049;
        public static final int top_bar=0x7f02004a;
        public static final int twitter_dwn=0x7f02004b;
        public static final int twitter_up=0x7f02004c;
        public static final int x_logo=0x7f02004d;
        public static final int x_splash=0x7f02004e;
        public static final int yb=0x7f02004f;
        public static final int yblog_dwn=0x7f020050;
        public static final int yblog_up=0x7f020051;
    }
    public static final class id {
        public static final int BackButton=0x7f070000;
        public static final int Background=0x7f070014;
        public static final int BluetoothFrame=0x7f070020;
        public static final int BluetoothStatus=0x7f070021;
        public static final int ButtonCheck=0x7f07001a;
        public static final int ButtonCompose=0x7f07001e;
        public static final int ButtonInbox=0x7f07001b;
        public static final int ButtonOutbox=0x7f07001d;
        public static final int ButtonPairDevice=0x7f07002d;
        public static final int ButtonSent=0x7f07001c;
        public static final int ButtonSettings=0x7f07001f;
        public static final int ClickFacebook=0x7f070005;
        public static final int ClickMyGroup=0x7f070007;
        public static final int ClickTwitter=0x7f070006;
        public static final int ClickYBlog=0x7f070008;
        public static final int CreditFrame=0x7f070022;
        public static final int CreditStatus=0x7f070023;
        public static final int DateTime=0x7f070010;
        public static final int DeleteMessage=0x7f070012;
        public static final int FolderView=0x7f070013;
        public static final int From=0x7f070015;
        public static final int HelpButton=0x7f070026;
        public static final int Keyword=0x7f070029;
        public static final int Message=0x7f07000b;
        public static final int Mode=0x7f07002b;
        public static final int MyDate=0x7f07000f;
        public static final int MyDevice=0x7f070028;
        public static final int MyDirection=0x7f07000d;
        public static final int MyStatus=0x7f070027;
        public static final int Password=0x7f07002a;
        public static final int PromptLabel=0x7f070024;
        public static final int PromptValue=0x7f070025;
        public static final int RecipientContainer=0x7f070002;
        public static final int ReplyButton=0x7f07000c;
        public static final int SendButton=0x7f070001;
        public static final int Sender=0x7f07000e;
        public static final int Sent=0x7f070016;
        public static final int ShowContacts=0x7f070003;
        public static final int Text=0x7f070011;
        public static final int TextStatus=0x7f07000a;
        public static final int frameLayout1=0x7f070009;
        public static final int imageView1=0x7f070019;
        public static final int linearLayout1=0x7f070004;
        public static final int relativeLayout1=0x7f07002c;
        public static final int textView1=0x7f070017;
        public static final int textView2=0x7f070018;
    }
    public static final class layout {
        public static final int compose=0x7f030000;
        public static final int detail=0x7f030001;
        public static final int folder=0x7f030002;
        public static final int folder_item=0x7f030003;
        public static final int help=0x7f030004;
        public static final int home=0x7f030005;
        public static final int prompt=0x7f030006;
        public static final int settings=0x7f030007;
        public static final int splash=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
