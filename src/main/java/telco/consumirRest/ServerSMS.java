/*
 * Sends outbound SMS batches as JSON over HTTP POST and stores one InfoMensaje per recipient
 * through the DAO bean "telcosComunicacion". Each constructor reads wsRest.properties for one of
 * two send paths. The four-argument one feeds procesarMensajes, which posts an smsList envelope
 * with source and password and tags every record with the returned UUIDTransaction. The
 * six-argument one feeds procesarMensajesParaInfoBip, which first requests a token, builds a bulk
 * document around a generated bulkId and stores records only when the reply maps to "OK". Both
 * paths group consecutive responses that share a text, and every JSON body is built by string
 * concatenation with text values escaped through aJson.
 */
package telco.consumirRest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import telco.context.Context;
import telco.dataSourceDAO.DataSourceDAO;
import telco.dataSourceImpl.DataSourceImpl;
import telco.objetos.InfoMensaje;
import telco.objetos.Respuesta;
import telco.utilidades.Utilidades;

public class ServerSMS {

	/**
	 * Base URL; the envio, estadisticas and reporte routes are appended to it by plain
	 * concatenation, so any separator must already be in one of the two parts.
	 */
	private String targetURL = "";
	private String strRutaEnvio = "";
	private String strRutaEstadisticas = "";
	private String strRutaReporte = "";
	private String strSource = "";
	private String strPassword = "";
	private int intPrioridad;
	private int intTiempo;
	private final String empresaCod;
	/**
	 * Replaced by the constructor argument; each entry with a non-null number becomes one
	 * recipient and one stored record.
	 */
	private List<Respuesta> respuestas = new ArrayList<Respuesta>();
	private String numeroOrigen;
	private final String origen;
	private final String codigoMensaje;
	/**
	 * Reassigned for every recipient, so it only ever holds the latest record; listInfoMsg keeps
	 * all of them.
	 */
	private InfoMensaje infoMensaje;

	private String ip;
	private String usrCreacion;

	/**
	 * Looked up from Context at the start of each process method, not in the constructors.
	 */
	private DataSourceDAO dataSComun;

	static Logger logger = LogManager.getLogger(ServerSMS.class);
	/**
	 * Never cleared, so it holds every record built by any earlier process call on the same
	 * instance, and each later call stores all of them.
	 */
	private final List<InfoMensaje> listInfoMsg = new ArrayList<InfoMensaje>();

	//variables para API INFO BIP
	//variables para generar token
	private String strUrlToken;
	private String strUserToken;
	private String strPassToken;
	private String strNameToken;
	/**
	 * Name of the status field in the token reply; generaToken reads the token only when this
	 * field equals "OK".
	 */
	private String strNombreRespuestaToken;
	/**
	 * Name of the field in the token reply that carries the token itself.
	 */
	private String strParametroToken;

	//variables para que consume el web service
	private String strUrlSmsMasivoEnviar;
	private String strUser;
	private String strName;
	private String strTipoOriginId;
	private String strProceso;
	private boolean boolFlash;
	private boolean boolIntermediateReport;
	private String strNotifyUrl;
	private String strNotifyContentType;
	private String strCallbackData;
	private int intValidityPeriod;
	private String strNoSalida;
	private String strMensajeSalida;
	private String strFrom;
	/**
	 * SimpleDateFormat pattern for each message's sendAt, applied when the message object is
	 * built.
	 */
	private String strFormatoFechaMessage;
	/**
	 * Name of the field in the send reply that generarTransaccion compares with the string "200".
	 */
	private String strRespuestaSMS;
	/**
	 * SimpleDateFormat pattern used for the prefix of each bulkId.
	 */
	private String strFormatoFechaBulkId;
	/**
	 * Inserted unquoted into each recipient entry by formarSMS, so it must already be a valid JSON
	 * literal; when it is null the entry gets the literal null.
	 */
	private String strSmsbox;

