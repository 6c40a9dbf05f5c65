/*
 * Shows a message on the Pinpad screen with the Z2 command and reports only whether the Pinpad
 * answered with an ACK byte. No response frame is read and no ACK is sent back, so the exchange is
 * one write and one single-byte read.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class MostrarPantalla {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    /**
     * Starts as WiFi, and the constructor switches to Bluetooth only when WiFi is null and
     * Bluetooth is not.
     */
    boolean wifi = true;

    public MostrarPantalla(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService) {
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;
        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
            this.wifi = true;
        } else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
            this.wifi = false;
        }
    }

    /**
     * mensaje goes into Z2 with the flag set to true. The map returned holds one entry: true on
     * ACK, and false on any other byte or on an IOException.
     */
    public Map<Boolean, String> run(String mensaje) {

        Map<Boolean, String> result = new HashMap<Boolean, String>();

        //COMANDO Z2 -> Muestra un mensaje en la pantalla de la Pinpad
        Log.d("MostrarPantalla", "Comando Z2");
        if (wifi) {
            wiFiConnectionService.writePort(Commands.getComandoZ2(mensaje, true));
        } else {
            bluetoothConnectionService.writePort(Commands.getComandoZ2(mensaje, true));
        }

        Log.d("MostrarPantalla", "lectura readportSimple");
        try {
            if (wifi) {
                //LECTURA ACK!!!!!!
                if (wiFiConnectionService.readPortSimple() == Commands.ACK[0])
                    result.put(true, "Ejecucion Exitosa");
                else
                    result.put(false, "Comando Z2 no recibido por Pinpad");
            } else {
                if (bluetoothConnectionService.readPortSimple() == Commands.ACK[0])
                    result.put(true, "Ejecucion Exitosa");
                else
                    result.put(false, "Comando Z2 no recibido por Pinpad");
            }
        } catch (IOException e) {
            Log.d("MostrarPantalla ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }
        Log.d("MostrarPantalla", "termina lectura readportSimple");
        return result;
    }

}
