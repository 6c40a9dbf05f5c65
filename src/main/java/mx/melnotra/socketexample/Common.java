/*
 * Holds shared state as static fields: the WiFi and Bluetooth services, which are null until
 * assigned, the ip and port strings, and a single Tarjeta that is created when the class loads and
 * shared by all users.
 */
package mx.melnotra.socketexample;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class Common {
    public static WiFiConnectionService wiFiConnectionService = null;
    public static BluetoothConnectionService bluetoothConnectionService = null;
    public static String ip;
    public static String port;
    public static Tarjeta tarjeta = new Tarjeta();

}
