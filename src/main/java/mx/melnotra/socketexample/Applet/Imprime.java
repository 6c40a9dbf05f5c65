/*
 * Sends text to the Pinpad for printing with the CP1 command, splitting long text into
 * 999-character pieces. Each piece goes through the same handshake: write CP1, expect one ACK
 * byte, read the print response with readPortImpresion, then answer with an ACK. A missing ACK, an
 * IOException or a null response stops the run with a single false entry, and later pieces are not
 * sent. Only the response to the last piece sent is parsed by EscuchaImpresion, and its first
 * entry becomes the result.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Listeners.EscuchaImpresion;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Constants;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

/**
 * Implementing Constants is what lets ACK be used unqualified in the ACK checks below.
 */
public class Imprime implements Constants {


    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    /**
     * Starts as WiFi, and the constructor switches to Bluetooth only when WiFi is null and
     * Bluetooth is not.
     */
    boolean wifi = true;
    /**
     * Holds the latest print response; each piece overwrites it, so after sending it holds the
     * reply to the final piece, which is the one parsed.
     */
    byte[] dataImpresion;

    public Imprime(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService) {
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;

        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
            this.wifi = true;
        } else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
            this.wifi = false;
        }
    }


    /**
     * texto must not be null, because its length is read before any check; the returned map holds
     * one entry.
     */
    public Map<Boolean, String> run(String texto) {


        Map<Boolean, String> result = new HashMap<Boolean, String>();

        //COMANDO CP1 -> Envia el texto a imprimir
        int valorInicial=999;
        Log.d("Imprime", "Comando CP1");
        Log.d("Tamaño", "longitud de impresión: " + texto.length());
        Log.d("Imprime", "Texto: ----------------------->\n" + texto);
        //SI ES MAYOR A 1000 SE ENVIA EN PARTES DE 999, SI NO, MANDA TODO
        if(texto.length()>1000){



            // Trace for 2500 characters: the first piece of 999 leaves 1501, and the second leaves
            // 502. Since 502 is not above 1000, the loop ends and 502 characters are sent after
            // it, for 999+999+502=2500 in total. For 1001 characters, one 999 piece is followed by
            // a 2-character remainder.
            do {
                if (wifi) {

                    wiFiConnectionService.writePort(Commands.setComandoCP1(texto.substring(0, valorInicial)));
                } else {
                    bluetoothConnectionService.writePort(Commands.setComandoCP1(texto.substring(0, valorInicial)));
                }
                try {
                    if (wifi) {
                        //LECTURA ACK!!!!!!
                        if (wiFiConnectionService.readPortSimple() != ACK[0]) {
                            result.put(false, "Comando CP1 no recibido por Pinpad");
                            return result;
                        }
                    } else {
                        if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
                            result.put(false, "Comando CP1 no recibido por Pinpad");
                            return result;
                        }
                    }
                } catch (IOException e) {
                    Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                    result.put(false, "Error, Pinpad no esta devolviendo datos");
                    return result;
                }

                //LECTURA DE LA RESPUESTA

                try {
                    if (wifi) {//Leemos el puerto de lectura
                        dataImpresion = wiFiConnectionService.readPortImpresion();
                    } else {
                        dataImpresion = bluetoothConnectionService.readPortImpresion();
                    }
                } catch (IOException e) {
                    Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                    result.put(false, "Error, Pinpad no esta devolviendo datos");
                    return result;
                }

                if (dataImpresion == null) {
                    result.put(false, "Error, App no recibio datos de la Pinpad");
                    return result;
                }
                //SE MANDA EL ACK
                if (wifi) {
                    wiFiConnectionService.writePort(Commands.ACK);
                } else {
                    bluetoothConnectionService.writePort(Commands.ACK);
                }
                //LO QUE QUEDA SE VUELVE A PARTIR SI AUN ES MAYOR A 1000
                texto = texto.substring(valorInicial);
            } while (texto.length() > 1000);


            //SE ENVIA LA CADENA RESTANTE
            if (wifi) {

                    wiFiConnectionService.writePort(Commands.setComandoCP1(texto));
            } else {
                    bluetoothConnectionService.writePort(Commands.setComandoCP1(texto));
            }
            try {
                if (wifi) {
                    //LECTURA ACK!!!!!!
                    if (wiFiConnectionService.readPortSimple() != ACK[0]) {
                        result.put(false, "Comando CP1 no recibido por Pinpad");
                        return result;
                    }
                } else {
                    if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
                        result.put(false, "Comando CP1 no recibido por Pinpad");
                        return result;
                    }
                }
            } catch (IOException e) {
                Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                result.put(false, "Error, Pinpad no esta devolviendo datos");
                return result;
            }

            //LECTURA DE LA RESPUESTA

            try {
                if (wifi) {//Leemos el puerto de lectura
                    dataImpresion = wiFiConnectionService.readPortImpresion();
                } else {
                    dataImpresion = bluetoothConnectionService.readPortImpresion();
                }
            } catch (IOException e) {
                Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                result.put(false, "Error, Pinpad no esta devolviendo datos");
                return result;
            }

            if (dataImpresion == null) {
                result.put(false, "Error, App no recibio datos de la Pinpad");
                return result;
            }
            //SE MANDA EL ACK
            if (wifi) {
                wiFiConnectionService.writePort(Commands.ACK);
            } else {
                bluetoothConnectionService.writePort(Commands.ACK);
            }


        }else{

            if (wifi) {

                wiFiConnectionService.writePort(Commands.setComandoCP1(texto));
            } else {
                bluetoothConnectionService.writePort(Commands.setComandoCP1(texto));
            }
            try {
                if (wifi) {
                    //LECTURA ACK!!!!!!
                    if (wiFiConnectionService.readPortSimple() != ACK[0]) {
                        result.put(false, "Comando CP1 no recibido por Pinpad");
                        return result;
                    }
                } else {
                    if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
                        result.put(false, "Comando CP1 no recibido por Pinpad");
                        return result;
                    }
                }
            } catch (IOException e) {
                Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                result.put(false, "Error, Pinpad no esta devolviendo datos");
                return result;
            }
            //LECTURA DE LA RESPUESTA

            try {
                if (wifi) {//Leemos el puerto de lectura
                    dataImpresion = wiFiConnectionService.readPortImpresion();
                } else {
                    dataImpresion = bluetoothConnectionService.readPortImpresion();
                }
            } catch (IOException e) {
                Log.d("Imprime ", "openPort->IOException:" + e.getMessage());
                result.put(false, "Error, Pinpad no esta devolviendo datos");
                return result;
            }

            if (dataImpresion == null) {
                result.put(false, "Error, App no recibio datos de la Pinpad");
                return result;
            }
            //SE MANDA EL ACK
            if (wifi) {
                wiFiConnectionService.writePort(Commands.ACK);
            } else {
                bluetoothConnectionService.writePort(Commands.ACK);
            }


        }





        //CREAMOS COMPONENTE PARA LA INTERPRETACIÓN DE LA TRAMA
        EscuchaImpresion escuchaImpresion= new EscuchaImpresion(wiFiConnectionService, bluetoothConnectionService);
        Map<Boolean, String> resultImpresion = escuchaImpresion.parse(dataImpresion);//LEMOS LA TRAMA

        //Sacamos el codigo y lo enviamos por el primer parametro del Map
        Map.Entry<Boolean, String> e = resultImpresion.entrySet().iterator().next();
        Boolean resultKey = e.getKey();
        String resultValue = e.getValue();
        result.put(resultKey, resultValue);
        return result;
    }
}
