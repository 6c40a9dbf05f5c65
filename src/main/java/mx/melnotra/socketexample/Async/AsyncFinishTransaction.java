/*
 * Runs the Termina step with the host response values on its own thread and waits up to 500
 * seconds from the AsyncTask background thread. It then hands the outcome to a FinishTransaction
 * listener on the UI thread. The outcome is a map whose Boolean key is success and whose String
 * value is a message. A timeout, interruption or exception in the worker becomes a false entry
 * with a fixed connection-error message.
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

import mx.melnotra.socketexample.Applet.Termina;
import mx.melnotra.socketexample.Common;

public class AsyncFinishTransaction extends AsyncTask<Void, Void, Map<Boolean, String>> {
    public FinishTransaction finishTransaction;
    public  String authCode;
    public  String script;
    public  String criptograma;
    public  String responseCode;
    public  String insert;
    public  String keyflag;
    public  String keyBine;
    public  String tokenET;
    public  String telecarga;
    public  String businessName;
    /**
     * Built when the task object is constructed, so it gets the WiFi, Bluetooth and card objects
     * Common holds at that moment; opening or swapping connections later does not reach this
     * instance.
     */
    Termina termina = new Termina(Common.wiFiConnectionService,Common.bluetoothConnectionService, Common.tarjeta);
    Map<Boolean, String> result;
    /**
     * Stores the ten transaction strings unchanged; doInBackground passes them to Termina.run in
     * this same order.
     */
    public AsyncFinishTransaction(FinishTransaction finishTransaction, String authCode,
                                  String script,
                                  String criptograma,
                                  String responseCode,
                                  String insert,
                                  String keyflag,
                                  String keyBine,
                                  String tokenET,
                                  String telecarga,
                                  String businessName){
        this.authCode = authCode;
        this.script =script;
        this.criptograma =criptograma;
        this.responseCode =responseCode;
        this.insert =insert;
        this.keyflag =keyflag;
        this.keyBine =keyBine;
        this.tokenET =tokenET;
        this.telecarga =telecarga;
        this.businessName =businessName;
        this.finishTransaction = finishTransaction;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Map<Boolean, String> doInBackground(final Void... voids) {

        try {
            FutureTask<Map<Boolean, String>> llamada = new FutureTask<Map<Boolean, String>>(new Callable<Map<Boolean, String>>() {
                @Override
                public Map<Boolean, String> call() throws Exception {
                    return termina.run(authCode, script, criptograma, responseCode, insert, keyflag, keyBine, tokenET, telecarga, businessName);
                }
            });
            new Thread(llamada).start();
            // get blocks this background thread, not the UI thread; after 500 seconds it throws
            // TimeoutException into the catch below.
            result = llamada.get(500, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Log.d("Termina ", "readPort->TimeoutException:" + e.getMessage());
            result = new HashMap<>();
            result.put(false,"Error de conexión, reinicia Pinpad");
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<Boolean, String> booleanStringMap) {
        super.onPostExecute(booleanStringMap);
        // Only the first entry the map's iterator yields is reported, so run must return a
        // non-empty map.
        Map.Entry<Boolean, String> e = booleanStringMap.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        finishTransaction.finishTransaction(resultKey, resultValue);
    }

}
