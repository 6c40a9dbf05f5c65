/*
 * Runs Lee.run with an amount, transaction type and currency on its own thread, waits up to 180
 * seconds, and reports the outcome to a FinishRead listener on the UI thread. The map's Boolean
 * key is success and its value is the message. A timeout, interruption or exception in run becomes
 * a false entry with a fixed connection-error message.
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

import mx.melnotra.socketexample.Applet.Lee;
import mx.melnotra.socketexample.Common;

public class AsyncRead extends AsyncTask<Void, Void, Map<Boolean, String>> {
    public FinishRead finishRead;
    public  String amount;
    public  int transactionType;
    public  int currency;
    /**
     * Built with the Common WiFi, Bluetooth and card objects current at construction, so Common
     * must be set up before this task is created.
     */
    Lee lee = new Lee(Common.wiFiConnectionService,Common.bluetoothConnectionService, Common.tarjeta);
    Map<Boolean, String> result;
    /**
     * The amount stays a String and the type and currency stay ints; all three go to Lee.run as
     * given.
     */
    public AsyncRead(FinishRead finishRead, String amount, int transactionType, int currency){
        this.amount = amount;
        this.transactionType = transactionType;
        this.currency = currency;
        this.finishRead = finishRead;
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
                    return lee.run(amount, transactionType, currency);
                }
            });
            new Thread(llamada).start();
            result = llamada.get(180, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Log.d("Lee ", "readPort->TimeoutException:" + e.getMessage());
            result = new HashMap<>();
            result.put(false,"Error de conexión, reinicia Pinpad");
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<Boolean, String> booleanStringMap) {
        super.onPostExecute(booleanStringMap);
        // Only the first entry is used, so run must return a non-empty map.
        Map.Entry<Boolean, String> e = booleanStringMap.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        finishRead.finishRead(resultKey, resultValue);
    }

}
