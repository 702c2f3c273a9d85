package com.obsavik.sami.wifi_bt_display.model;

import android.app.Activity;

/**
 * Keeps app-wide state in a static field.
 */
public class DataShare {

    public static int newId;

    /**
     * Initialization function
     * @param cxt Activity
     */
    public void init(Activity cxt){
        // Resets the shared id each time init runs; the Activity is not used.
        newId=-1;
    }
}