	/**
	 * Reads only the settings used by procesarMensajes; the token and bulk fields stay null, false
	 * or 0, so procesarMensajesParaInfoBip needs the six-argument constructor.
	 */
	public ServerSMS(List<Respuesta> respuestas, String origen, String codigo, String empresaCod) {
		super();
		this.respuestas = respuestas;
		this.origen = origen;
		this.codigoMensaje = codigo;
		this.empresaCod = empresaCod;

		// A missing or non-numeric intPrioridad or intTiempo makes parseInt throw, which ends the
		// JVM with exit status 1. If leerProperties returns null, every field keeps its initial
		// value.
		try {
			Properties prop = Utilidades.leerProperties("wsRest.properties");
			if (prop != null) {
				targetURL = prop.getProperty("targetURL");
				strRutaEnvio = prop.getProperty("strRutaEnvio");
				strRutaEstadisticas = prop.getProperty("strRutaEstadisticas");
				strRutaReporte = prop.getProperty("strRutaReporte");
				strSource = prop.getProperty("strSource");
				strPassword = prop.getProperty("strPassword");
				intPrioridad = Integer.parseInt(prop.getProperty("intPrioridad"));
				intTiempo = Integer.parseInt(prop.getProperty("intTiempo"));
                                strSmsbox = prop.getProperty("strSmsbox");
			}

		} catch (Exception e) {
			logger.error("Parametros de WS no reconocidos: " + e.toString(), e);
			System.exit(1);
		}
	}

	/**
	 * Reads only the token and bulk settings; targetURL, routes, source and password keep "",
	 * strSmsbox stays null and priority and time stay 0, so this instance suits
	 * procesarMensajesParaInfoBip and not procesarMensajes. The ip value is later sent as
	 * originID.
	 */
	public ServerSMS(List<Respuesta> respuestas, String origen, String codigo, String empresaCod, String ip,
			String usrCreacion) {
		super();
		this.respuestas = respuestas;
		this.origen = origen;
		this.codigoMensaje = codigo;
		this.empresaCod = empresaCod;
		this.ip = ip;
		this.usrCreacion = usrCreacion;

		try {
			logger.info("Leyendo properties para InfoBip : wsRest.properties");
			Properties prop = Utilidades.leerProperties("wsRest.properties");
			if (prop != null) {
				this.strUrlToken = prop.getProperty("strUrlToken");
				this.strUserToken = prop.getProperty("strUserToken");
				this.strPassToken = prop.getProperty("strPassToken");
				this.strParametroToken = prop.getProperty("strParametroToken");
				this.strNameToken = prop.getProperty("strNameToken");
				this.strNombreRespuestaToken = prop.getProperty("strNombreRespuestaToken");

				this.strUrlSmsMasivoEnviar = prop.getProperty("urlSmsMasivoEnviar");
				this.strUser = prop.getProperty("user");
				this.strName = prop.getProperty("sourceName");
				this.strTipoOriginId = prop.getProperty("sourceTipoOriginId");
				this.strProceso = prop.getProperty("dataProceso");
				this.boolFlash = Boolean.parseBoolean(prop.getProperty("destinationsFlash"));
				this.boolIntermediateReport = Boolean.parseBoolean(prop.getProperty("destinationsIntermadiaReport"));
				this.strNotifyUrl = prop.getProperty("destinationsNotifyUrl");
				this.strNotifyContentType = prop.getProperty("destinationsNotifyContentType");
				this.strCallbackData = prop.getProperty("destinationsCallback");
				// Same exit path as the other constructor: a missing or non-numeric
				// destinationsValidityPeriod ends the JVM, while missing boolean keys simply parse
				// to false.
				this.intValidityPeriod = Integer.parseInt(prop.getProperty("destinationsValidityPeriod"));
				this.strNoSalida = prop.getProperty("dataNoSalida");
				this.strMensajeSalida = prop.getProperty("dataMensajeSalida");
				this.strFrom = prop.getProperty("dataFrom");
				this.strFormatoFechaMessage = prop.getProperty("strFormatoFechaMessage");
				this.strRespuestaSMS = prop.getProperty("strRespuestaSMS");
				this.strFormatoFechaBulkId = prop.getProperty("strFormatoFechaBulkId");
			}

		} catch (Exception e) {
			logger.error("Parametros de WS no reconocidos: " + e.toString(), e);
			System.exit(1);
		}
	}

