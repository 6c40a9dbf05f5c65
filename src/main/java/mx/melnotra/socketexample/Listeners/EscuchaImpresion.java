/*
 * Runs a print exchange with the pinpad over whichever link is active: it sends CLOSECP1, requires
 * a one-byte ACK back, reads the print data and acknowledges it. The outcome comes back as a map
 * with a single entry whose key is true on success, or false with an error message.
 */
package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Constants;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaImpresion implements Constants {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    boolean wifi = true;

    public EscuchaImpresion(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService){
        this.wiFiConnectionService = _wiFiConnectionService;
        this.bluetoothConnectionService = _bluetoothConnectionService;

        if(this.wiFiConnectionService != null && this.bluetoothConnectionService == null){
            this.wifi = true;
        }else if( this.wiFiConnectionService == null && this.bluetoothConnectionService != null){
            this.wifi = false;
        }
    }

    /**
     * Each path puts exactly one entry and returns, so the map never holds both keys; a false
     * entry means the sequence stopped at that step and no closing ACK was sent.
     */
    public Map<Boolean, String> parse(byte[] data){

        Log.d("EscuchaImpresion", "parse");

        Map<Boolean,String> result = new HashMap<Boolean, String>();

        if(wifi){
            wiFiConnectionService.writePort(Constants.CLOSECP1);
        }else{
            bluetoothConnectionService.writePort(Constants.CLOSECP1);
        }

        try {
            if(wifi){
                // Any first reply byte other than ACK[0] is treated as the command not being
                // accepted, and the print data is then not read.
                if (this.wiFiConnectionService.readPortSimple() != ACK[0]) {
                    result.put(false, "Comando CP1 no recibido por Pinpad");
                    return result;
                }
            }else{
                if(this.bluetoothConnectionService.readPortSimple() != ACK[0]){
                    result.put(false, "Comando CP1 no recibido por Pinpad");
                    return result;
                }
            }
        } catch (IOException e) {
            Log.d("Imprime ", "openPort->IOException:"+e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        byte[] dataImpresion = null;

        try{
            if(wifi){
                dataImpresion = wiFiConnectionService.readPortImpresion();
            }else{
                dataImpresion = bluetoothConnectionService.readPortImpresion();
            }
        }catch (IOException e) {
            Log.d("Imprime ", "openPort->IOException:"+e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        // The closing ACK is sent only after the print data was read without an IOException.
        if(wifi) {
            wiFiConnectionService.writePort(Commands.ACK);
        }else{
            bluetoothConnectionService.writePort(Commands.ACK);
        }
        result.put(true, "Ejecucion Correcta");
        return result;
    }
}
