/*
 * Completes a card transaction with a pinpad over either a WiFi or a Bluetooth connection service,
 * chosen once in the constructor. run may first send an issuer script as a C25 command followed by
 * C12. It then sends C54 with the authorization data and reads the reply within a time limit. Tag
 * 9F27 decides whether a reversal is flagged, and a C14 command with a token can follow. After
 * each command it checks a single ACK byte, reads the reply and hands it to a matching Escucha
 * parser that fills the shared Tarjeta. verifica and modifica read and rewrite flags in a
 * properties file.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Listeners.EscuchaC12;
import mx.melnotra.socketexample.Listeners.EscuchaC14;
import mx.melnotra.socketexample.Listeners.EscuchaC25;
import mx.melnotra.socketexample.Listeners.EscuchaC54;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Constants;
import mx.melnotra.socketexample.Util.Hexadecimal;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class Termina implements Constants {
	WiFiConnectionService wiFiConnectionService;
	BluetoothConnectionService bluetoothConnectionService;
	/**
	 * Starts true, so the WiFi service is used unless only the Bluetooth service was given; if
	 * both or neither are given, the value stays true.
	 */
	boolean wifi = true;
	Tarjeta tarjeta;
	MostrarPantalla mostrarPantalla;

	public Termina(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService,
			Tarjeta tarjeta) {
		super();
		this.wiFiConnectionService = wiFiConnectionService;
		this.bluetoothConnectionService = bluetoothConnectionService;
		this.tarjeta = tarjeta;
		// Only the two cases with exactly one non-null service change the flag; every later write
		// and read goes through the service this flag selects.
		if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null) {
			this.wifi = true;
		} else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null) {
			this.wifi = false;
		}
	}

	/**
	 * Returns a map with a single entry: the key false with an error message on the first failing
	 * step, or true with a success message once every step has passed.
	 */
	public Map<Boolean, String> run(String cdAutorizacion, String script, String criptograma, String cdRespuesta,
			String ingreso, String banderaLlave, String banderaBines, String tokenET, String telecarga, String negocio) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		Log.d("Termina", "Comando C54");
		String tipo = "";
		String longitud = "";
		String numero = "";
		String[] data = new String[2];
		String comando = "";
		// verifica yields "" rather than null when the key is missing or the file cannot be read,
		// so these stored values are never null.
		String banderaActual = verifica("banderaLlave");
		String telecargaActual = verifica("telecarga");
		Log.d("Termina", "run-> cdAutorizacion: " + cdAutorizacion);
		Log.d("Termina", "run-> script: " + script);
		Log.d("Termina", "run-> criptograma: " + criptograma);
		Log.d("Termina", "run-> cdRespuesta: " + cdRespuesta);
		Log.d("Termina", "run-> ingreso: " + ingreso);
		Log.d("Termina", "run-> banderaLlave: " + banderaLlave);
		Log.d("Termina", "run-> tokenET: " + (tokenET != null ? "****" : null));
		Log.d("Termina", "run-> banderaBines: " + banderaBines);
		
		// A stored flag that is already "1" is never overwritten; any other stored value is
		// replaced by the caller's value when that value is non-null.
		if (banderaActual != null && !banderaActual.equals("1") && banderaLlave != null) {
			modifica("banderaLlave", banderaLlave);
		}
		if (telecargaActual != null && !telecargaActual.equals("1") && telecarga != null) {
			modifica("telecarga", telecarga);
		}
		// A response code other than "00" sends C54 with an empty authorization code, and that
		// empty code also keeps the 9F27 check below from flagging a reversal.
		if (cdRespuesta != null && !cdRespuesta.equals("00")) {
			cdAutorizacion = "";
		}
		
		// The script is laid out as two characters of type, two hexadecimal length characters and
		// then the command body, so it needs at least four characters or substring throws.
		if (script != null && script.length() > 0) {
			comando = script.substring(4);
			tipo = script.substring(0, 2);
			longitud = script.substring(2, 4);
			Hexadecimal oHexa = new Hexadecimal();
			// The two length characters go through HexadecimalDecimal, and the result is
			// left-padded with zeros to three digits; a result of 16 becomes "016".
			longitud = String.valueOf(oHexa.HexadecimalDecimal(longitud.toCharArray()));
			while (longitud.length() < 3) {
				longitud = "0" + longitud;
			}
			Log.d("Longitud Script", longitud);
			// A body of 249 characters or fewer is sent with "01", and a longer one with "02".
			if (comando.length() <= 249) {
				numero = "01";
			} else {
				numero = "02";
			}
			if (wifi) {
				wiFiConnectionService.writePort(Commands.setComandoC25(tipo.getBytes(), numero.getBytes(),
						longitud.getBytes(), comando));
			} else {
				bluetoothConnectionService.writePort(Commands.setComandoC25(tipo.getBytes(), numero.getBytes(),
						longitud.getBytes(), comando));
			}
			try {
				if (wifi) {
					// readPortSimple returns one value that must equal the first ACK byte; any
					// other value means the pinpad rejected the command and the run stops.
					if (wiFiConnectionService.readPortSimple() != ACK[0]) {
						result.put(false, "Comando C25 no recibido por Pinpad");
						return result;
					}
				} else {
					if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
						result.put(false, "Comando C25 no recibido por Pinpad");
						return result;
					}
				}
			} catch (IOException e) {
				Log.d("Termina ", "openPort->IOException:" + e.getMessage());
				result.put(false, "Error, Pinpad no esta devolviendo datos");
				return result;
			}
			byte[] dataC25 = null;
			try {
				if (wifi) {
					dataC25 = wiFiConnectionService.readPortZ11();
				} else {
					dataC25 = bluetoothConnectionService.readPortZ11();
				}
			} catch (IOException e) {
				Log.d("Termina ", "openPort->IOException:" + e.getMessage());
				result.put(false, "Error, Pinpad no esta devolviendo datos");
				return result;
			}
			// EscuchaC25 stores its parsed fields in tarjeta, so C12 is sent only after the C25
			// reply has been consumed.
			if (dataC25 != null) {
				EscuchaC25 escuchaC25 = new EscuchaC25(wiFiConnectionService, bluetoothConnectionService, tarjeta);
				escuchaC25.parse(dataC25);
			} else {
				result.put(false, "Error, App no recibio datos de la Pinpad");
				return result;
			}
			// C12 reuses the type taken from the script header.
			if (wifi) {
				wiFiConnectionService.writePort(Commands.setComandoC12(tipo));
			} else {
				bluetoothConnectionService.writePort(Commands.setComandoC12(tipo));
			}
			try {
				if (wifi) {
					if (wiFiConnectionService.readPortSimple() != ACK[0]) {
						result.put(false, "Comando C12 no recibido por Pinpad");
						return result;
					}
				} else {
					if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
						result.put(false, "Comando C12 no recibido por Pinpad");
						return result;
					}
				}
			} catch (IOException e) {
				Log.d("Termina ", "openPort->IOException:" + e.getMessage());
				result.put(false, "Error, Pinpad no esta devolviendo datos");
				return result;
			}
			byte[] dataC12 = null;
			try {
				if (wifi) {
					dataC12 = wiFiConnectionService.readPortC12();
				} else {
					dataC12 = bluetoothConnectionService.readPortC12();
				}
			} catch (IOException e) {
				Log.d("Termina ", "openPort->IOException:" + e.getMessage());
				result.put(false, "Error, Pinpad no esta devolviendo datos");
				return result;
			}
			if (dataC12 != null) {
				EscuchaC12 escuchaC12 = new EscuchaC12(wiFiConnectionService, bluetoothConnectionService, tarjeta);
				escuchaC12.parse(dataC12);
			} else {
				result.put(false, "Error, App no recibio datos de la Pinpad");
				return result;
			}
		}
		if (wifi) {
			// ingreso is parsed here with Integer.parseInt; a null or non-numeric value throws
			// NumberFormatException, which this method does not catch.
			wiFiConnectionService.writePort(Commands.setComandoC54(cdAutorizacion, criptograma, cdRespuesta, Integer.parseInt(ingreso)));
		} else {
			bluetoothConnectionService.writePort(Commands.setComandoC54(cdAutorizacion, criptograma, cdRespuesta,
					Integer.parseInt(ingreso)));
		}
		try {
			if (wifi) {
				if (wiFiConnectionService.readPortSimple() != ACK[0]) {
					result.put(false, "Comando C54 no recibido por Pinpad");
					return result;
				}
			} else {
				if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
					result.put(false, "Comando C54 no recibido por Pinpad");
					return result;
				}
			}
		} catch (IOException e) {
			Log.d("Termina ", "openPort->IOException:" + e.getMessage());
			result.put(false, "Error, Pinpad no esta devolviendo datos");
			return result;
		}
		byte[] dataC54 = null;
		// The read runs on its own thread so the caller can stop waiting. An IOException thrown by
		// readPort inside call reaches the catch below wrapped in an ExecutionException.
		FutureTask<byte[]> timeoutTask = null;
		try {
			// Read the C54 response on a separate thread so it can be abandoned after 90 seconds
			timeoutTask = new FutureTask<byte[]>(new Callable<byte[]>() {
				@Override
				public byte[] call() throws Exception {
					byte[] mByteArray = null;
					if (wifi) {
						mByteArray = wiFiConnectionService.readPort();
					} else {
						mByteArray = bluetoothConnectionService.readPort();
					}
					return mByteArray;
				}
			});
			new Thread(timeoutTask).start();
			// Blocks for at most 90 seconds; a timeout, an interruption or a failed read all lead
			// to the same branch.
			dataC54 = timeoutTask.get(90, TimeUnit.SECONDS);
		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			Log.d("Termina ", "readPort->TimeoutException:" + e.getMessage());
			// Cancelling with true interrupts the reader thread. Then an ACK is written to the
			// pinpad, the card is marked for removal and the run ends with the "reverso 22"
			// message.
			timeoutTask.cancel(true);
			result.put(false, "Error, reverso 22");
			if (wifi) {
				wiFiConnectionService.writePort(Commands.ACK);
			} else {
				bluetoothConnectionService.writePort(Commands.ACK);
			}
			tarjeta.setRetiraTarjeta(true);
			return result;
		}
		if (dataC54 != null) {
			EscuchaC54 escuchaC54 = new EscuchaC54(wiFiConnectionService, bluetoothConnectionService, tarjeta);
			escuchaC54.parse(dataC54);
		} else {
			result.put(false, "Error, App no recibio datos de la Pinpad");
			return result;
		}
		// A reversal is flagged only when 9F27 starts with "0" and the authorization code is
		// non-empty. For example, "00" with code "123456" sets reverso, while "40" or "00" with an
		// empty code does not.
		if (tarjeta.getTag9F27() != null && tarjeta.getTag9F27().length() > 0) {
			String inicio = tarjeta.getTag9F27().substring(0, 1);
			Log.d("Termina ", "run->TAG 9F27:" + tarjeta.getTag9F27());
			if (inicio.equals("0") && cdAutorizacion.length() != 0) {
				data[0] = "";
				data[1] = "1";
				tarjeta.setReverso(true);
			} else {
				data[0] = "";
				data[1] = "0";
			}
		} else {
			data[0] = "";
			data[1] = "0";
		}
		Log.d("Termina ", "run->reverso:" + tarjeta.isReverso());
		// The C14 step runs only when banderaBines is exactly "1". A null token becomes "", which
		// takes the invalid-token branch without sending anything.
		if (banderaBines != null && banderaBines.equals("1")) {
			if (tokenET == null) {
				tokenET = "";
			}
			if (tokenET != null && tokenET.length() > 0) {
				if (wifi) {
					wiFiConnectionService.writePort(Commands.getComandoC14(tokenET));
				} else {
					bluetoothConnectionService.writePort(Commands.getComandoC14(tokenET));
				}
				try {
					if (wifi) {
						if (wiFiConnectionService.readPortSimple() != ACK[0]) {
							result.put(false, "Comando C14 no recibido por Pinpad");
							return result;
						}
					} else {
						if (bluetoothConnectionService.readPortSimple() != ACK[0]) {
							result.put(false, "Comando C14 no recibido por Pinpad");
							return result;
						}
					}
				} catch (IOException e) {
					Log.d("Termina ", "openPort->IOException:" + e.getMessage());
					result.put(false, "Error, Pinpad no esta devolviendo datos");
					return result;
				}
				byte[] dataC14 = null;
				try {
					if (wifi) {
						// Unlike C54, this reply is read on the calling thread with no time limit.
						dataC14 = wiFiConnectionService.readPort();
					} else {
						dataC14 = bluetoothConnectionService.readPort();
					}
				} catch (IOException e) {
					Log.d("Termina ", "openPort->IOException:" + e.getMessage());
					result.put(false, "Error, Pinpad no esta devolviendo datos");
					return result;
				}
				if (dataC14 != null) {
					EscuchaC14 escuchaC14 = new EscuchaC14(wiFiConnectionService, bluetoothConnectionService, tarjeta);
					escuchaC14.parse(dataC14);
					// The message that EscuchaC14 leaves in tarjeta is copied into data[0].
					data[0] = tarjeta.getMensaje();
					data[1] = "0";
				} else {
					result.put(false, "Error, App no recibio datos de la Pinpad");
					return result;
				}
			} else {
				data[0] = "Error en la carga de bines, token ET invalido";
				data[1] = "0";
			}
		}
		// Reached after C54, and C25, C12 and C14 when they ran, each returned both an ACK and a
		// reply.
		result.put(true, "ejecuci\u00f3n exitosa");
		return result;
	}

	/**
	 * Loads the whole properties file, sets one key and writes every entry back to the same path
	 * with a "Bandera de llaves" header. If the file cannot be read, the IOException is only
	 * logged and nothing is written.
	 */
	public void modifica(String parametro, String valor) {
		Properties properties = new Properties();
		String bandera = "";
		try (FileInputStream entrada = new FileInputStream("c:\\adquira\\config\\pinpad.config")) {
			properties.load(entrada);
			bandera = properties.getProperty(parametro);
			if (bandera != null) {
				Log.d("Termina", "llave: -->" + bandera + "<--");
			}
			properties.setProperty(parametro, valor);
			// The output stream is opened while the input stream is still open; this works because
			// load has already read the full contents into properties.
			FileOutputStream output = new FileOutputStream("c:\\adquira\\config\\pinpad.config");
			properties.store(output, "Bandera de llaves");
			output.close();
		} catch (IOException e) {
			Log.d("Termina", "No se cargo el archivo de properties");
		}
	}

	/**
	 * Returns the stored value for the key, or "" when the key is missing or the file cannot be
	 * opened or read, so callers never receive null.
	 */
	public String verifica(String parametro) {
		Properties properties = new Properties();
		String bandera = "";
		try (FileInputStream entrada = new FileInputStream("c:\\adquira\\config\\pinpad.config")) {
			properties.load(entrada);
			bandera = properties.getProperty(parametro);
			if (bandera == null) {
				bandera = "";
			}
		} catch (IOException e) {
			Log.d("Termina", "No se cargo el archivo de properties");
		}
		return bandera;
	}

}