	/**
	 * Formats one group and appends it to the comma-separated list, e.g. "" plus {A} gives {A},
	 * then {A} plus {B} gives {A},{B}. An empty phone list still yields an entry with an empty
	 * "to" array.
	 */
	private String unirMensajes(String smsList, String strMensaje, ArrayList<Telefono> arrTelefonos) {
		String sms = formarSMS(strMensaje, arrTelefonos, intPrioridad, intTiempo);
		if (smsList.equals(""))
			smsList = sms;
		else {
			smsList += "," + sms;
		}
		return smsList;
	}

	public void procesarMensajes() {
		
		// Fetched before the loop; records are only written after the single HTTP call has
		// returned.
		dataSComun = Context.getBean("telcosComunicacion", DataSourceImpl.class);

		String strMensaje = "";
		ArrayList<Telefono> arrTelefonos = new ArrayList<Telefono>();
		String smsList = "";

		// Only consecutive responses with the same text share one entry: texts A, A, B, A yield
		// three entries with 2, 1 and 1 numbers. A response without a number is skipped; its text
		// seeds strMensaje only while the group has no number yet, so no group is sent empty.
		for (Respuesta resp : respuestas) {
			if (strMensaje.equals("") || arrTelefonos.isEmpty())
				strMensaje = resp.getMensaje();

			if (resp.getNumero() != null) {
				// A change of text closes the current group, formatting it into smsList, and this
				// response starts a new group with its own text.
				if (!strMensaje.equals(resp.getMensaje())) {
					smsList = unirMensajes(smsList, strMensaje, arrTelefonos);

					strMensaje = resp.getMensaje();
					arrTelefonos = new ArrayList<Telefono>();
				}

				Telefono tel = new Telefono(resp.getNumero());
				arrTelefonos.add(tel);

				logger.info("Numero  envio: " + resp.getNumero() + "  Mensaje envio: " + resp.getMensaje() //
						+ " por : WS");

				// numeroOrigen is only a scratch field here and is reset to "" for every record.
				numeroOrigen = "";
				infoMensaje = new InfoMensaje();
				infoMensaje.setCodigoMensaje(codigoMensaje);
				infoMensaje.setEstadoMensaje("Pendiente");
				infoMensaje.setRespuestaEquipo("");
				infoMensaje.setElementoId(null);
				infoMensaje.setFechaCreacion(Utilidades.getDate("", ""));
				infoMensaje.setNumeroDestino(resp.getNumero());
				infoMensaje.setNumeroOrigen(numeroOrigen);
				infoMensaje.setTipoMensaje("OUT");
				infoMensaje.setOrigenMensaje(origen);
				infoMensaje.setMensaje(resp.getMensaje());
				infoMensaje.setDocComId(resp.getIdDocCom());
				infoMensaje.setEmpresaCod(empresaCod);
				infoMensaje.setPuerto("");
				infoMensaje.setModulo("");

				listInfoMsg.add(infoMensaje);
			}
		}

		// The last open group is only flushed here. With no responses at all, an entry with text
		// "" and an empty "to" array is still sent.
		smsList = unirMensajes(smsList, strMensaje, arrTelefonos);

		// A non-200 status throws RuntimeException out of this method, so no record is stored. A
		// null reply (IOException) reaches the JSON parser below and fails there.
		String respuesta = sendSMS(smsList);

		String idTransaccion = "";
		try {
			JSONObject jObject = new JSONObject(respuesta);
			idTransaccion = jObject.getString("UUIDTransaction");
		} catch (Exception ex) {
			idTransaccion = ex.toString();
			// Any parse failure or missing UUIDTransaction stores the exception text instead, cut
			// to its first 40 characters: a 65-character message keeps characters 0 to 39.
			idTransaccion = idTransaccion.length() > 40 ? idTransaccion.substring(0, 40) : idTransaccion;
		}

		// Every record of the batch gets the same transaction id or error text.
		for (InfoMensaje info : listInfoMsg) {
			info.setRespuestaEquipo(idTransaccion);

			// Guardar registro en la base de datos por cada mensaje.
			dataSComun.create(info);
		}
		logger.info("-- Se finaliza comunicacion --");
	}
	
