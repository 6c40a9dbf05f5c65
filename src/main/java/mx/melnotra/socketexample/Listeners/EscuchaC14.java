package mx.melnotra.socketexample.Listeners;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.CodigosRespuesta;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

//RESPUESTA A LA CARGA DE BINES: EL MENSAJE ES LA DESCRIPCION DEL CODIGO
public class EscuchaC14 extends EscuchaC25 {

    public EscuchaC14(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService, Tarjeta _tarjeta){
        super(_wiFiConnectionService, _bluetoothConnectionService, _tarjeta);
    }

    @Override
    public void parse(byte[] data){
        super.parse(data);
        tarjeta.setMensaje(new CodigosRespuesta().getDescripcionCodigo(tarjeta.getCodigoRespuesta()));
    }
}
