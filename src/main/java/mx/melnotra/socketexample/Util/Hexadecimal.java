/*
 * Converts bytes to uppercase hexadecimal text with static methods. It also parses hexadecimal
 * characters back to an int or to characters, through an instance lookup table that the
 * constructor fills from sMapeo.
 */
package mx.melnotra.socketexample.Util;

import java.util.Hashtable;

public class Hexadecimal {
	
	private static final char CHEXADEC[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	private Hashtable<String, String> hDecimal;
	private Hashtable<String, String> hHexadecimal;
	/**
	 * The columns are the digit, its zero-padded pair and its decimal value. asignaMapeo keys
	 * hHexadecimal by the single digit; it is the only table the shown methods read, and only
	 * uppercase digits are keys.
	 */
	private String sMapeo[][] = {{"0","00","0"},
			{"1","01","1"},
			{"2","02","2"},
			{"3","03","3"},
			{"4","04","4"},
			{"5","05","5"},
			{"6","06","6"},
			{"7","07","7"},
			{"8","08","8"},
			{"9","09","9"},
			{"A","0A","10"},
			{"B","0B","11"},
			{"C","0C","12"},
			{"D","0D","13"},
			{"E","0E","14"},
			{"F","0F","15"}
			};
	
	
	public Hexadecimal(){
		super();
		hDecimal = new Hashtable<String, String>();
		hHexadecimal = new Hashtable<String, String>();
		asignaMapeo();
	}
	
	private void asignaMapeo(){
		for( int i = 0; i < sMapeo.length; i++ ){
			hDecimal.put(sMapeo[i][1], sMapeo[i][2]);
			hHexadecimal.put(sMapeo[i][0], sMapeo[i][2]);
		}
	}
	
	public static String toHexString( byte[] bDato ){
		String sHexa = "";
		int alto = 0;
		int bajo = 0;
		
		for( int i = 0; i < bDato.length; i++ ){
			// Masking before the shift keeps negative bytes in the range 0-15: (byte)0xC1 gives
			// alto 12 and bajo 1, written as "C1".
			alto = (( bDato[i] & 0xF0 ) >> 4 );
			bajo = ( bDato[i] & 0x0F );
			sHexa += CHEXADEC[alto];
			sHexa += CHEXADEC[bajo];
		}
			
		return sHexa;
	}
	
	public static char[] toHexChar( byte[] bDato ){
		int alto = 0;
		int bajo = 0;
		char[] cHexa = new char[ 2 * bDato.length ];
		
		int i,j; 
		for( i = 0 , j = 0; i < bDato.length; i++, j++ ){
			alto = (( bDato[i] & 0xF0 ) >> 4 );
			bajo = ( bDato[i] & 0x0F );
			cHexa[j] = CHEXADEC[alto];
			cHexa[++j] = CHEXADEC[bajo];
		}
			
		return cHexa;
	}
	
	public int HexadecimalDecimal( char[] sHexa ){
		int iDecimal = 0;
		int iPotencia = 0;
		// The loop walks from the rightmost digit with rising powers of 16: "1A" gives 10*1 + 1*16
		// = 26. A lowercase or non-hex character maps to null, and Integer.parseInt then throws
		// NumberFormatException.
		for( int i = sHexa.length - 1; i >= 0; i-- ){
		String sValor = hHexadecimal.get(String.valueOf(sHexa[i]));
		int y = (int) Math.pow(16,(iPotencia ));
			iDecimal += Integer.parseInt(sValor)*y;
			iPotencia++;
		}
		return iDecimal;
	}
	
	public String HexadecimalAscii(char[] sHexadecimal){ 
		String ascii = "";
		for (int z = 0; z < sHexadecimal.length; ){
			// Two characters are read per step, so an odd-length input throws
			// ArrayIndexOutOfBoundsException on the last step.
			char []sHexa=new char[]{sHexadecimal[z++],	sHexadecimal[z++]}; 
			ascii= ascii+String.valueOf (  (char)HexadecimalDecimal(sHexa));  
		}
		return ascii;
		
	}
}