	/**
	 * Builds one smsList entry. For text "Hola", numbers 0991 and 0992, smsbox 1, priority 2 and
	 * validity 3 it yields
	 * {"text":"Hola","to":[{"value":"0991","smsbox":1},{"value":"0992","smsbox":1}],"priority":2,"validity":3},
	 * plus padding spaces. Numbers and text are quoted; priority, validity and smsbox are not.
	 */
	public String formarSMS(String strMensaje, ArrayList<Telefono> arrayNumerosAndOper, int intPriority,
			int intValidity) {
		StringBuilder sbTelefonos = new StringBuilder();
		for (int i = 0; i < arrayNumerosAndOper.size(); i++) {
			Telefono tel = arrayNumerosAndOper.get(i);
			if (i > 0)
				sbTelefonos.append(",");
			sbTelefonos.append("{\"value\":").append(aJson(tel.getStrNumero())).append(",");
			sbTelefonos.append("\"smsbox\":").append(strSmsbox).append("}");
		}

		return "    {" + //
				"      \"text\":" + aJson(strMensaje) + "," + //
				"      \"to\":[" + sbTelefonos.toString() + "]," + //
				"      \"priority\":" + intPriority + "," + //
				"      \"validity\":" + intValidity + "" + //
				"    }";
	}

	/**
	 * Wraps the comma-joined entries in the envelope with source and password and posts it to
	 * targetURL plus strRutaEnvio; the raw reply, or null, goes back to the caller.
	 */
	private String sendSMS(String strSmsList) {

		String input = "{" + //
				"  \"source\":" + aJson(strSource) + "," + //
				"  \"password\":" + aJson(strPassword) + "," + //
				"  \"smsList\":[" + strSmsList + "" + //
				"  ]" + //
				"}";

		return ServerSMS.generarPeticion(targetURL + strRutaEnvio, input);
	}

	/**
	 * Returns the body on HTTP 200 and null on any IOException; any other status throws
	 * RuntimeException to the caller. The body is sent in UTF-8.
	 */
	public static String generarPeticion(String strUrl, String strParametros) {

		try {
			// Los parametros llevan credenciales, por eso solo se registra la URL
			logger.info("*****generarPeticion a: ***" + strUrl);
			URL targetUrl = new URL(strUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) targetUrl.openConnection();
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");

			// setDoOutput(true) must come before getOutputStream, which opens the connection and
			// sends the body before any status is read.
			OutputStream outputStream = httpConnection.getOutputStream();
			outputStream.write(strParametros.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
			outputStream.close();

			logger.info("*****obteniendo respuesta****" + httpConnection.getResponseCode());

			// HttpURLConnection caches the status after the first getResponseCode call, so the
			// repeated calls do not repeat the request. Any status other than 200, including 201,
			// is treated as a failure.
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				int codigo = httpConnection.getResponseCode();
				httpConnection.disconnect();
				throw new RuntimeException("Failed : HTTP error code : " + codigo + " ; En : " + strUrl);
			}

			// The reply is decoded with the platform default charset, unlike the UTF-8 request
			// body.
			String result = ServerSMS.convertStreamToString(httpConnection.getInputStream());

			httpConnection.disconnect();

			logger.info("*****generarPeticion 222*********" + result);

			return result;
		} catch (IOException e) {
			logger.error("generarPeticion -> IO: " + e.toString(), e);
		}
		return null;
	}
	
