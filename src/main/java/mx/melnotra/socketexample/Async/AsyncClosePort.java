/*
 * Closes whichever pinpad connections are open in the shared Common fields on a background thread,
 * then reports the success flag to an AsyncPorts listener on the UI thread. Bluetooth is closed
 * before WiFi, and each field is set to null only after its closePort returns true.
 */
package mx.melnotra.socketexample.Async;

import android.os.AsyncTask;

import mx.melnotra.socketexample.Common;

public class AsyncClosePort  extends AsyncTask<Void, Void, Boolean> {
    public AsyncPorts asyncPorts;

    public AsyncClosePort(AsyncPorts asyncPorts){
        this.asyncPorts = asyncPorts;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(final Void... voids) {
        if(Common.bluetoothConnectionService != null) {
            // A failed Bluetooth close returns false at once, so the WiFi connection is left open
            // and untouched.
            if(!Common.bluetoothConnectionService.closePort())
                return false;
            Common.bluetoothConnectionService = null;
        }
        if(Common.wiFiConnectionService != null) {
            if(Common.wiFiConnectionService.closePort()) {
                Common.wiFiConnectionService = null;
                return  true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        asyncPorts.finishClosePort(aBoolean);
    }

}
