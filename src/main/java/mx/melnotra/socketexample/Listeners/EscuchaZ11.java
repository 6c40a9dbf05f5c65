/*
 * Handles the Z11 reply to a key load: it sends ACK, reads a two-character status code from bytes
 * 4 and 5, resets the link and returns a single-entry map whose key tells success and whose value
 * is a message. Over WiFi the reset closes and reopens the port, and a failed reopen is reported
 * in place of the device's code; over Bluetooth the reset is skipped.
 */
package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Constants;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaZ11 implements Constants {

    /**
     * Stays true when both services or neither are given, so WiFi is used in those cases.
     */
    boolean wifi = true;
    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;

    public EscuchaZ11(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService){
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;

        if(this.wiFiConnectionService != null && this.bluetoothConnectionService == null){
            this.wifi = true;
        }else if(this.wiFiConnectionService == null && this.bluetoothConnectionService != null){
            this.wifi = false;
        }
    }

    public Map<Boolean, String> parse(byte data[]) {
        Log.d("EscuchaZ11", "parse");
        Map<Boolean, String> result = new HashMap<>();

        if(wifi){
            wiFiConnectionService.writePort(Commands.ACK);
        }else{
            bluetoothConnectionService.writePort(Commands.ACK);
        }


        char bCodigo[] = new char[2];
        // Each byte is cast straight to char, so the code is read as ASCII; data needs at least 6
        // bytes or the read throws.
        bCodigo[0] = (char) data[4];
        bCodigo[1] = (char) data[5];

        String codigo = String.valueOf(bCodigo[0]) + String.valueOf(bCodigo[1]);
        Log.d("EscuchaZ11", "parse->Codigo de respuesta: " + codigo);

        // The reset runs before the code is checked, so a lost connection returns the connection
        // message even when the device answered "00".
        boolean status = flush_data();
        if(!status){
            result.put(false, "Error, conexion perdida");
            return result;
        }

        // Only "00" counts as success; every other code, including ones not in CodigosRespuesta,
        // gives the key-load failure message.
        if (codigo.equals("00")) {
            result.put(true, "Carga de llaves exitoso");
            return result;
        }else{
            result.put(false, "Error, fallo en carga de llaves");
            return result;
        }
    }


    /**
     * Returns whether the link can be used after the reset. An exception from openPort is printed
     * and leaves false, while Bluetooth returns true without touching its port.
     */
    public boolean flush_data(){
        boolean value = false;

        if(wifi){
            wiFiConnectionService.closePort();

            try {
                value = wiFiConnectionService.openPort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            value = true;
        }

        return value;

    }
}
