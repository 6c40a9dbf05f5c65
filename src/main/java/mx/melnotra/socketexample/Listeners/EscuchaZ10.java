/*
 * Handles a Z10 reply frame: it sends ACK on whichever link was supplied, cuts the payload out of
 * the frame, converts it to text and returns it with a leading "!" as the only entry of the map,
 * under the key true.
 */
package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Constants;
import mx.melnotra.socketexample.Util.Hexadecimal;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaZ10 implements Constants{

    /**
     * Starts as true, so when both services or neither are passed the constructor leaves WiFi
     * selected.
     */
    boolean wifi = true;
    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;

    public EscuchaZ10(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService){
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;

        if(this.wiFiConnectionService != null && this.bluetoothConnectionService == null){
            this.wifi = true;
        }else if(this.wiFiConnectionService == null && this.bluetoothConnectionService != null){
            this.wifi = false;
        }
    }

    public Map<Boolean,String> parse(byte[] data){
        Log.d("EscuchaZ10", "parse");
        Map<Boolean,String> result = new HashMap<>();

        // The ACK goes out before the frame is read, so it is sent even if the copy below throws.
        if(wifi){
            wiFiConnectionService.writePort(Commands.ACK);
        }else{
            bluetoothConnectionService.writePort(Commands.ACK);
        }

        // Copia los datos desde el byte 8, sin los 2 bytes finales
        byte[] cDatos = new byte[data.length-10];
        // A 30-byte frame gives 20 payload bytes, data[8] through data[27]; a frame shorter than
        // 10 bytes gives a negative array size, and the allocation throws.
        for (int i = 0, k = 8; i < cDatos.length; i++, k++)
            cDatos[i] = data[k];

        Hexadecimal oHexa = new Hexadecimal();
        char[] cHexa = Hexadecimal.toHexChar(cDatos);
        // The payload goes to hex characters, then through HexadecimalAscii, and the "!" is kept
        // as part of the returned token.
        String tokenEW = "!"+ oHexa.HexadecimalAscii(cHexa);
        Log.d("EscuchaZ10", "tokenEW: "+tokenEW);

        result.put(true, tokenEW);
        return result;
    }


}