	/**
	 * Posts with browser-like headers, the platform default encoding for the body and one-second
	 * connect and read timeouts. All three switch branches open the same input stream. For a 4xx
	 * or 5xx status HttpURLConnection throws IOException from getInputStream, so those statuses,
	 * like a timeout, return null. Reply lines are joined without separators and one "\n" is
	 * appended at the end.
	 */
	public static String generarPeticionprueba(String strUrl, String strParametros) {

		try {
	
			logger.info("*****generarPeticionprueba a: ***");	
	     

	        int codRespuesta=0;    
	        URL url = null;
	        URLConnection connection = null;
	        HttpURLConnection httpConn = null;
	        OutputStream out = null;
	        InputStreamReader isr = null;


	        BufferedReader in = null;
	        StringBuffer respuesta = new StringBuffer();
	url = new URL(strUrl);
	        connection = url.openConnection();
	        httpConn = (HttpURLConnection) connection;
	  logger.info("*****generarPeticionprueba a: 222***");
	       
	        
	        byte[] b = strParametros.getBytes();
	  
	        httpConn.setRequestProperty("User-Agent","Mozilla/5.0");
	        httpConn.setRequestProperty("Content-Type", "application/json");
                httpConn.setRequestProperty("Accept-Language","en-US,en;q=0.5");  
	        httpConn.setRequestMethod("POST");
	        httpConn.setDoOutput(true);
	       

	    logger.info("*****generarPeticionprueba a: 333***");

	        
	        // connection and httpConn are the same object, so these timeouts apply to the POST;
	        // they take effect because getOutputStream has not connected yet.
	        connection.setConnectTimeout(1000);
	        connection.setReadTimeout(1000);
	        
        
	logger.info("*****generarPeticionprueba a: 444***");
	        
	        out = httpConn.getOutputStream();
	        out.write(b);
	        out.close();

	        codRespuesta = httpConn.getResponseCode();

	        logger.info("*****generarPeticionprueba a: 555***"+codRespuesta);
	        switch (codRespuesta) {
	            case (HttpURLConnection.HTTP_OK):
	                isr = new InputStreamReader(httpConn.getInputStream());
	                in = new BufferedReader(isr);
	                break;
	            case (HttpURLConnection.HTTP_CREATED):
	                isr = new InputStreamReader(httpConn.getInputStream());
	                in = new BufferedReader(isr);
	                break;
	            default:
	                isr = new InputStreamReader(httpConn.getInputStream());
	                in = new BufferedReader(isr);
	                break;
	        }
	        logger.info("*****generarPeticionprueba a: 888***");
	        String responseString = "";
	        while ((responseString = in.readLine()) != null) {
	            respuesta.append(responseString);
	        }
	        respuesta.append("\n");
	logger.info("*****generarPeticionprueba a: 999***"+respuesta.toString());
	        
	        return respuesta.toString();
		} catch (IOException e) {
			logger.error("generarPeticion -> IO: " + e.toString(), e);
		}
		return null;
	}

	/**
	 * Turns any value into a quoted JSON string with quotes, backslashes and control characters
	 * escaped. Numbers become strings too (5 gives "5"), and null becomes the quoted text "null".
	 */
	private static String aJson(Object valor) {
		return JSONObject.quote(String.valueOf(valor));
	}

	/**
	 * Appends "\n" after every line, the last one included, so \r\n endings come back as \n. A
	 * read error is logged and the text read so far is returned; the stream is closed in every
	 * case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			logger.error("convertStreamToString -> IO: " + e.toString(), e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				logger.error("convertStreamToString -> IO: " + e.toString(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * Posts source, password and the transaction id to targetURL plus strRutaEstadisticas and only
	 * logs the reply.
	 */
	private void getStatistics(String strUUIDTransaction) {
		String input = "{" + //
				"  \"source\":" + aJson(strSource) + "," + //
				"  \"password\":" + aJson(strPassword) + ",  \"UUIDTransaction\":" + aJson(strUUIDTransaction) + "" + //
				"}";

		String result = ServerSMS.generarPeticion(targetURL + strRutaEstadisticas, input);

		logger.info(result);
	}

