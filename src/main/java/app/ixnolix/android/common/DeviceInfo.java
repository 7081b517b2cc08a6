/*
 * Builds the JSON body for the device check. It holds only the hardware address, written as
 * upper-case hex pairs separated by colons.
 */
package app.ixnolix.android.common;

import java.net.NetworkInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's details as the device check sends them.
 */
public class DeviceInfo {

    /** mac (of eth0, else wlan0, else 02:00:00:00:00:00). */
    public static JSONObject getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("mac", mac());
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return info;
    }

    private static String mac() {
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                // A missing interface gives null from getByName, and getHardwareAddress can give
                // null too. Either way the exception is caught and the next name is tried.
                byte[] address = NetworkInterface.getByName(name).getHardwareAddress();
                StringBuilder mac = new StringBuilder();
                for (byte b : address)
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                return mac.toString();
            } catch (Exception e) {
                // no such interface: try the next
            }
        }
        return "02:00:00:00:00:00";
    }
}
