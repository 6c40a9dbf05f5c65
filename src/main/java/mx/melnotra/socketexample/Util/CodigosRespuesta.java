/*
 * Maps two-character device response codes to Spanish descriptions: the constructor loads the
 * static code table into a Hashtable held by the instance, and lookups read that table by code
 * string.
 */
package mx.melnotra.socketexample.Util;

import java.util.Hashtable;

public class CodigosRespuesta {
	private Hashtable<String, String> hCodigos;

	/**
	 * Each row is {code, description}; the codes are distinct, so loading never overwrites one
	 * entry with another.
	 */
	private static String[][] sCodigos = {
			{"00", "Operacion exitosa"},
			{"01", "Mensaje invalido"},
			{"02", "Formato de datos invalidos"},
			{"06", "TIMEOUT"},
			{"10", "Falla en lectura de chip"},
			{"20", "Tarjeta digitada"},
			{"21", "Use Banda Magnetica"},
			{"23", "Tarjeta removida"},
			{"25", "Tarjeta no soportada"},
			{"26", "Aplicacion invalida"},
			{"27", "Tarjeta operador invalida"},
			{"29", "Tarjeta vencida"},
			{"30", "Fecha invalida"},
			{"50", "Llame a soporte"},
			{"51", "Check Value incorrecto"},
			{"52", "Llave inexistente"},
			{"53", "Problemas de cripto HSM"},
			{"54", "Inicialice llave"},
			{"55", "Firma incorrecta"},
			{"56", "Error en longitud de telecarga"},
			{"60", "comando no permitido"},
			{"61", "Llaves inicializadas. Comando no reconocido"},
			{"62", "No se ha realizado inicializacion de llaves"},
			{"63", "Error de lectura"},
			{"99", "Otra falla"}
	};

	public CodigosRespuesta(){
		this.hCodigos = setCodigosRespuesta();
	}

	/**
	 * Builds and returns a new Hashtable on each call without touching hCodigos, which only the
	 * constructor assigns.
	 */
	public Hashtable<String, String> setCodigosRespuesta(){
		Hashtable<String, String> hCodRespuesta = new Hashtable<>();
		for(int i = 0; i < sCodigos.length; i++)
			hCodRespuesta.put(sCodigos[i][0], sCodigos[i][1]);

		return hCodRespuesta;
	}

	/**
	 * Returns null for a code not in the table, such as "07"; a null code throws
	 * NullPointerException because Hashtable rejects null keys.
	 */
	public String getDescripcionCodigo(String codigo){
		String descripcion = hCodigos.get(codigo);
		return descripcion;
	}

}
