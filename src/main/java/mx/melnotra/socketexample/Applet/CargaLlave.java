/*
 * Sends a key to the Pinpad with the Z11 command over one of the two links. It then waits for a
 * one-byte ACK, reads the response frame with readPortZ11 and hands it to EscuchaZ11 to interpret.
 * A failure at any step ends the call early with a single false entry and a message. Otherwise the
 * outcome is the first entry of the parser's map.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Listeners.EscuchaZ11;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class CargaLlave {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    /**
     * Starts as WiFi, and the constructor switches to Bluetooth only when the WiFi service is null
     * and the Bluetooth one is not, so passing both services or neither keeps WiFi.
     */
    boolean wifi = true;

    public CargaLlave(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService) {
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;

        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
            this.wifi = true;
        } else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
            this.wifi = false;
        }
    }

    /**
     * Order matters: the command is written first, then exactly one byte is read and compared with
     * the ACK, and only then is the response frame read, so the frame read starts after that byte.
     */
    public  Map<Boolean, String> run(String llave) {

        Map<Boolean, String> result = new HashMap<Boolean, String>();

        //COMANDO Z11 -> Envia la llave a la Pinpad
        Log.d("Carga Llave", "Comando Z11");
        if (wifi) {
            wiFiConnectionService.writePort(Commands.getComandoZ11(llave));
        } else {
            bluetoothConnectionService.writePort(Commands.getComandoZ11(llave));
        }

        try {
            if (wifi) {
                //LECTURA ACK!!!!!!
                if (wiFiConnectionService.readPortSimple() != Commands.ACK[0]) {
                    result.put(false, "Comando Z11 no recibido por Pinpad");
                    return result;
                }
            } else {
                if (bluetoothConnectionService.readPortSimple() != Commands.ACK[0]) {
                    result.put(false, "Comando Z11 no recibido por Pinpad");
                    return result;
                }
            }
        } catch (IOException e) {
            Log.d("CargaLlave ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        byte[] data = null;
        try {
            if (wifi) {//Leemos el puerto de lectura
                data = wiFiConnectionService.readPortZ11();
            } else {
                data = bluetoothConnectionService.readPortZ11();
            }
        } catch (IOException e) {
            Log.d("Carga Llave ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        // readPortZ11 can return null without throwing, and that case gets its own message,
        // separate from the IOException one.
        if (data == null) {
            result.put(false, "Error, App no recibio datos de la Pinpad");
            return result;
        }

        //CREAMOS COMPONENTE PARA LA INTERPRETACIÓN DE LA TRAMA
        EscuchaZ11 escuchaZ11 = new EscuchaZ11(wiFiConnectionService, bluetoothConnectionService);
        // The parser builds its own map, and only its first entry is copied into result, so the
        // caller gets a single key/value pair.
        Map<Boolean, String> resultZ11 = escuchaZ11.parse(data);//LEMOS LA TRAMA

        //Sacamos el codigo y lo enviamos por el primer parametro del Map
        Map.Entry<Boolean, String> e = resultZ11.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        result.put(resultKey, resultValue);
        return result;
    }

}
