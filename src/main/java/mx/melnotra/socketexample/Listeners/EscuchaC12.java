package mx.melnotra.socketexample.Listeners;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

//LA RESPUESTA DEL C12 TIENE LA MISMA FORMA QUE LA DEL C25
public class EscuchaC12 extends EscuchaC25 {

    public EscuchaC12(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService, Tarjeta _tarjeta){
        super(_wiFiConnectionService, _bluetoothConnectionService, _tarjeta);
    }
}
