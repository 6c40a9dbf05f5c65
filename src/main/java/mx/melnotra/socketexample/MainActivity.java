package mx.melnotra.socketexample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mx.melnotra.socketexample.Async.AsyncClosePort;
import mx.melnotra.socketexample.Async.AsyncFinishTransaction;
import mx.melnotra.socketexample.Async.AsyncLoadKey;
import mx.melnotra.socketexample.Async.AsyncOpenPort;
import mx.melnotra.socketexample.Async.AsyncPorts;
import mx.melnotra.socketexample.Async.AsyncPrint;
import mx.melnotra.socketexample.Async.AsyncPrintScreen;
import mx.melnotra.socketexample.Async.AsyncRandomKey;
import mx.melnotra.socketexample.Async.AsyncRead;
import mx.melnotra.socketexample.Async.AsyncReverse22;
import mx.melnotra.socketexample.Async.FinishLoadKey;
import mx.melnotra.socketexample.Async.FinishPrint;
import mx.melnotra.socketexample.Async.FinishPrintScreen;
import mx.melnotra.socketexample.Async.FinishRandomKey;
import mx.melnotra.socketexample.Async.FinishRead;
import mx.melnotra.socketexample.Async.FinishReverse22;
import mx.melnotra.socketexample.Async.FinishTransaction;
import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Vo.Tarjeta;

public class MainActivity extends Activity implements AsyncPorts, FinishRead, FinishTransaction, FinishLoadKey,
        FinishRandomKey, FinishPrint, FinishPrintScreen, FinishReverse22 {

    EditText ip, puerto, direccionBluetooth, monto, tipoTransaccion, moneda, autorizacion, codigoRespuesta, criptograma, script, tokenET, texto;
    TextView resultado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ip = findViewById(R.id.ip);
        puerto = findViewById(R.id.puerto);
        direccionBluetooth = findViewById(R.id.direccionBluetooth);
        monto = findViewById(R.id.monto);
        tipoTransaccion = findViewById(R.id.tipoTransaccion);
        moneda = findViewById(R.id.moneda);
        autorizacion = findViewById(R.id.autorizacion);
        codigoRespuesta = findViewById(R.id.codigoRespuesta);
        criptograma = findViewById(R.id.criptograma);
        script = findViewById(R.id.script);
        tokenET = findViewById(R.id.tokenET);
        texto = findViewById(R.id.texto);
        resultado = findViewById(R.id.resultado);
    }

    private static String valor(EditText campo) {
        return campo.getText().toString();
    }

    public void conectar(View view) {
        new AsyncOpenPort(this, valor(ip), valor(puerto)).execute();
    }

    public void desconectar(View view) {
        new AsyncClosePort(this).execute();
    }

    //LOS APPLETS USAN BLUETOOTH SOLO CUANDO NO HAY WIFI: AL ABRIR BLUETOOTH SE CIERRA WIFI
    public void bluetooth(View view) {
        final String direccion = valor(direccionBluetooth);
        new Thread(() -> {
            boolean abierto = false;
            try {
                BluetoothConnectionService bluetoothConnectionService = new BluetoothConnectionService(direccion);
                abierto = bluetoothConnectionService.openPort();
                if (Common.wiFiConnectionService != null)
                    Common.wiFiConnectionService.closePort();
                Common.wiFiConnectionService = null;
                Common.bluetoothConnectionService = bluetoothConnectionService;
            } catch (Exception e) {
                Log.d("MainActivity", "bluetooth->Exception:" + e.getMessage());
            }
            final boolean result = abierto;
            runOnUiThread(() -> finishOpenPort(result));
        }).start();
    }

    public void leer(View view) {
        try {
            new AsyncRead(this, valor(monto), Integer.parseInt(valor(tipoTransaccion)), Integer.parseInt(valor(moneda))).execute();
        } catch (NumberFormatException e) {
            muestra(false, "El tipo de transaccion y la moneda deben ser numeros");
        }
    }

    //INGRESO 1: LA TARJETA SE LEYO POR CHIP (REGRESO EL TAG E1); BANDERA DE BINES 1: HAY TOKEN ET
    public void terminar(View view) {
        String token = valor(tokenET);
        new AsyncFinishTransaction(this, valor(autorizacion), valor(script), valor(criptograma), valor(codigoRespuesta),
                Common.tarjeta.getTagE1().isEmpty() ? "0" : "1", null, token.isEmpty() ? "0" : "1", token, null, null).execute();
    }

    public void imprimir(View view) {
        new AsyncPrint(this, valor(texto)).execute();
    }

    public void mostrar(View view) {
        new AsyncPrintScreen(this, valor(texto)).execute();
    }

    public void cargarLlave(View view) {
        new AsyncLoadKey(this, valor(texto)).execute();
    }

    public void llaveAleatoria(View view) {
        new AsyncRandomKey(this).execute();
    }

    public void reverso22(View view) {
        new AsyncReverse22(this, valor(texto)).execute();
    }

    private void muestra(boolean result, String value) {
        resultado.setText(result + ": " + value);
    }

    @Override
    public void finishOpenPort(boolean result) {
        resultado.setText(String.valueOf(result));
    }

    @Override
    public void finishClosePort(boolean result) {
        resultado.setText(String.valueOf(result));
    }

    @Override
    public void finishRead(boolean result, String value) {
        Tarjeta tarjeta = Common.tarjeta;
        muestra(result, value + "\n" + tarjeta.getCodigoRespuesta() + " " + tarjeta.getMensaje()
                + "\n" + tarjeta.getName() + " " + tarjeta.getMdoLectura());
    }

    @Override
    public void finishTransaction(boolean result, String value) {
        muestra(result, value);
    }

    @Override
    public void finishLoadKey(boolean result, String value) {
        muestra(result, value);
    }

    @Override
    public void finishRandomKey(boolean result, String value) {
        muestra(result, value);
    }

    @Override
    public void finishPrint(boolean result, String value) {
        muestra(result, value);
    }

    @Override
    public void finishPrintScreen(boolean result, String value) {
        muestra(result, value);
    }

    @Override
    public void finishReverse22(boolean result, String value) {
        muestra(result, value);
    }
}