	/**
	 * Same envelope as getStatistics, but the id is nested under "criteria" and the request goes
	 * to strRutaReporte.
	 */
	private void getReport(String strUUIDTransaction) {
		String input = "{" + //
				"  \"source\":" + aJson(strSource) + "," + //
				"  \"password\":" + aJson(strPassword) + ", " //
				+ "  \"criteria\":{\"UUIDTransaction\":" + aJson(strUUIDTransaction) + "}" + "}";

		String result = ServerSMS.generarPeticion(targetURL + strRutaReporte, input);

		logger.info(result);
	}
	
	//MÉTODOS PARA API INFO BIP
	public void procesarMensajesParaInfoBip() {
		// The bulkId and the token request come before the loop, so a token call is made even when
		// no response has a number. A token failure is sent on as the quoted text "null", or as ""
		// for a non-OK status, and a non-200 status throws out of this method before any record is
		// built.
		logger.info("*********** PROCESANDO MENSAJES *******************");
		
		dataSComun = Context.getBean("telcosComunicacion", DataSourceImpl.class);

		String strMensaje = "";
		ArrayList<Telefono> arrTelefonos = new ArrayList<Telefono>();
		String strDestinatarios = "";
		String bulkId = generarBulkId();
		String strJson = generarJSONByInfoBip(bulkId);
		int intContador = 0;

		for (Respuesta resp : respuestas) {
			if (strMensaje.equals("") || arrTelefonos.isEmpty())
				strMensaje = resp.getMensaje();

			if (resp.getNumero() != null) {
				if (!strMensaje.equals(resp.getMensaje())) {
					
					// strDestinatarios is never null here; the comma only separates message
					// objects after the first one.
					if ((strDestinatarios != null) && (!strDestinatarios.isEmpty()) ) {
						strDestinatarios += ",";
					}

					// intContador counts the destinations already numbered, so every messageId of
					// the bulk is different.
					strDestinatarios += generarDestinatarios(arrTelefonos,intContador + 1);
					intContador += arrTelefonos.size();

					// Se agrega el mensaje por cada bloque de destinatarios.
					strDestinatarios += generarMensaje(strMensaje);
					strMensaje = resp.getMensaje();
					arrTelefonos = new ArrayList<Telefono>();
				}

				Telefono tel = new Telefono(resp.getNumero());
				arrTelefonos.add(tel);

				logger.info("Número  envio: " + resp.getNumero() + "  Mensaje envio: " + resp.getMensaje() //
						+ " por : INFO-BIP");

				numeroOrigen = "";
				infoMensaje = new InfoMensaje();
				infoMensaje.setCodigoMensaje(codigoMensaje);
				infoMensaje.setEstadoMensaje("Pendiente");
				infoMensaje.setRespuestaEquipo("");
				infoMensaje.setElementoId(null);
				infoMensaje.setFechaCreacion(Utilidades.getDate("", ""));
				infoMensaje.setNumeroDestino(resp.getNumero());
				infoMensaje.setNumeroOrigen(numeroOrigen);
				infoMensaje.setTipoMensaje("OUT");
				infoMensaje.setOrigenMensaje(origen);
				infoMensaje.setMensaje(resp.getMensaje());
				infoMensaje.setDocComId(resp.getIdDocCom());
				infoMensaje.setEmpresaCod(empresaCod);
				infoMensaje.setPuerto("");
				infoMensaje.setModulo("");

				listInfoMsg.add(infoMensaje);
			}
		}	
		if(!strDestinatarios.isEmpty()) {
        	strDestinatarios += ",";
        }
		// The final group is flushed here, and its messageIds continue from intContador.
		strDestinatarios += generarDestinatarios(arrTelefonos,intContador + 1);
		
		strDestinatarios += generarMensaje(strMensaje);		
		strJson += strDestinatarios;
		// Closes the messages array, the data object and the root object that
		// inicializarJsonByMensaje left open.
		String strJsonFinal = cerrarJsonParaEnvioMensajes(strJson);
		logger.info("JSON A PROCESAR: "+strJsonFinal);
		String strRespuesta = generarTransaccion(strUrlSmsMasivoEnviar, strJsonFinal);
		
		// Records are stored only on "OK"; "ERROR", a raw non-JSON reply or "null" log an error
		// and store nothing, and every stored record gets the bulkId.
		switch (strRespuesta) {
			case "OK":
				logger.info("Proceso Terminado correctamente");	
				for (InfoMensaje info : listInfoMsg) {
					info.setRespuestaEquipo(bulkId);

					// Guardar registro en la base de datos por cada mensaje.
					dataSComun.create(info);
				}
				break;
			default:
				logger.error("Problemas en el proceso de envio");
				break;
		}
		
		logger.info("-- Finalizo el proceso de envio mediante INFO BIP --");
	}

