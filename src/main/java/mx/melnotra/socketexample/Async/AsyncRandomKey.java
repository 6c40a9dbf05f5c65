/*
 * Runs LlaveAleatoria.run with no input on its own thread, waits up to 200 seconds, and hands the
 * outcome to a FinishRandomKey listener on the UI thread. The map's Boolean key is the success
 * flag and its value is the message. A timeout, interruption or exception in run becomes a false
 * entry with a fixed connection-error message.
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

import mx.melnotra.socketexample.Applet.LlaveAleatoria;
import mx.melnotra.socketexample.Common;

public class AsyncRandomKey extends AsyncTask<Void, Void, Map<Boolean, String>> {
    public FinishRandomKey finishRandomKey;
    /**
     * Bound to the Common connection services present when this task is constructed.
     */
    LlaveAleatoria llaveAleatoria = new LlaveAleatoria(Common.wiFiConnectionService, Common.bluetoothConnectionService);
    Map<Boolean, String> result;

    public AsyncRandomKey(FinishRandomKey finishRandomKey) {
        this.finishRandomKey = finishRandomKey;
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
                    return llaveAleatoria.run();
                }
            });
            new Thread(llamada).start();
            // On timeout the catch below supplies the result, so onPostExecute still runs with a
            // one-entry map.
            result = llamada.get(200, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Log.d("LlaveAleatoria ", "readPort->TimeoutException:" + e.getMessage());
            result = new HashMap<>();
            result.put(false, "Error de conexión, reinicia Pinpad");
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<Boolean, String> booleanStringMap) {
        super.onPostExecute(booleanStringMap);
        // Only the first entry is reported to the listener, so run must return at least one.
        Map.Entry<Boolean, String> e = booleanStringMap.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        finishRandomKey.finishRandomKey(resultKey, resultValue);
    }

}
