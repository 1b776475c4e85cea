/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulated phone has
 * no lights or vibra to drive, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
