/*
 * Collects shared constants: a preference file name and its key strings, the advertisement type
 * codes, screen-appearance action codes, status codes, and a delay value.
 */
package com.obsavik.sami.wifi_bt_display.model;

public class DisplayConstants {
    public static final String UUID = "28286a80-137b-11e4-bbe8-0002a5d5c51b";
    public static final String Pref_name = "my_pref";
    public static final String Pref_Option_Key = "display_option";
    public static final String Pref_BtDevice_Address_Key = "bt_device_address";
    public static final String Pref_Bg_Image_Key = "bg_image";
    public static final String Pref_Bg_Image_Enabled_Key = "bg_image_enabled";

    public static final String Pref_Ad_Key = "ad_path";
    public static final String Pref_Ad_Type_Key = "ad_type";
    public static final String Pref_Ad_Enabled_Key = "ad_enabled";

    public static final int AD_TYPE_IMAGE = 1;
    public static final int AD_TYPE_VIDEO = 2;

    /**
     * The three FirstScreenAppearAction codes, 100 to 102, are distinct from each other, from the
     * status codes 0 to 3 and from BT_Option 10.
     */
    public static final int FirstScreenAppearAction_Payed = 100;

    public static final int FirstScreenAppearAction_RemovedAllProduct = 101;

    public static final int FirstScreenAppearAction_Disconnected = 102;
    //BT options
    public static final int BT_Option=10;

    /**
     * Connected, Disconnected, Select_BtDevice and BtNotEnable are the consecutive codes 0 to 3.
     */
    public static final int Connected = 0;//Connected status
    public static final int Disconnected=1;//Disconnected status
    public static final int Select_BtDevice = 2;
    public static final int BtNotEnable=3;

    public static final int DelayTime = 3000;//Delay time

}
