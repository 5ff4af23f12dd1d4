/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves.
 * It has only the member the client calls; there is no vibration motor under the emulator,
 * so a request to vibrate is accepted and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
