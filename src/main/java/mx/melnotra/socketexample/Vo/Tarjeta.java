/*
 * A mutable holder for the data from one card read, stored as strings, plus two boolean flags. The
 * constructor sets every string to "" except plataforma, which starts at "0". clean returns the
 * card fields to those values but leaves codigoRespuesta and dscCodRespuesta as they were. getFlag
 * is the only method that interprets a field, reading a two-digit code out of the hex text in
 * tagEMV.
 */
package mx.melnotra.socketexample.Vo;

public class Tarjeta {
	
	
	private String track1;
	private String track2;
	private String mensaje;
	private String codigoRespuesta;
	private String dscCodRespuesta;
	/**
	 * getFlag searches this hex text for 9F34 and reads a fixed offset after it.
	 */
	private String tagEMV;
	private String pan;
	private String comando;
	private String name;
	private String tokenEW;
	private String tokenES;
	private String mdoLectura;
	private String tagE1;
	private String tokenR1;
	private String tokenEZ;
	private String tokenEY;
	private String cvv2;
	private String tag9F27;
	private String serie;
	private String c21;
	private String c22;
	private String c23;
	private String tag95;
	private String tagsc20;
	/**
	 * Kept as text, and set to "0" rather than "" by both the constructor and clean.
	 */
	private String plataforma;
	private boolean reverso;
	private boolean retiraTarjeta;
	
	/**
	 * Because every string starts at "", the getters return a non-null value until a setter stores
	 * null.
	 */
	public Tarjeta(){
		super();
		track1 = "";
		track2 = "";
		mensaje = "";
		codigoRespuesta = "";
		dscCodRespuesta = "";
		tagEMV = "";
		pan = "";
		comando = "";
		name = "";
	    tokenEW = "";
	    tokenES = "";
	    mdoLectura = "";
	    tagE1 = "";
	    tokenR1 = "";
	    tokenEZ = "";
        tokenEY = "";
        cvv2 = "";
        tag9F27 = "";
        serie = "";
        c21 = "";
		c22 = "";
		c23 = "";
		tag95 = "";
		tagsc20 = "";
		plataforma = "0";
		reverso = false;
		retiraTarjeta = false;

	}
	
	
	/**
	 * Resets the object for another read; codigoRespuesta and dscCodRespuesta keep their last
	 * values until their setters change them.
	 */
	public void clean(){
		track1 = "";
		track2 = "";
		mensaje = "";
		tagEMV = "";
		pan = "";
		comando = "";
		name = "";
	    tokenEW = "";
	    tokenES = "";
	    mdoLectura = "";
	    tagE1 = "";
	    tokenR1 = "";
	    tokenEZ = "";
	    tokenEY = "";
	    cvv2 = "";
	    tag9F27 = "";
	    c21 = "";
		c22 = "";
		c23 = "";
		tag95 = "";
		tagsc20 = "";
		serie = "";
		plataforma = "0";
		reverso = false;
		retiraTarjeta = false;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getTrack1(){
		return track1;
	}

	public void setTrack1(String track1){
		this.track1 = track1;
	}

	public String getTrack2(){
		return track2;
	}

	public void setTrack2(String track2){
		this.track2 = track2;
	}

	public String getMensaje(){
		return mensaje;
	}

	public void setMensaje(String mensaje){
		this.mensaje = mensaje;
	}

	public String getCodigoRespuesta() {
		return codigoRespuesta;
	}

	public void setCodigoRespuesta(String codigoRespuesta) {
		this.codigoRespuesta = codigoRespuesta;
	}

	public String getDscCodRespuesta() {
		return dscCodRespuesta;
	}

	public void setDscCodRespuesta(String dscCodRespuesta) {
		this.dscCodRespuesta = dscCodRespuesta;
	}

	public String getTagEMV() {
		return tagEMV;
	}

	public void setTagEMV(String tagEMV) {
		this.tagEMV = tagEMV;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getComando() {
		return comando;
	}

	public void setComando(String comando) {
		this.comando = comando;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTokenEW() {
		return tokenEW;
	}

	public void setTokenEW(String tokenEW) {
		this.tokenEW = tokenEW;
	}

	public String getTokenES() {
		return tokenES;
	}

	public void setTokenES(String tokenES) {
		this.tokenES = tokenES;
	}

	public String getMdoLectura() {
		return mdoLectura;
	}

	public void setMdoLectura(String mdoLectura) {
		this.mdoLectura = mdoLectura;
	}

	public String getTagE1() {
		return tagE1;
	}

	public void setTagE1(String tagE1) {
		this.tagE1 = tagE1;
	}

	public String getTokenR1() {
		return tokenR1;
	}

	public void setTokenR1(String tokenR1) {
		this.tokenR1 = tokenR1;
	}

	public String getTokenEZ() {
		return tokenEZ;
	}

	public void setTokenEZ(String tokenEZ) {
		this.tokenEZ = tokenEZ;
	}

	public String getTokenEY() {
		return tokenEY;
	}

	public void setTokenEY(String tokenEY) {
		this.tokenEY = tokenEY;
	}

	public String getCvv2() {
		return cvv2;
	}

	public void setCvv2(String cvv2) {
		this.cvv2 = cvv2;
	}

	public String getTag9F27() {
		return tag9F27;
	}

	public void setTag9F27(String tag9F27) {
		this.tag9F27 = tag9F27;
	}

	public String getC21() {
		return c21;
	}

	public void setC21(String c21) {
		this.c21 = c21;
	}

	public String getC22() {
		return c22;
	}

	public void setC22(String c22) {
		this.c22 = c22;
	}

	public String getC23() {
		return c23;
	}

	public void setC23(String c23) {
		this.c23 = c23;
	}

	public String getTag95() {
		return tag95;
	}

	public void setTag95(String tag95) {
		this.tag95 = tag95;
	}

	public String getTagsc20() {
		return tagsc20;
	}

	public void setTagsc20(String tagsc20) {
		this.tagsc20 = tagsc20;
	}



	public String getPlataforma() {
		return plataforma;
	}

	public void setPlataforma(String plataforma) {
		this.plataforma = plataforma;
	}

	public boolean isReverso() {
		return reverso;
	}

	public void setReverso(boolean reverso) {
		this.reverso = reverso;
	}


	public boolean isRetiraTarjeta() {
		return retiraTarjeta;
	}

	public void setRetiraTarjeta(boolean retiraTarjeta) {
		this.retiraTarjeta = retiraTarjeta;
	}

	/**
	 * Returns "00" only when the two characters at the chosen offset after the first 9F34 are
	 * "02". Every other case returns "01", including when 9F34 is absent.
	 */
	public String getFlag(){
		int aux = this.tagEMV.indexOf("9F34");
		if(aux < 0)
			return "01";
		// The offset skips 4 tag characters, 2 length characters and 4 more value characters. With
		// tagEMV "9F34031E0302", aux is 0 and substring(10, 12) is "02", so the result is "00". If
		// fewer than 12 characters remain from the match start, substring throws
		// StringIndexOutOfBoundsException.
		String tipoFirma = this.tagEMV.substring(aux + 10, aux + 12);
		if(tipoFirma.equals("02"))
			return "00";
		else
			return "01";
	}
}
