// Stands in for the Nokia UI API (com.nokia.mid.ui), a device API that no package registry
// serves. Written from this game's calls: the backlight is a device, so the last request is
// only recorded.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Light number and level of the last setLights call, -1 before any call. */
    public static int lastLight = -1;
    public static int lastLevel = -1;
    /** Number of setLights calls so far. */
    public static int lightCalls;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lastLight = num;
        lastLevel = level;
        lightCalls++;
    }
}
