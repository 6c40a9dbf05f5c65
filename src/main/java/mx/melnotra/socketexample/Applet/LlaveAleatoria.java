/*
 * Asks the Pinpad for a random key with the Z10 command: it writes the command, expects one ACK
 * byte, reads the response frame with readPort and passes it to EscuchaZ10. A missing ACK or an
 * IOException returns a single false entry with a message. Otherwise the first entry of the
 * parser's map is returned, and the link is chosen once in the constructor.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Listeners.EscuchaZ10;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class LlaveAleatoria {
    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    /**
     * Starts as WiFi, and the constructor switches to Bluetooth only when WiFi is null and
     * Bluetooth is not.
     */
    boolean wifi = true;

    public LlaveAleatoria(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService) {
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;
        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
            this.wifi = true;
        } else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
            this.wifi = false;
        }
    }

    /**
     * Takes no input and returns a map with one entry, keyed by success.
     */
    public  Map<Boolean, String> run() {

        Map<Boolean, String> result = new HashMap<Boolean, String>();


        //COMANDO Z10 -> Solicita la llave aleatoria a la Pinpad
        Log.d("LlaveAleatoria", "Comando Z10");
        if (wifi) {
            wiFiConnectionService.writePort(Commands.getComandoZ10());
        } else {
            bluetoothConnectionService.writePort(Commands.getComandoZ10());
        }

        try {
            if (wifi) {
                //LECTURA ACK!!!!!!
                if (wiFiConnectionService.readPortSimple() != Commands.ACK[0]) {
                    // Anything other than the ACK byte means the command was not accepted, and the
                    // response is not read.
                    result.put(false, "Comando Z10 no recibido por Pinpad");
                    return result;
                }
            } else {
                if (bluetoothConnectionService.readPortSimple() != Commands.ACK[0]) {
                    result.put(false, "Comando Z10 no recibido por Pinpad");
                    return result;
                }
            }
        } catch (IOException e) {
            Log.d("LlaveAleatoria ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        //LECTURA DE LA RESPUESTA
        byte[] data = null;
        // This uses the general readPort, where the key-loading and print classes use their own
        // read methods.
        try {
            if (wifi) {//Leemos el puerto de lectura
                data = wiFiConnectionService.readPort();
            } else {
                data = bluetoothConnectionService.readPort();
            }
        } catch (IOException e) {
            Log.d("LlaveAleatoria ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        //CREAMOS COMPONENTE PARA LA INTERPRETACIÓN DE LA TRAMA
        EscuchaZ10 escuchaZ10 = new EscuchaZ10(wiFiConnectionService, bluetoothConnectionService);
        // The frame is passed to the parser as read.
        Map<Boolean, String> resultZ10 = escuchaZ10.parse(data);//LEMOS LA TRAMA

        //Sacamos el codigo y lo enviamos por el primer parametro del Map
        Map.Entry<Boolean, String> e = resultZ10.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        result.put(resultKey, resultValue);

        return result;
    }
}
