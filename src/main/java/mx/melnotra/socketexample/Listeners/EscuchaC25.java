package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaC25 {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    Tarjeta tarjeta;
    boolean wifi = true;

    public EscuchaC25(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService, Tarjeta _tarjeta){
        this.wiFiConnectionService = _wiFiConnectionService;
        this.bluetoothConnectionService = _bluetoothConnectionService;
        this.tarjeta = _tarjeta;

        if(this.wiFiConnectionService != null && this.bluetoothConnectionService == null){
            this.wifi = true;
        }else if( this.wiFiConnectionService == null && this.bluetoothConnectionService != null){
            this.wifi = false;
        }
    }

    //STX, COMANDO (3), CODIGO (2), ...
    public void parse(byte[] data){

        Log.d("EscuchaC25", "parse");

        if(wifi){
            wiFiConnectionService.writePort(Commands.ACK);
        }else{
            bluetoothConnectionService.writePort(Commands.ACK);
        }

        tarjeta.setComando(new String(data, 1, 3));
        tarjeta.setCodigoRespuesta(new String(data, 4, 2));
        Log.d("EscuchaC25", "parse->" + tarjeta.getComando() + " codigo de respuesta: " + tarjeta.getCodigoRespuesta());
    }
}
