/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no vibrator
 * on a desktop, so startVibra only reports the request on the standard output.
 */
package com.nokia.mid.ui;

/**
 * Prints vibra requests instead of vibrating, unlike Nokia's.
 */
public final class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int intensity, long duration) {
        if (intensity < 0 || intensity > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        System.out.println("vibra " + intensity + " " + duration);
    }
}
