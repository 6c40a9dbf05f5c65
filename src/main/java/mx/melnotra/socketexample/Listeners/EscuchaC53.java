/*
 * Decodes a card-read response frame from a pinpad reached over either a Wi-Fi or a Bluetooth
 * service, and writes each decoded field into a shared Tarjeta that the caller reads afterwards.
 * parse acknowledges the frame and reads a fixed header (command, response code, frame length). It
 * then walks length-prefixed fields in a fixed order with one cursor, so each field's position
 * depends on every field before it. Along the way it builds a combined string with "ADQUIRA"
 * between sections and stores it as the card's EMV tag value. When the response code is "06" it
 * runs a follow-up exchange that sends command 72, through flush_data on Wi-Fi or inline on
 * Bluetooth.
 */
package mx.melnotra.socketexample.Listeners;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import mx.melnotra.socketexample.Applet.MostrarPantalla;
import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Util.CodigosRespuesta;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Hexadecimal;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class EscuchaC53 {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    Tarjeta tarjeta;
    MostrarPantalla mostrarPantalla;
    /**
     * Chooses the link for every write: it starts true and becomes false only when just the
     * Bluetooth service is given, so with both or neither given the Wi-Fi service is used.
     */
    boolean wifi = true;

    /**
     * The Tarjeta passed here is the object parse fills in; it is kept by reference, so the caller
     * sees the results, and values from an earlier parse stay on it until overwritten.
     */
    public EscuchaC53(WiFiConnectionService _wiFiConnectionService, BluetoothConnectionService _bluetoothConnectionService, Tarjeta _tarjeta) {
        this.wiFiConnectionService = _wiFiConnectionService;
        this.bluetoothConnectionService = _bluetoothConnectionService;
        this.tarjeta = _tarjeta;
        mostrarPantalla = new MostrarPantalla(_wiFiConnectionService, _bluetoothConnectionService);

        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
            this.wifi = true;
        } else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
            this.wifi = false;
        }

    }

    /**
     * Expects a frame whose byte 0 is skipped, with bytes 1–3 holding the command, 4–5 the
     * response code and 6–7 the frame length, followed by the length-prefixed fields. Each read
     * advances iPosicion by pre-increment, so a frame shorter than its length bytes announce ends
     * in ArrayIndexOutOfBoundsException. The frame length only decides whether the fields are
     * parsed at all; each field's own length byte decides how much of it is read.
     */
    public void parse(byte[] data) {

        Log.d("EscuchaC53", "parse");

        Hexadecimal oHexa = new Hexadecimal();
        if (wifi) {
            wiFiConnectionService.writePort(Commands.ACK);
        } else {
            // On Bluetooth the ACK is withheld when the card already holds response code "06";
            // that value comes from whatever set it before this call, since this frame's code is
            // stored only further down.
            if (!tarjeta.getCodigoRespuesta().equals("06"))
                bluetoothConnectionService.writePort(Commands.ACK);
        }

        int iPosicion = 0;

        char[] bComando = new char[3];

        // Starting at 0 and pre-incrementing makes the first byte read data[1], so data[0] is
        // never examined.
        bComando[0] = (char) data[++iPosicion];
        bComando[1] = (char) data[++iPosicion];
        bComando[2] = (char) data[++iPosicion];


        tarjeta.setComando(String.valueOf(bComando[0]) + String.valueOf(bComando[1]) + String.valueOf(bComando[2]));


        Log.d("EscuchaC53", "parse->Comando de respuesta: " + tarjeta.getComando());

        char[] bCodigo = new char[2];

        bCodigo[0] = (char) data[++iPosicion];
        bCodigo[1] = (char) data[++iPosicion];

        tarjeta.setCodigoRespuesta(String.valueOf(bCodigo[0]) + String.valueOf(bCodigo[1]));

        Log.d("EscuchaC53", "parse->Codigo de respuesta: " + tarjeta.getCodigoRespuesta());

        byte[] bLonTrama = new byte[2];
        bLonTrama[0] = data[++iPosicion];
        bLonTrama[1] = data[++iPosicion];

        char[] cTramaHexa = Hexadecimal.toHexChar(bLonTrama);

        // The two length bytes are passed through the Hexadecimal helpers to obtain the frame
        // length as an int.
        int iLonTrama = oHexa.HexadecimalDecimal(cTramaHexa);

        Log.d("EscuchaC53", "parse->longitud de la cadena: " + iLonTrama);

        // A positive length means the card fields follow; zero falls to the else branch, which
        // clears the card and stores a description of the response code.
        if (iLonTrama > 0) {

            byte[] lonPan = new byte[1];

            lonPan[0] = data[++iPosicion];

            char[] sLonPan = Hexadecimal.toHexChar(lonPan);


            Log.d("EscuchaC53", "parse->longitud del numero de tarjeta: " + new String(sLonPan));

            int iLonPan = oHexa.HexadecimalDecimal(sLonPan);

            byte[] bDatosPan;

            // A zero length reads no PAN bytes and leaves any PAN already on the card; the same
            // holds for every later field guarded by a length check.
            if (iLonPan > 0) {
                bDatosPan = new byte[iLonPan];
                for (int j = 0; j < iLonPan; j++) {
                    bDatosPan[j] = data[++iPosicion];
                }

                tarjeta.setPan(Hexadecimal.toHexString(bDatosPan));
                // Every 'F' is dropped from the hex text, e.g. "123456789012F" becomes
                // "123456789012".
                tarjeta.setPan(tarjeta.getPan().replace("F", ""));
                // The PAN must have at least six characters and they must be digits, otherwise
                // substring or Integer.parseInt throws here.
                String bin = tarjeta.getPan().substring(0, 6);

                // A prefix from 340000 to 359999 or from 370000 to 379999 sets platform "1", e.g.
                // 371234 matches and 360000 does not; other prefixes leave the platform unchanged.
                if ((Integer.parseInt(bin) >= 340000 && Integer.parseInt(bin) <= 349999) || (Integer.parseInt(bin) >= 350000 && Integer.parseInt(bin) <= 359999) || (Integer.parseInt(bin) >= 370000 && Integer.parseInt(bin) <= 379999))
                    tarjeta.setPlataforma("1");
            }
            Log.d("EscuchaC53", "parse->Número de tarjeta leido: " + (tarjeta.getPan() != null));

            byte[] bLonTitular = new byte[1];

            // one byte after each field is skipped before the next length byte
            ++iPosicion;
            bLonTitular[0] = data[++iPosicion];


            char[] sLonTitular = Hexadecimal.toHexChar(bLonTitular);

            int iLonTitular = oHexa.HexadecimalDecimal(sLonTitular);
            Log.d("EscuchaC53", "parse->longitud del titular: " + iLonTitular);
            byte[] bDatosTitular;
            if (iLonTitular > 0) {
                bDatosTitular = new byte[iLonTitular];
                for (int j = 0; j < iLonTitular; j++) {
                    bDatosTitular[j] = data[++iPosicion];
                }
                // The name bytes are turned into hex text and then into characters by
                // HexadecimalAscii before being trimmed.
                tarjeta.setName(oHexa.HexadecimalAscii(Hexadecimal.toHexString(bDatosTitular).toCharArray()));
                if (tarjeta.getName() != null)
                    tarjeta.setName(tarjeta.getName().trim());
            }
            Log.d("EscuchaC53", "parse->Titular:: " + tarjeta.getName().trim());

            byte[] bLonTrack2 = new byte[1];

            ++iPosicion;
            bLonTrack2[0] = data[++iPosicion];


            char[] sLonTrack2 = Hexadecimal.toHexChar(bLonTrack2);

            int iLonTrack2 = oHexa.HexadecimalDecimal(sLonTrack2);
            Log.d("EscuchaC53", "parse->longitud del track2: " + iLonTrack2);
            byte[] bDatosTrack2;
            if (iLonTrack2 > 0) {
                bDatosTrack2 = new byte[iLonTrack2];
                for (int j = 0; j < iLonTrack2; j++) {
                    bDatosTrack2[j] = data[++iPosicion];
                }
                // Track bytes become a String with the platform default charset, as does track 1
                // below, whereas the name, CVV2 and read mode go through HexadecimalAscii.
                tarjeta.setTrack2(new String(bDatosTrack2));
            }

            Log.d("EscuchaC53", "parse->Track 2 leido: " + (tarjeta.getTrack2() != null));

            byte[] bLonTrack1 = new byte[1];
            ++iPosicion;
            bLonTrack1[0] = data[++iPosicion];


            char[] sLonTrack1 = Hexadecimal.toHexChar(bLonTrack1);

            int iLonTrack1 = oHexa.HexadecimalDecimal(sLonTrack1);
            Log.d("EscuchaC53", "parse->longitud del track1: " + iLonTrack1);
            byte[] bDatosTrack1;
            if (iLonTrack1 > 0) {
                bDatosTrack1 = new byte[iLonTrack1];
                for (int j = 0; j < iLonTrack1; j++) {
                    bDatosTrack1[j] = data[++iPosicion];
                }
                tarjeta.setTrack1(new String(bDatosTrack1));
            }
            Log.d("EscuchaC53", "parse->Track 1 leido: " + (tarjeta.getTrack1() != null));

            byte[] bLonCVV2 = new byte[1];
            ++iPosicion;
            bLonCVV2[0] = data[++iPosicion];

            char[] sLonCVV2 = Hexadecimal.toHexChar(bLonCVV2);

            int iLonCVV2 = oHexa.HexadecimalDecimal(sLonCVV2);
            Log.d("EscuchaC53", "parse->longitud del cvv2: " + iLonCVV2);
            byte[] bDatosCVV2;
            if (iLonCVV2 > 0) {
                bDatosCVV2 = new byte[iLonCVV2];
                for (int j = 0; j < iLonCVV2; j++) {
                    bDatosCVV2[j] = data[++iPosicion];
                }
                tarjeta.setCvv2(oHexa.HexadecimalAscii(Hexadecimal.toHexString(bDatosCVV2).toCharArray()));
            }
            Log.d("EscuchaC53", "parse->CVV2 leido: " + (tarjeta.getCvv2() != null));
            byte[] bLonLectura = new byte[1];
            ++iPosicion;
            bLonLectura[0] = data[++iPosicion];

            char[] sLonLectura = Hexadecimal.toHexChar(bLonLectura);

            int iLonLectura = oHexa.HexadecimalDecimal(sLonLectura);
            Log.d("EscuchaC53", "parse->longitud de modo lectura: " + iLonLectura);
            byte[] bDatosLectura;
            // These locals are declared ahead of the read-mode field because the token section
            // below reuses them; respuesta collects the sections that finally replace the card's
            // EMV tag.
            String respuesta = "";
            byte[] bHeader = new byte[10];
            String sHeader = "";
            String lonToken = "";
            int iLonToken = 0;

            if (iLonLectura > 0) {
                bDatosLectura = new byte[iLonLectura];
                for (int j = 0; j < iLonLectura; j++) {
                    bDatosLectura[j] = data[++iPosicion];
                }
                tarjeta.setMdoLectura(oHexa.HexadecimalAscii(Hexadecimal.toHexString(bDatosLectura).toCharArray()));
                respuesta = respuesta + tarjeta.getMdoLectura();
                Log.d("EscuchaC53", "parse->Modo Lectura: " + tarjeta.getMdoLectura());

            }
            // "ADQUIRA" is appended between sections whether or not a section's field was present,
            // so an absent field leaves two separators side by side.
            respuesta = respuesta + "ADQUIRA";
            byte[] bLonTAGE1 = new byte[1];
            ++iPosicion;
            bLonTAGE1[0] = data[++iPosicion];

            char[] sLonTAGE1 = Hexadecimal.toHexChar(bLonTAGE1);

            int iLonTAGE1 = oHexa.HexadecimalDecimal(sLonTAGE1);
            Log.d("EscuchaC53", "parse->longitud de TAGE1: " + iLonTAGE1);
            byte[] bDatosTAGE1;
            if (iLonTAGE1 > 0) {
                bDatosTAGE1 = new byte[iLonTAGE1];
                for (int j = 0; j < iLonTAGE1; j++) {
                    bDatosTAGE1[j] = data[++iPosicion];
                }

                tarjeta.setTagE1(Hexadecimal.toHexString(bDatosTAGE1));
                respuesta = respuesta + tarjeta.getTagE1();

                // The tag is matched in the hex text and eight hex characters are kept, covering
                // the tag, its length and one value byte, e.g. "...9F270180..." stores "9F270180".
                int inicio = tarjeta.getTagE1().indexOf("9F27");
                if (inicio >= 0) {
                    String tag9F27 = tarjeta.getTagE1().substring(inicio, inicio + 8);
                    tarjeta.setTag9F27(tag9F27);
                }
            }
            respuesta = respuesta + "ADQUIRA";




            byte[] bLonTAGE2 = new byte[1];
            ++iPosicion;
            bLonTAGE2[0] = data[++iPosicion];

            char[] sLonTAGE2 = Hexadecimal.toHexChar(bLonTAGE2);

            int iLonTAGE2 = oHexa.HexadecimalDecimal(sLonTAGE2);
            Log.d("EscuchaC53", "parse->longitud de TAGE2: " + iLonTAGE2);
            byte[] bDatosTAGE2;
            if (iLonTAGE2 > 0) {
                bDatosTAGE2 = new byte[iLonTAGE2];
                for (int j = 0; j < iLonTAGE2; j++) {
                    bDatosTAGE2[j] = data[++iPosicion];
                }
                // This E2 value stays on the card only until the end of the method, where the
                // combined respuesta replaces it in both branches.
                tarjeta.setTagEMV(Hexadecimal.toHexString(bDatosTAGE2));
                respuesta = respuesta + tarjeta.getTagEMV();
            }


            // Without track 2 four token blocks (ES, R1, EZ, EY) are read, and they must be read
            // in this order because they share the cursor; with track 2 nothing more is read and
            // CVV2 is appended instead.
            if(tarjeta.getTrack2() ==null || tarjeta.getTrack2().length() == 0) {

                respuesta = respuesta + "ADQUIRA";

                // Each token starts with a ten-byte header decoded to text; when it is exactly ten
                // characters, characters 4 to 8 give the body length in decimal, e.g. header
                // "abcd00040x" yields "00040", so 40 body bytes follow.
                for (int j = 0; j < 10; j++) {

                    bHeader[j] = data[++iPosicion];
                }

                sHeader = oHexa.HexadecimalAscii(Hexadecimal.toHexString(bHeader).toCharArray());

                if (sHeader.length() == 10) {
                    lonToken = sHeader.substring(4, sHeader.length()-1);
                }

                if (lonToken.length() > 0)
                    iLonToken = Integer.parseInt(lonToken);

                if (iLonToken > 0) {
                    byte[] bTokenES = new byte[iLonToken];
                    for (int j = 0; j < iLonToken; j++) {
                        bTokenES[j] = data[++iPosicion];
                    }
                    // The stored token is the header followed by the decoded body; with no body
                    // only the header is stored and nothing is added to respuesta.
                    tarjeta.setTokenES(sHeader + oHexa.HexadecimalAscii(Hexadecimal.toHexString(bTokenES).toCharArray()));
                    respuesta = respuesta + tarjeta.getTokenES();
                } else {
                    tarjeta.setTokenES(sHeader);
                }
                // The serial is characters 30–49 of the ES token with the first twelve dropped,
                // i.e. the token's characters 42–49; a token shorter than 50 leaves the serial as
                // it was.
                if (tarjeta.getTokenES() != null && tarjeta.getTokenES().length() >= 50) {
                    String numSerie = tarjeta.getTokenES().substring(30, 50);
                    tarjeta.setSerie(numSerie.substring(12));
                    Log.d("SERIE: -->", tarjeta.getSerie());
                }
                // The length is reset before each next token so a header that fails the
                // ten-character check cannot reuse the previous token's length.
                lonToken ="";
                iLonToken = 0;
                respuesta = respuesta + "ADQUIRA";
                Arrays.fill(bHeader, (byte) 0X00);
                for (int j = 0; j < 10; j++) {
                    bHeader[j] = data[++iPosicion];

                }
                sHeader = oHexa.HexadecimalAscii(Hexadecimal.toHexString(bHeader).toCharArray());


                if (sHeader.length() == 10) {
                    lonToken = sHeader.substring(4, sHeader.length()-1);
                }

                if (lonToken.length() > 0)
                    iLonToken = Integer.parseInt(lonToken);

                if (iLonToken > 0) {
                    byte[] bTokenR1 = new byte[iLonToken];
                    for (int j = 0; j < iLonToken; j++) {
                        bTokenR1[j] = data[++iPosicion];
                    }
                    tarjeta.setTokenR1(sHeader + oHexa.HexadecimalAscii(Hexadecimal.toHexString(bTokenR1).toCharArray()));
                    respuesta = respuesta + tarjeta.getTokenR1();
                } else {
                    tarjeta.setTokenR1(sHeader);
                }
                respuesta = respuesta + "ADQUIRA";
                lonToken ="";
                iLonToken = 0;
                Arrays.fill(bHeader, (byte) 0X00);
                for (int j = 0; j < 10; j++) {

                    bHeader[j] = data[++iPosicion];
                }
                sHeader = oHexa.HexadecimalAscii(Hexadecimal.toHexString(bHeader).toCharArray());

if (sHeader.length() == 10) {
                    lonToken = sHeader.substring(4, sHeader.length()-1);
                }

                if (lonToken.length() > 0)
                    iLonToken = Integer.parseInt(lonToken);

                if (iLonToken > 0) {

                    byte[] bTokenEZ = new byte[iLonToken];
                    for (int j = 0; j < iLonToken; j++) {
                        bTokenEZ[j] = data[++iPosicion];
                    }
                    tarjeta.setTokenEZ(sHeader + oHexa.HexadecimalAscii(Hexadecimal.toHexString(bTokenEZ).toCharArray()));
                    respuesta = respuesta + tarjeta.getTokenEZ();
                } else {
                    tarjeta.setTokenEZ(sHeader);
                }
                respuesta = respuesta + "ADQUIRA";
                lonToken ="";
                iLonToken = 0;
                Arrays.fill(bHeader, (byte) 0X00);
                for (int j = 0; j < 10; j++) {

                    bHeader[j] = data[++iPosicion];
                }
                sHeader = oHexa.HexadecimalAscii(Hexadecimal.toHexString(bHeader).toCharArray());
                if (sHeader.length() == 10) {
                    lonToken = sHeader.substring(4, sHeader.length()-1);
                }

                if (lonToken.length() > 0)
                    iLonToken = Integer.parseInt(lonToken);

                if (iLonToken > 0) {
                    byte[] bTokenEY = new byte[iLonToken];
                    for (int j = 0; j < iLonToken; j++) {
                        bTokenEY[j] = data[++iPosicion];
                    }
                    tarjeta.setTokenEY(sHeader + oHexa.HexadecimalAscii(Hexadecimal.toHexString(bTokenEY).toCharArray()));
                    respuesta = respuesta + tarjeta.getTokenEY();
                } else {
                    tarjeta.setTokenEY(sHeader);
                }
                respuesta = respuesta + "ADQUIRA";
                tarjeta.setTagEMV(respuesta);
                Log.d("EscuchaC53","parse->mensaje "+tarjeta);
            } else {
                // Here respuesta ends with the separator and then the CVV2 text, e.g. mode "M", E1
                // "AA", E2 "BB" and CVV2 "123" give "MADQUIRAAAADQUIRABBADQUIRA123"; with no CVV2
                // it ends in the separator.
                respuesta = respuesta + "ADQUIRA";
                if (tarjeta.getCvv2() != null) {
                    respuesta = respuesta + tarjeta.getCvv2();
                } else {
                    respuesta = respuesta + "";
                }
                tarjeta.setTagEMV(respuesta);
            }

        } else {
            // With an empty frame the card is cleared and its message is set to the description
            // CodigosRespuesta gives for the response code read above.
            tarjeta.clean();
            CodigosRespuesta oCodigo = new CodigosRespuesta();
            tarjeta.setDscCodRespuesta(oCodigo.getDescripcionCodigo(tarjeta.getCodigoRespuesta()));
            tarjeta.setMensaje(tarjeta.getDscCodRespuesta());
            Log.d("EscuchaC53", "parse->longitud de la cadena = 0 ");
        }
        // Response code "06" triggers a follow-up exchange: on Wi-Fi flush_data reconnects and
        // sends command 72; on Bluetooth an ACK and command 72 are sent, a reply is read and
        // discarded, and a second ACK and read follow. Read failures are only printed and the
        // method returns normally.
        if (tarjeta.getCodigoRespuesta().equals("06")) {

            if (wifi) {
                this.flush_data();
            } else {
                bluetoothConnectionService.writePort(Commands.ACK);
                bluetoothConnectionService.writePort(Commands.getComando72());

                try {
                    bluetoothConnectionService.readPortSimple();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bluetoothConnectionService.writePort(Commands.ACK);
                try {
                    bluetoothConnectionService.readPortSimple();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Sends an ACK, closes and reopens the Wi-Fi port, then sends command 72 and reads one byte. A
     * failed reopen is only printed and the command is still written; a reply other than the first
     * ACK byte, or an IOException, is only logged, and nothing is returned or thrown either way.
     * The Wi-Fi service must be non-null.
     */
    public void flush_data() {
        this.wiFiConnectionService.writePort(Commands.ACK);
        this.wiFiConnectionService.closePort();
        try {
        this.wiFiConnectionService.openPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("EscuchaC53", "Ejecuta un comando 72");
        wiFiConnectionService.writePort(Commands.getComando72());
        try {
            if (this.wiFiConnectionService.readPortSimple() != Commands.ACK[0]) {
                Log.d("EscuchaC53", "Comando 72 no recibido por pinpad");
            }
        } catch (IOException e) {
            Log.d("EscuchaC53 ", "run->IOException:" + e.getMessage());
        }
    }
}
