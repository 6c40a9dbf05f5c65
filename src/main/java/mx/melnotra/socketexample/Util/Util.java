/*
 * Byte helpers for building and checking messages. getXOR computes a check byte over all bytes but
 * the first, isValidLrc recomputes it for a received block, and stringToHexArray packs hex text
 * into bytes and appends that check byte. The other methods join arrays, split an int into two
 * bytes, validate an amount string and log bytes as hex.
 */
package mx.melnotra.socketexample.Util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    public static byte getXOR( byte[] cadena ){
        int resultado = 0;
        // Starting at index 1 leaves the first byte out of the check, so an array of zero or one
        // byte returns 0.
        for(int i = 1; i < cadena.length; i++) {
            resultado ^= cadena[i];
        }
        return (byte)resultado;
    }

    /**
     * Both inputs are left unchanged; the result is a new array with argInicial's bytes first.
     */
    public static byte[] concatena( byte[] argInicial, byte[] argFinal ){
        byte[] concatenado = new byte[ argInicial.length + argFinal.length ];
        for( int i = 0; i < argInicial.length; i++ )
            concatenado[i] = argInicial[i];
        for( int i = argInicial.length, j = 0; i < argInicial.length + argFinal.length; i++, j++ )
            concatenado[i] = argFinal[j];
        return concatenado;
    }

    public static byte[] concatena( byte[] arreglo, byte elemento ){
        byte[] concatenado = new byte[ arreglo.length + 1 ];
        for( int i = 0; i < arreglo.length; i++ )
            concatenado[i] = arreglo[i];
        concatenado[ arreglo.length ] = elemento;
        return concatenado;
    }

    /**
     * The last byte is taken as the check byte and recomputed with getXOR over the rest, which
     * also skips the first byte. An empty block throws ArrayIndexOutOfBoundsException, and a
     * one-byte block is valid only if that byte is 0.
     */
    public static boolean isValidLrc(byte[] bloque){

        //obtener LRC obtenido pos bloque
        byte lrc = bloque[bloque.length-1];
        Log.d("valor lrc", String.format("0x%02X", lrc));

        //Obtener bloque nuevo sin lrc para poder calcularlo y compararlo, para saber si son los validos
        byte lrcC[] = new byte[bloque.length - 1];
        for (int  i = 0; i<= (bloque.length-2); i++){
            lrcC[i] = bloque[i];
        }

        //Aqui obtenemos el lrc de nuestro lrcC ya definido
        byte lrcNew = Util.getXOR(lrcC);

        //Lo imprimimos como texto para saber que puede haber dado de calculo
        Log.d("valor lrc calc", String.format("0x%02X", lrcNew));

        //Validaciones para ver si nuestro lrcNevo es igual al lrc obtenido desde el bloque
        if (lrcNew == lrc){
            Log.d("valores result","Los valores son correctos");
            return true;
        }else{
            Log.d("valores result","Los valores no son correctos");
            return  false;
        }
    }

    public static void transform( byte[] comando, String value ){
        if(comando != null){
            StringBuilder sb = new StringBuilder();
            for( byte b: comando )
                sb.append( String.format("%02X ", b ) );

            Log.d("Util", "Transform: String " + value);
            Log.d("Util","------------------------------->" + sb.toString());
        }else{
            Log.d("Util", "Transform: String " + value);
            Log.d("Util","-------------------------------> Data null" );
        }

    }

    public static boolean validaMonto( String monto ){
        boolean valido = false;
        // The pattern is anchored at both ends, so find() matches only the whole string: 1 to 12
        // digits, a dot and exactly two decimals. For example, "0.50" passes, while "12.5" and
        // "1,000.00" fail.
        Pattern patron = Pattern.compile("^[0-9]{1,12}\\.[0-9]{2}$");
        Matcher validador = patron.matcher( monto );
        if( validador.find() )
            valido = true;
        return valido;
    }


    public static byte[] toHexArray( int decimal ){
        byte[] result = new byte[2];
        // Only the low 16 bits are kept, high byte first: 74 gives {0x00, 0x4A} and 65536 gives
        // {0x00, 0x00}.
        result[0] = (byte) ((decimal & 0xFF00) >> 8);
        result[1] = (byte) ((decimal & 0x00FF) >> 0);
        return result;
    }

    public static byte[] stringToHexArray( String cripto ){

        byte bcriptograma[] = cripto.getBytes();
        // Each pair of hex characters makes one byte, so an odd-length string overruns criptoBCD,
        // and a non-hex character throws NumberFormatException.
        byte criptoBCD[] = new byte[ bcriptograma.length / 2 ];

        for (int i = 0, j = 0; i < bcriptograma.length; j++) {

            criptoBCD[j] = (byte) ( ( Integer.parseInt(String.valueOf((char) bcriptograma[i++]), 16) << 4 ) | ( Integer.parseInt(String.valueOf((char) bcriptograma[i++]), 16) ));

        }
        // The appended byte comes from getXOR, which skips the first packed byte: "0102" packs to
        // {0x01, 0x02} and returns {0x01, 0x02, 0x02}.
        byte[] result = concatena( criptoBCD, Util.getXOR(criptoBCD) );
        return result;
    }
}