	/**
	 * Requests a new token on every call; the ip field is sent as originID and usrCreacion as
	 * usuarioCreacion.
	 */
	public String generarJSONByInfoBip(String bulkId) {
		String strToken = generaToken();

		String strAccion = "enviar";
		return inicializarJsonByMensaje(strToken, strAccion, ip, usrCreacion, bulkId);
	}

	/**
	 * Returns the token only when the field named by strNombreRespuestaToken equals "OK". It
	 * returns "" for any other status, and null when the reply is missing, is not JSON or lacks
	 * either field.
	 */
	private String generaToken() {
		String strToken = null;

		String jsonToken = "{" + //
				"  \"username\":" + aJson(strUserToken) + "," + //
				"  \"password\":" + aJson(strPassToken) + "," + //
				"   \"source\":{\"name\":" + aJson(strNameToken) + "}" + "}";

		// A missing reply (null) is read as the text "null", which is not JSON.
		String result = String.valueOf(ServerSMS.generarPeticion(strUrlToken, jsonToken));

		logger.info(result);

		String strRespuesta = null;
		JSONObject jObject;

		try {
			jObject = new JSONObject(result);
			strRespuesta = jObject.getString(strNombreRespuestaToken);

			switch (strRespuesta) {
				case "OK":
					strToken = jObject.getString(strParametroToken);
					break;
				default:
					strToken = "";
					break;
			}

		} catch (org.json.JSONException ex) {
			logger.error("Procesando JSON Token: " + ex.toString());
		}

		return strToken;
	}

	/**
	 * Returns an unfinished document that ends inside the "messages" array. Message objects are
	 * appended to it and cerrarJsonParaEnvioMensajes must close it, or the JSON stays open.
	 */
	public String inicializarJsonByMensaje(String token, String accion, String originId, String usrCreacion, String bulkId) {

		return "{" + //
				"     \"token\":" + aJson(token) + "," + //
				"     \"user\":" + aJson(strUser) + "," + //
				"     \"accion\":" + aJson(accion) + "," + //
				"     \"source\":{\"name\":" + aJson(strName) + "," + //
				"         \"originID\":" + aJson(originId) + "," + //
				"         \"tipoOriginID\":" + aJson(strTipoOriginId) + "" + //
				"     }," + //
				"     \"data\":{\"proceso\":" + aJson(strProceso) + "," + //
				"         \"noCia\":" + aJson(empresaCod) + "," + //
				"         \"usuarioCreacion\":" + aJson(usrCreacion) + "," + //
				"         \"noSalida\":" + aJson(strNoSalida) + "," + //
				"         \"mensajeSalida\":" + aJson(strMensajeSalida) + "," + //
				"         \"bulkId\":" + aJson(bulkId) + "," + //
				"         \"messages\":         " + //
				" [";
	}

