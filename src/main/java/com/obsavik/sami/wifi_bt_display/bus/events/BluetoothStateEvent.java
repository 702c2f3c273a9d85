/*
 * An event carrying an integer Bluetooth state code, posted through the event bus.
 */
package com.obsavik.sami.wifi_bt_display.bus.events;

public class BluetoothStateEvent {

   public final int state;

   public BluetoothStateEvent(int state) {
      this.state = state;
   }
}
