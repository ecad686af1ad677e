/*
 * Holds a device id and device name as mutable strings.
 */
package app.contacts.events;

public class DeviceInfo {
    public String deviceId;
    public String deviceName;
}
