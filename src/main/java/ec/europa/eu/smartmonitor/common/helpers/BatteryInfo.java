/*
 * Immutable result of BatteryCollectorHelper.getBatteryInfo: the raw status extra (-1 when it is
 * missing), whether the plug type is USB, and the level as a percentage of the scale, which is 0
 * when the scale is not positive.
 */
package ec.europa.eu.smartmonitor.common.helpers;

/**
 * Battery state read from an ACTION_BATTERY_CHANGED intent.
 */
public class BatteryInfo {
    private final int status;
    private final boolean usbCharge;
    private final int batteryPercentage;

    public BatteryInfo(int status, boolean usbCharge, int batteryPercentage) {
        this.status = status;
        this.usbCharge = usbCharge;
        this.batteryPercentage = batteryPercentage;
    }

    public int getStatus() { return status; }

    public boolean getUsbCharge() { return usbCharge; }

    public int getBatteryPercentage() { return batteryPercentage; }
}
