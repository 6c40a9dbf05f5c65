/*
 * Opens a WiFi connection to the given ip and port on a worker thread and reports true or false to
 * an AsyncPorts listener on the UI thread. A new WiFiConnectionService is stored in Common before
 * the attempt, so other tasks use that shared service. Common.ip and Common.port are updated only
 * when openPort succeeds.
 */
package mx.melnotra.socketexample.Async;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mx.melnotra.socketexample.Common;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class AsyncOpenPort  extends AsyncTask<Void, Void, Boolean> {
    boolean valueReturn;
    public AsyncPorts asyncPorts;
    public  String ip;
    public String port;

    public AsyncOpenPort(AsyncPorts asyncPorts, String ip, String port){
        this.ip = ip;
        this.port = port;
        this.asyncPorts = asyncPorts;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(final Void... voids) {

        // Integer.valueOf throws NumberFormatException for a non-numeric port, and this call sits
        // outside the try. Common keeps the new service even if opening fails afterwards.
        Common.wiFiConnectionService =  new WiFiConnectionService(ip, Integer.valueOf(port));
        try {
            FutureTask<Boolean> llamada = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    if(Common.wiFiConnectionService.openPort()){
                        Common.ip = ip;
                        Common.port = port;
                    }
                    else
                        return  false;

                    return true;
                }

            });
            new Thread(llamada).start();
            // The attempt gets 10 seconds; a timeout, interruption or exception from openPort
            // yields false.
            valueReturn = llamada.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Log.d("AsyncOpenPort ", "openPort->TimeoutException:" + e.getMessage());
            valueReturn = false;
        }

        return valueReturn;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        asyncPorts.finishOpenPort(aBoolean);
    }

}