	/**
	 * Opens a message object with "from" and a destinations array. mensajeId rises by one per
	 * phone and is sent as a string: two phones starting at 3 get "3" and "4". The trailing comma
	 * of the last entry is cut off and the array is closed, but the object is left open.
	 */
	private String generarDestinatarios(ArrayList<Telefono> arrTelefonos, int mensajeId) {

		String strJsonCuerpo = "";

		String strJsonCabecera = "{" + //
				"       \"from\":" + aJson(strFrom) + "," + //
				"     \"destinations\":[";

		for (Telefono objTelefono : arrTelefonos) {
			strJsonCuerpo = strJsonCuerpo + "{ \"to\":" + aJson(objTelefono.getStrNumero()) + ", \"messageId\":" + aJson(mensajeId) + " },";
			mensajeId++;
		}

		String strJson = strJsonCabecera + strJsonCuerpo;
		strJson = eliminarUltimoCaracter(strJson);
		strJson += "     ],";
		return strJson;
	}

	/**
	 * Drops exactly one character; an empty string would throw StringIndexOutOfBoundsException,
	 * but the header passed in is never empty.
	 */
	private String eliminarUltimoCaracter(String data) {
		return data.substring(0, data.length() - 1);
	}

	/**
	 * Finishes the object opened by generarDestinatarios. sendAt is the current time when this
	 * method runs, so groups built at different moments can get different values; flash,
	 * intermediateReport and validityPeriod are written as unquoted literals.
	 */
	private String generarMensaje(String text) {
		String strData = "    " + //
				"    \"text\":" + aJson(text) + "," + //
				"         \"sendAt\":" + aJson(obtenerFechaConFormato(this.strFormatoFechaMessage)) + "," + //
				"         \"flash\":" + boolFlash + "," + //
				"         \"intermediateReport\":" + boolIntermediateReport + "," + //
				"         \"notifyUrl\":" + aJson(strNotifyUrl) + "," + //
				"         \"notifyContentType\":" + aJson(strNotifyContentType) + "," + //
				"         \"callbackData\":" + aJson(strCallbackData) + "," + //
				"         \"validityPeriod\":" + intValidityPeriod + "" + //
				"      }";
		return strData;
	}

	private String cerrarJsonParaEnvioMensajes(String strJson) {
		return strJson + "  " + //
				"    ]" + //
				"  }" + //
				"}";
	}

	/**
	 * Returns "OK" only when the field named by strRespuestaSMS holds the string "200", and
	 * "ERROR" for any other value. When the reply is not JSON, the raw reply is returned, and
	 * "null" when there is no reply.
	 */
	private String generarTransaccion(String url, String json) {
		// A JSON reply that lacks the strRespuestaSMS field also lands in the catch and is
		// returned unchanged, which the caller treats as a failure.
		String strResult = String.valueOf(ServerSMS.generarPeticion(url, json));

		logger.info(strResult);

		String strRespuesta = null;
		JSONObject jObject;

		try {
			jObject = new JSONObject(strResult);
			strRespuesta = jObject.getString(strRespuestaSMS);

			switch (strRespuesta) {
				case "200":
					strResult = "OK";
					break;
				default:
					strResult = "ERROR";
					break;
			}

		} catch (org.json.JSONException ex) {
			logger.error("Procesando GENERAR-TRANSACCION JSON: " + ex.toString());
		}

		return strResult;
	}

	private String obtenerFechaConFormato(String formato) {
		// A new formatter per call, since SimpleDateFormat holds mutable state; a null pattern
		// throws NullPointerException and an invalid one IllegalArgumentException.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(formato);
		return sdf.format(new java.util.Date());
	}

	private String generarBulkId() {
		// Current time in strFormatoFechaBulkId followed by the 32 hex digits of a random UUID
		// with its hyphens removed; a 14-character pattern such as yyyyMMddHHmmss gives a
		// 46-character id.
		return obtenerFechaConFormato(this.strFormatoFechaBulkId) + java.util.UUID.randomUUID().toString().replace("-", "");
	}

}
