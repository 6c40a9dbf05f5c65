/*
 * Picks the active connection from Common and reopens it when it is WiFi. It then runs
 * MostrarPantalla.run with a label naming that connection, waiting up to 400 seconds on a worker
 * thread. The outcome goes to a FinishReverse22 listener on the UI thread as a Boolean success
 * flag and a message. A timeout, interruption or exception becomes a false entry carrying a fixed
 * connection-error message.
 */
package mx.melnotra.socketexample.Async;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mx.melnotra.socketexample.Applet.MostrarPantalla;
import mx.melnotra.socketexample.Common;

public class AsyncReverse22 extends AsyncTask<Void, Void, Map<Boolean, String>> {
    public FinishReverse22 finishReverse22;
    public  String text;
    /**
     * Created with the Common services present at construction, before doInBackground closes and
     * reopens the WiFi port.
     */
    MostrarPantalla mostrarPantalla = new MostrarPantalla(Common.wiFiConnectionService,Common.bluetoothConnectionService);
    Map<Boolean, String> result;
    /**
     * Stays true unless only Bluetooth is set; when both or neither service is set, neither branch
     * runs and the constructor's text is kept.
     */
    boolean wifi = true;
    public AsyncReverse22(FinishReverse22 finishReverse22, String text){
        this.text = text;
        this.finishReverse22 = finishReverse22;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Map<Boolean, String> doInBackground(final Void... voids) {

        // With WiFi only, the shown text becomes the saved ip; with Bluetooth only, it becomes the
        // word Bluetooth.
        if(Common.wiFiConnectionService!=null && Common.bluetoothConnectionService == null) {
            wifi = true;
            text = Common.ip;
        }else if(Common.wiFiConnectionService==null && Common.bluetoothConnectionService !=null) {
            wifi = false;
            text = "Bluetooth";
        }

        if(wifi) {
            // The WiFi port is closed and opened again before the display command; an exception
            // from openPort is only printed, and the display step still runs.
            Common.wiFiConnectionService.closePort();
            try {
                Common.wiFiConnectionService.openPort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {

            FutureTask<Map<Boolean, String>> llamada = new FutureTask<Map<Boolean, String>>(new Callable<Map<Boolean, String>>() {
                @Override
                public Map<Boolean, String> call() throws Exception {
                    Log.d("Reverse22 ", "======================");
                    Log.d("Reverse22 ", "ejecuto comando de mostrar en pantalla");
                    return mostrarPantalla.run(text);
                }
            });

            new Thread(llamada).start();

            result = llamada.get(400, TimeUnit.SECONDS);

        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Log.d("Reverse22 ", "readPort->TimeoutException:" + e.getMessage());
            result = new HashMap<>();
            result.put(false,"Error de conexión, reinicia Pinpad");
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<Boolean, String> booleanStringMap) {
        super.onPostExecute(booleanStringMap);
        // Only the first map entry is reported, so run must return a non-empty map.
        Map.Entry<Boolean, String> e = booleanStringMap.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        finishReverse22.finishReverse22(resultKey,resultValue);
    }

}
