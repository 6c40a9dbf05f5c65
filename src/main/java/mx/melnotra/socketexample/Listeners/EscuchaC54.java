/*
 * Handles a pinpad response frame that carries tag data. It acknowledges the frame on the active
 * link and stores the command and response code on the shared Tarjeta. When the frame length is
 * positive, it copies that many bytes from offset 8, turns them into hex text and keeps the value
 * byte of tag 9F27 found in it. Wi-Fi is used unless only the Bluetooth service is given.
 */
package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Hexadecimal;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaC54 {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    Tarjeta tarjeta;
    boolean wifi = true;

    public EscuchaC54(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService, Tarjeta _tarjeta){
        this.wiFiConnectionService = _wiFiConnectionService;
        this.bluetoothConnectionService = _bluetoothConnectionService;
        this.tarjeta = _tarjeta;

        if(this.wiFiConnectionService != null && this.bluetoothConnectionService == null){
            this.wifi = true;
        }else if( this.wiFiConnectionService == null && this.bluetoothConnectionService != null){
            this.wifi = false;
        }
    }

    /**
     * Unlike the C53 listener, the ACK here is sent on either link regardless of the card's
     * previous response code.
     */
    public void parse(byte[] data){

        Log.d("EscuchaC54", "parse");

        Hexadecimal oHexa = new Hexadecimal();
        if(wifi){
            wiFiConnectionService.writePort(Commands.ACK);
        }else{
            bluetoothConnectionService.writePort(Commands.ACK);
        }

        int iPosicion = 0;

        char[] bComando = new char[3];

        bComando[0] = (char) data[++iPosicion];
        bComando[1] = (char) data[++iPosicion];
        bComando[2] = (char) data[++iPosicion];

        tarjeta.setComando(String.valueOf(bComando[0]) + String.valueOf(bComando[1]) + String.valueOf(bComando[2]));
        Log.d("EscuchaC54", "parse->Comando de respuesta: " + tarjeta.getComando());

        char[] bCodigo = new char[2];

        bCodigo[0] = (char) data[++iPosicion];
        bCodigo[1] = (char) data[++iPosicion];

        tarjeta.setCodigoRespuesta(String.valueOf(bCodigo[0]) + String.valueOf(bCodigo[1]));
        Log.d("EscuchaC54", "parse->Codigo de respuesta: " + tarjeta.getCodigoRespuesta());

        byte[] bLonTrama = new byte[2];
        bLonTrama[0] = data[++iPosicion];
        bLonTrama[1] = data[++iPosicion];

        char[] cTramaHexa = Hexadecimal.toHexChar(bLonTrama);

        int iLonTrama = oHexa.HexadecimalDecimal(cTramaHexa);

        Log.d("EscuchaC54", "parse->longitud de la cadena: " + iLonTrama);

        if (iLonTrama > 0) {
            byte[] bDatos = new byte[iLonTrama];
            int j = 0;
            // Offset 8 follows the header: one skipped byte, three command bytes, two code bytes
            // and two length bytes, so the frame must hold at least 8 plus the announced length
            // bytes.
            for (int i = 8; j < iLonTrama; i++) {
                bDatos[j] = data[i];
                j++;
            }
            String tagE2 = Hexadecimal.toHexString(bDatos);
            Log.d("EscuchaC54", "parse->tagE2: "+ tagE2);

            int inicio = tagE2.indexOf("9F27");
            Log.d("EscuchaC54", "parse->inicio: " + inicio);
            // The value is the two hex characters after the tag and its length, e.g. "9F270180"
            // yields "80"; a missing tag leaves the card's 9F27 value unchanged.
            if (inicio >= 0) {
                // skip the tag and its length to reach the value
                String tag9F27 = tagE2.substring(inicio + 6, inicio + 6 + 2);
                tarjeta.setTag9F27(tag9F27);

                Log.d("EscuchaC54", "parse->tag9F27: " + tarjeta.getTag9F27());
            }
        }
    }
}
