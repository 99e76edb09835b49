/*
 * Command-line entry point that sends or fetches SMS by delegating to SMSCore. main reads seven
 * positional arguments and writes host and path to host.properties before any branch runs. It then
 * runs the branch matching the event type and finally calls Context.salir. The individual-send
 * helpers split a dash-separated number list and pair it with a one-element message list. They
 * pass these to the matching enviarSMS or enviarSMSInfoBip method, which logs a banner and
 * forwards every argument unchanged to SMSCore.
 */
package telco.smsserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.context.Context;
import telco.coreSMS.SMSCore;
import telco.objetos.Respuesta;
import telco.utilidades.Utilidades;

public class SMSServer {

    static Logger logger = LogManager.getLogger(SMSServer.class);
    
    public static void main (String[] args) throws Exception{
    	
        //args[0] = "recibir" o "saldo" o "enviar" o "enviar_infobip"
        logger.info("----------------------------------------");
        logger.info("             SMS Server                 ");
        logger.info("----------------------------------------");
        // All seven arguments are read before the try block, so fewer than seven throws
        // ArrayIndexOutOfBoundsException even for events that never use numeros or mensaje.
        String tipoEvento = args[0];
        String path       = args[1];
        String host       = args[2];
    	String empresa    = args[3];
    	String elementoId = args[4];
    	String numeros    = args[5];
    	String mensaje    = args[6];
    	
    	logger.info(" Tipo Evento : "+tipoEvento);
    	logger.info(" Path        : "+path);
    	logger.info(" Host        : "+host);
    	logger.info(" Empresa     : "+empresa);
    	logger.info(" ElementoId  : "+elementoId);
    	logger.info(" Numeros     : "+numeros);
    	logger.info(" Mensaje     : "+mensaje);
        
        try{    	
            setHost(host,path);
	        // The checks are separate ifs, but a single tipoEvento can match only one of them. The
	        // first three ignore case, while enviar_infobip must match exactly. An unknown event
	        // runs nothing and still reaches Context.salir.
	        if( tipoEvento.equalsIgnoreCase("recibir") ){
	        	recibirSMS(empresa);
	        }
	        if( tipoEvento.equalsIgnoreCase("saldo") ){
	        	// A blank or spaces-only elementoId becomes 0. Otherwise the untrimmed text is
	        	// parsed, so "12" gives 12.
	        	recibirUSD(elementoId.trim().equalsIgnoreCase("")?0:Integer.parseInt(elementoId));
	        }
	        if( tipoEvento.equalsIgnoreCase("enviar")){
	        	enviarSMSIndividual(numeros,mensaje,empresa);
	        }
	        if( "enviar_infobip".equals(tipoEvento) ){
	        	enviarSMSInfoBipIndividual(numeros,mensaje,empresa);
	        }
        }catch(Exception e){
        	logger.error(e.getMessage(), e);
        	System.exit(1);
        }
        
        Context.salir();
    }
    
    public static void enviarSMS(String origen, String codigoMensaje, 
            ArrayList numeros, ArrayList mensajes,
                boolean seRequiereRespuestaGateway, ArrayList docComunId, 
                       String empresaCod) throws Exception{
    	logger.info("----------------------------------------");
        logger.info("             SMS Server                 ");
        logger.info("----------------------------------------");
    	SMSCore.ejecutarCoreEnvioSMS(origen,codigoMensaje,numeros,mensajes,
                        seRequiereRespuestaGateway,docComunId,empresaCod);
    }
    
    public static void enviarSMS(String origen, String codigoMensaje, 
            List<Respuesta> respuestas,
                boolean seRequiereRespuestaGateway, ArrayList docComunId, 
                       String empresaCod) throws Exception{
    	logger.info("----------------------------------------");
        logger.info("             SMS Server                 ");
        logger.info("----------------------------------------");
    	SMSCore.ejecutarCoreEnvioSMS(origen,codigoMensaje,respuestas,
                        seRequiereRespuestaGateway,docComunId,empresaCod);
    }
    
    public static void recibirSMS(String empresaCod) throws Exception{
    	SMSCore.ejecutarCoreGetSMS(empresaCod);
    }
    
    public static void recibirUSD(int elementoId) throws Exception{
    	SMSCore.obtenerUSD(elementoId);
    }
    
    public static void enviarSMSIndividual(String numeros, String mensaje, String empresa) throws Exception{
    	// The split is on dashes, so "111-222" gives two numbers. All of them receive the same
    	// single message.
    	String[] nums = numeros.split("\\-");
    	ArrayList numerosList = new ArrayList();
    	ArrayList mensajeList = new ArrayList();
    	mensajeList.add(mensaje);
        numerosList.addAll(Arrays.asList(nums));
        // Sends with origin TELCOS and code OUT, asks for a gateway reply, and passes no document
        // ids.
        SMSServer.enviarSMS("TELCOS","OUT",numerosList,mensajeList,true,null,empresa);
    }
    
	public static void setHost(String host, String path) {
		// Each entry is a key:value string, so path /x/ is written as path:/x/.
		String[] keyValue = { "host:" + host, "path:"+path };
		Utilidades.escribirProperties("host.properties", keyValue);
	}
	
	public static void enviarSMSInfoBipIndividual(String numeros, String mensaje, String empresa) throws Exception {
		String[] nums = numeros.split("\\-");
		ArrayList numerosList = new ArrayList();
		numerosList.addAll(Arrays.asList(nums));
		ArrayList<String> mensajes = new ArrayList<>();
		mensajes.add(mensaje);
		// Passes null for both respuestas and docComunId, together with a fixed local address and
		// creation user.
		SMSServer.enviarSMSInfoBip("TELCOS", "OUT", numerosList, mensajes, null, null, empresa, "127.0.0.1", "telcos_SMS");
	}
	
	public static void enviarSMSInfoBip(String origen, String codigoMensaje, ArrayList numeros, ArrayList mensajes, List<Respuesta> respuestas,
			ArrayList docComunId, String empresaCod, String ip, String usrCreacion) throws Exception {
		logger.info("-----------------------------------------------------");
		logger.info("             SMS Server para INFO-BIP                ");
		logger.info("-----------------------------------------------------");
		SMSCore.ejecutarCoreEnvioSMSInfoBip(origen, codigoMensaje, numeros, mensajes, respuestas, docComunId, empresaCod, ip, usrCreacion);
	}
}
