/*
 * Builds the byte frames sent to the card device. Every builder starts from STX, appends a command
 * constant and its fields with Util.concatena, closes with ETX and then appends Util.getXOR of
 * everything before it, so the check byte is always last. Amounts, dates, times, lengths and hex
 * strings are packed two characters per byte by reading each character as a hex nibble, which
 * turns decimal digits into BCD. All methods are static and keep no state between calls.
 */
package mx.melnotra.socketexample.Util;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Commands implements Constants{

    /**
     * Arma el comando Z2 con el mensaje (maximo 32 caracteres).
     * @param mensaje texto a enviar
     * @param clean si se agrega CLEAN_PAN antes del mensaje
     */
    public static byte[] getComandoZ2(String mensaje, boolean clean){
        byte[] comando = STX;

        // The cut counts chars, and getBytes uses the platform charset, so non-ASCII text can
        // still give more than 32 bytes.
        if(mensaje.length() > 32)
            mensaje = mensaje.substring(0,32);

        comando = Util.concatena(comando, COMMAND_Z2);

        // CLEAN_PAN goes between the command and the text.
        if(clean)
            comando = Util.concatena(comando, CLEAN_PAN);

        comando = Util.concatena(comando, mensaje.getBytes());
        comando = Util.concatena(comando, ETX);

        // The check byte covers STX through ETX, so it has to be appended after ETX.
        comando = Util.concatena(comando, Util.getXOR(comando));
        return comando;
    }

    /**
     * Builds C51 from an amount string, a transaction type 0 to 4, a currency selector 0 or 1 and
     * a points flag, stamped with the current date and time. Each value is written as TAGC1, a
     * length constant, then the value, and a fixed run of tag constants after TAGE1 ends the data.
     */
    public static byte[] setComandoC51(String sMonto, int tpoTransaccion,
                                       int cdMoneda, boolean consultaPuntos){

        char[] cMonto = sMonto.toCharArray();
        String sMontoSinPunto = "";
        // Only '.' is stripped; commas, signs, spaces or an empty string make parseLong throw
        // NumberFormatException.
        for (int i = 0; i < cMonto.length; i++){
            if (cMonto[i] != '.')
                sMontoSinPunto += String.valueOf(cMonto[i]);
        }

        // For example, "12.50" becomes "1250", then 1250 = 0x4E2, padded below to "000004E2".
        String sHexaMonto = Long.toString(Long.parseLong(sMontoSinPunto), 16).toUpperCase();
        String sCeros = "";
        for (int i = sHexaMonto.length(); i < 8; i++)
            sCeros += "0";

        sHexaMonto = sCeros + sHexaMonto;

        byte[] bDatBcd = new byte[4];
        byte[] bMonto = sHexaMonto.getBytes();

        // Packs two hex characters per byte, high nibble first, so "000004E2" becomes 00 00 04 E2;
        // only the first 8 characters are read.
        for (int i = 0, j = 0; i < 8; j++)
            bDatBcd[j] = (byte) ((Integer.parseInt(String.valueOf((char) bMonto[i++]), 16) << 4) |
                    (Integer.parseInt(String.valueOf((char) bMonto[i++]), 16)));

        // Fecha y hora / bcd
        Date dFecha = new Date();
        // Both substrings come from the same Date, so the date and time match; the date is
        // characters 0 to 5 and the time follows the space at index 6.
        SimpleDateFormat sDateCorta = new SimpleDateFormat("yyMMdd hhmmss");
        String sFecha = sDateCorta.format(dFecha).substring(0, 6);
        String sHora = sDateCorta.format(dFecha).substring(7);

        byte[] bDatBcdFh = sFecha.getBytes();
        byte[] bFecha = new byte[3];
        // Each pair of digits becomes one BCD byte, e.g. "123456" gives 12 34 56; the time below
        // is packed the same way.
        for (int i = 0, j = 0; i < 6; j++)
            bFecha[j] = (byte) ((Integer.parseInt(String.valueOf((char) bDatBcdFh[i++]), 16) << 4) |
                    (Integer.parseInt(String.valueOf((char) bDatBcdFh[i++]), 16)));

        byte[] bDatBcdHora = sHora.getBytes();
        byte[] bHora = new byte[3];
        for (int i = 0, j = 0; i < 6; j++)
            bHora[j] = (byte) ((Integer.parseInt(String.valueOf((char) bDatBcdHora[i++]), 16) << 4) |
                    (Integer.parseInt(String.valueOf((char) bDatBcdHora[i++]), 16)));

        //type of transaction
        byte[] tpoTran = new byte[1];

        // Values 0 to 4 map to 0x11, 1, 2, 3 and 4; any other value leaves the byte at 0.
        if (tpoTransaccion == 0)
            tpoTran[0] = 17;
        else if (tpoTransaccion == 1)
            tpoTran[0] = 1;
        else if (tpoTransaccion == 2)
            tpoTran[0] = 2;
        else if (tpoTransaccion == 3)
            tpoTran[0] = 3;
        else if (tpoTransaccion == 4)
            tpoTran[0] = 4;

        byte[] moneda = new byte[2];

        // Selector 0 writes 04 84 and selector 1 writes 08 40; any other value leaves 00 00.
        if (cdMoneda == 0) {
            moneda[0] = 4;
            moneda[1] = (byte) 132;
        }
        else if (cdMoneda == 1) {
            moneda[0] = 8;
            moneda[1] = 64;
        }

        byte[] consulta = new byte[1];

        if (consultaPuntos)
            consulta[0] = 1;
        else
            consulta[0] = 0;

        // The order is fixed: each value follows its TAGC1 and length constant, and the tag block
        // after TAGE1 is the last data before ETX.
        byte[] result = STX;
        result = Util.concatena(result, COMANDO_C51);
        result = Util.concatena(result, LONGCOMANDOC51);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGTIEMPO);
        result = Util.concatena(result, TIEMPO);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGFECHA);

        result = Util.concatena(result, bFecha);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGHORA);

        result = Util.concatena(result, bHora);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGTPOTRAN);

        result = Util.concatena(result, tpoTran);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGMONTO);

        result = Util.concatena(result, bDatBcd);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGMONTOBACK);

        result = Util.concatena(result, MONTOBACK);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGCODE);

        result = Util.concatena(result, moneda);
        result = Util.concatena(result, TAGC1);
        result = Util.concatena(result, LONGMD);

        result = Util.concatena(result, consulta);
        result = Util.concatena(result, TAGE1);
        result = Util.concatena(result, LONGTAGSh );

        result = Util.concatena(result, TAG5F2A);
        result = Util.concatena(result, TAG82);
        result = Util.concatena(result, TAG84);
        result = Util.concatena(result, TAG95);

        result = Util.concatena(result, TAG9A);
        result = Util.concatena(result, TAG9C);
        result = Util.concatena(result, TAG9F02);
        result = Util.concatena(result, TAG9F03);

        result = Util.concatena(result, TAG9F09);
        result = Util.concatena(result, TAG9F10);
        result = Util.concatena(result, TAG9F1A);
        result = Util.concatena(result, TAG9F1E);

        result = Util.concatena(result, TAG9F26);
        result = Util.concatena(result, TAG9F27);
        result = Util.concatena(result, TAG9F33);
        result = Util.concatena(result, TAG9F34);

        result = Util.concatena(result, TAG9F35);
        result = Util.concatena(result, TAG9F36);
        result = Util.concatena(result, TAG9F37);
        result = Util.concatena(result, TAG9F41);

        result = Util.concatena(result, TAG9F53);
        result = Util.concatena(result, ETX);

        result = Util.concatena(result, Util.getXOR(result));

        return result;
    }

    /**
     * Z10 and 72 carry no data, only STX, the command, ETX and the check byte.
     */
    public static byte[] getComandoZ10(){
        byte[] comando = STX;
        comando = Util.concatena(comando, COMMAND_Z10);
        comando = Util.concatena(comando, ETX);
        comando = Util.concatena(comando, Util.getXOR(comando));

        return comando;
    }

    /**
     * The token is appended as raw bytes with no length field; C14 below is built the same way.
     */
    public static byte[] getComandoZ11(String tokenEX){
        byte[] comando = STX;
        comando = Util.concatena(comando, COMMAND_Z11);
        comando = Util.concatena(comando, tokenEX.getBytes());
        comando = Util.concatena(comando, ETX);
        comando = Util.concatena(comando, Util.getXOR(comando));

        return comando;
    }

    public static byte[] getComando72(){
        byte[] comando = STX;
        comando = Util.concatena(comando, COMMAND_72);
        comando = Util.concatena(comando, ETX);
        comando = Util.concatena(comando, Util.getXOR(comando));

        return comando;
    }



    /**
     * CP1 sends the message after TAGC1 and a two-byte length whose digits read as the decimal
     * byte count.
     */
    public static byte[] setComandoCP1(String mensaje){
        byte[] comando = STX;
        comando = Util.concatena(comando, COMMAND_CP1);

        int valor = mensaje.getBytes().length;
        byte[] longitud = Util.toHexArray(valor);
        String hexDec = String.valueOf(valor);

        byte[] longbyte = null;

        // The decimal count is reread as hex: 45 bytes gives 0x45 with a 00 prefix, 250 gives
        // 0x250 as 02 50, and 1000 or more is fixed at 10 00 while the full message is still
        // appended.
        if (valor < 100) {
            byte[] value = {new BigInteger(hexDec, 16).byteValue()};
            byte[] zero = new byte[]{0};
            longbyte = Util.concatena(zero, value);
        } else if (valor < 1000) {
            longbyte = new BigInteger(hexDec, 16).toByteArray();
        } else {
            longbyte = new BigInteger("1000", 16).toByteArray();
        }

        // longitud comes from Util.toHexArray and sits before TAGC1, apart from longbyte.
        comando = Util.concatena(comando, longitud);
        comando = Util.concatena(comando, TAGC1);
        comando = Util.concatena(comando, longbyte);
        comando = Util.concatena(comando, mensaje.getBytes());

        comando = Util.concatena(comando, ETX);
        comando = Util.concatena(comando, Util.getXOR(comando));

        return comando;
    }

    /**
     * Builds C54 from the host's answer. The tagged fields are collected in tmp, and its size is
     * then written as a two-byte length ahead of it in the frame.
     */
    public static byte[] setComandoC54(String cdAutorizacion,
                                  String criptograma,
                                  String cdRespuesta,
                                  int ingreso ){
        byte[] lonautorizacion = new byte[1];
        int respuesta = 0;

        System.out.println("cdAutorizacion -->" + cdAutorizacion + "<--");
        System.out.println("criptograma -->" + criptograma + "<--");
        System.out.println("cdRespuesta -->" + cdRespuesta + "<--");
        System.out.println("ingreso -->" + ingreso + "<--");

        // Fecha y hora / bcd
        Date dFecha = new Date();
        SimpleDateFormat sDateCorta = new SimpleDateFormat("yyMMdd hhmmss");
        String sFecha = sDateCorta.format(dFecha).substring(0, 6);
        String sHora = sDateCorta.format(dFecha).substring(7);

        // Tag para el resultado
        byte[] tmp = TAGC1;
        tmp = Util.concatena(tmp, LONGRESHOST);

        // Approval writes EXITOSA and an authorization length of 6; respuesta stays 0 on this
        // path.
        if (cdRespuesta.equals("00")) {
            tmp = Util.concatena(tmp, EXITOSA);
            lonautorizacion[0] = 6;
        } else {
            boolean sinRespuesta = false;

            // cdRespuesta must be numeric here or parseInt throws. 100 writes SINRESPUESTAHOST,
            // every other code writes RECHAZADA, and "03" also adds SINCRONIZAR.
            respuesta = Integer.parseInt(cdRespuesta);

            if (respuesta == 100) {
                System.out.println("SIN RESPUESTA DEL HOST");
                tmp = Util.concatena(tmp, SINRESPUESTAHOST);
            } else
                tmp = Util.concatena(tmp, RECHAZADA);

            if (cdRespuesta.equals("03")) {
                tmp = Util.concatena(tmp, SINCRONIZAR);
            }

            lonautorizacion[0] = 0;

            // Three-digit codes are shortened: 103 and 503 keep their first two characters ("10",
            // "50"), others keep only the second, so "251" becomes "5".
            if (respuesta >= 100) {
                if ((respuesta == 103) || (respuesta == 503))
                    cdRespuesta = cdRespuesta.substring(0, 2);
                else
                    cdRespuesta = cdRespuesta.substring(1, 2);
            }

            System.out.println("cdRespuesta:" + cdRespuesta);
        }

        tmp = Util.concatena(tmp, TAGC1);
        tmp = Util.concatena(tmp, lonautorizacion);

        // The authorization bytes are added only when it has exactly 6 characters; the length byte
        // before it is written either way.
        if (cdAutorizacion.length() == 6)
            tmp = Util.concatena(tmp, cdAutorizacion.getBytes());

        // Tag del codigo de respuesta

        tmp = Util.concatena(tmp, TAGC1);

        // Code "3" and code 100 write CERODOS in place of a length and value; otherwise
        // LONRESPUESTA comes before the code bytes.
        if (cdRespuesta.equals("3"))
            tmp = Util.concatena(tmp, CERODOS);
        else if (respuesta == 100)
            tmp = Util.concatena(tmp, CERODOS);
        else {
            tmp = Util.concatena(tmp, LONRESPUESTA);
            tmp = Util.concatena(tmp, cdRespuesta.getBytes());
        }

        // Criptograma

        if ((criptograma != null) && (criptograma.length() > 0)) {
            // Packs the hex text two characters per byte, e.g. "A1B2" gives A1 B2; an odd length
            // makes the second read run past the end and throw.
            byte[] bcriptograma = criptograma.getBytes();
            byte[] criptoBCD = new byte[bcriptograma.length / 2];
            for (int i = 0, j = 0; i < bcriptograma.length;) {
                criptoBCD[j++] = (byte) ((Integer.parseInt(String.valueOf((char) bcriptograma[i++]), 16) << 4) |
                        (Integer.parseInt(String.valueOf((char) bcriptograma[i++]), 16)));
            }

            tmp = Util.concatena(tmp, criptoBCD);
        } else {
            // A null or empty criptograma writes the two bytes 91 00.
            byte[] cripto = {(byte) 0x91, 0,};
            tmp = Util.concatena(tmp, cripto);
        }

        // Fecha y hora

        byte[] bDatBcd = sFecha.getBytes();
        byte[] bFecha = new byte[3];
        for (int i = 0, j = 0; i < 6;) {
            bFecha[j++] = (byte) ((Integer.parseInt(String.valueOf((char) bDatBcd[i++]), 16) << 4) |
                    (Integer.parseInt(String.valueOf((char) bDatBcd[i++]), 16)));
        }
        tmp = Util.concatena(tmp, TAGC1);

        // The date is replaced by CERODOS when cdRespuesta is "3", while the time below is
        // replaced when it is "03"; the two tests compare different strings.
        if (!cdRespuesta.equals("3")) {
            tmp = Util.concatena(tmp, LONGFECHA);
            tmp = Util.concatena(tmp, bFecha);
        } else
            tmp = Util.concatena(tmp, CERODOS);

        byte[] bDatBcdHora = sHora.getBytes();
        byte[] bHora = new byte[3];
        for (int i = 0, j = 0; i < 6;) {
            bHora[j++] = (byte) ((Integer.parseInt(String.valueOf((char) bDatBcdHora[i++]), 16) << 4) |
                    (Integer.parseInt(String.valueOf((char) bDatBcdHora[i++]), 16)));
        }

        tmp = Util.concatena(tmp, TAGC1);

        if (!cdRespuesta.equals("03")) {
            tmp = Util.concatena(tmp, LONGHORA);
            tmp = Util.concatena(tmp, bHora);
        } else
            tmp = Util.concatena(tmp, CERODOS);

        tmp = Util.concatena(tmp, TAGE2);

        // ingreso 1 adds the TAGSE2 block after TAGE2; any other value writes CERODOS.
        if (ingreso == 1) {
            tmp = Util.concatena(tmp, TAGSE2);
            System.out.println("TAGS E2");
        } else {
            tmp = Util.concatena(tmp, CERODOS);
            System.out.println("SIN TAGS E2");
        }
        // The size of tmp is written as 4 hex digits, e.g. 90 bytes gives "005A", packed below
        // into 00 5A.
        String longitud = Integer.toHexString(tmp.length).toUpperCase();
        while (longitud.length() < 4) {
            longitud = "0" + longitud;
        }

        System.out.println("LONG: " + tmp.length + " --> "
                + longitud);
        // Longitud en BCD

        byte[] bLonC34BCD = new byte[2];
        byte[] bLonC34 = longitud.getBytes();

        // Each pair of hex characters becomes one byte, high nibble first.
        bLonC34BCD[0] = (byte) ((Integer.parseInt(String.valueOf((char) bLonC34[0]), 16) << 4) |
                (Integer.parseInt(String.valueOf((char) bLonC34[1]), 16)));

        bLonC34BCD[1] = (byte) ((Integer.parseInt(String.valueOf((char) bLonC34[2]), 16) << 4) |
                (Integer.parseInt(String.valueOf((char) bLonC34[3]), 16)));

        byte[] result = STX;
        result = Util.concatena(result, COMMAND_C54);
        result = Util.concatena(result, bLonC34BCD);
        result = Util.concatena(result, tmp);
        result = Util.concatena(result, ETX);
        result = Util.concatena(result, Util.getXOR(result));

        return result;
    }

    public static byte[] getComandoC14(String tokenET){
        byte[] comando = STX;
        comando = Util.concatena(comando, COMMAND_C14);
        comando = Util.concatena(comando, tokenET.getBytes());
        comando = Util.concatena(comando, ETX);
        comando = Util.concatena(comando, Util.getXOR(comando));

        return comando;
    }

    /**
     * C25 writes the script type, Bandera_C25, the count and the length bytes as the caller gives
     * them, then datos as raw bytes.
     */
    public static byte[] setComandoC25(byte[] tpoScript, byte[] numScripts,
                                       byte[] longScripts, String datos){
        byte[] result = STX;
        result = Util.concatena(result, COMMAND_C25);
        result = Util.concatena(result, tpoScript);
        result = Util.concatena(result, Bandera_C25);
        result = Util.concatena(result, numScripts);
        result = Util.concatena(result, longScripts);
        byte[] bdatos = datos.getBytes();
        result = Util.concatena(result, bdatos);
        result = Util.concatena(result, ETX);
        result = Util.concatena(result, Util.getXOR(result));

        return result;

    }

    public static byte[] setComandoC12(String tpoScript){
        byte[] result = Commands.STX;
        result = Util.concatena(result, Commands.COMMAND_C12);

        // Only "71" and "72" add a script constant; any other value gives a frame with only the
        // command.
        if (tpoScript.equals("71"))
            result = Util.concatena(result, Commands.SCRIPT_71);
        else if (tpoScript.equals("72"))
            result = Util.concatena(result, Commands.SCRIPT_72);

        result = Util.concatena(result, Commands.ETX);
        result = Util.concatena(result, Util.getXOR(result));

        return result;

    }



}
