/*
 * Drives an SMS gateway over telnet. Each public operation logs in through ClienteTelnet, picks a
 * modem module by name, sends AT commands and reads each reply up to a known terminator before
 * taking the next step. recibirMensajes lists stored messages, turns them into MensajeSMS objects
 * through ExtractorMensajes and then deletes the read ones. enviarMensaje sends one text, and
 * obtenerUSD queries a balance code on both modules. Bulk sending runs an external script instead,
 * which the no-argument constructor configures through static fields. Every public method that
 * talks to the gateway is synchronized, so two threads never interleave commands on one object's
 * ClienteTelnet.
 */
package telco.centromensajeria;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.objetos.MensajeSMS;
import telco.objetos.Respuesta;
import telco.utilidades.Utilidades;

public class CentroMensajeria
{

    private String direccionIP ;
    private String usuario ;
    private String idGateway ;
    private String clave ;
    /**
     * Created once in the four-argument constructor and reused for every session; each operation
     * connects it again on its own port and closes it when it is done.
     */
    private ClienteTelnet conexion ;
    /**
     * Counts receive cycles that got as far as parsing the listing; only recibirMensajes
     * increments it.
     */
    private int contador ;
    /**
     * Ends a read at the gateway prompt ']' or at a modem result in verbose or numeric form, where
     * 0 is OK and 4 is ERROR in numeric mode. Matching is by containment, so a reply line "10\n"
     * also ends the read on "0\n".
     */
    private final String [] resultado = {"]","0\n","4\n","OK\n","ERROR\n"} ;
    /**
     * The same terminators for a message listing, where a message's text may itself end in 0, 4,
     * OK or ERROR: there the final result must stand alone on its line.
     */
    private final String [] resultadoListado = {"]","\n0\n","\n4\n","\nOK\n","\nERROR\n"} ;
    public static int CAPACIDAD_SMS_SIM = 256 ;
    public static final int LONGITUD_TELEFONO = 12 ;
    public static final String RECIBIDOS_NO_LEIDOS = "REC UNREAD" ;
    public static final String RECIBIDOS_LEIDOS = "REC READ" ;
    public static final String MODULE1 = "module1" ;
    public static final String MODULE2 = "module2" ;
    public static final String MODULE1_RESPUESTA = "module 1" ;
    public static final String MODULE2_RESPUESTA = "module 2" ;
    public static final String CLARO_CUSD = "*102#" ;
    public static final String MOVI_CUSD = "*100#" ;
    private static final String CLARO = "CLARO";
    private static final String MOVISTAR = "MOVI" ;
    /**
     * Filled only by the no-argument constructor and shared by every instance; enviarSMS reads
     * these three fields when it builds the script command.
     */
    public static String DINSTAR_PORT;
    public static String CORTE_SCRIPT;
    public static String PROMO_SCRIPT;
    private static Logger logger = LogManager.getLogger(CentroMensajeria.class) ; 

    /**
     * Stores the login data and creates the telnet client without opening it; each operation sets
     * the port later.
     */
    public CentroMensajeria(String direccionIP , String usuario , String clave, String idGw )  {
        this.direccionIP = direccionIP ;
        this.usuario = usuario ;
        this.clave = clave ;
        this.contador = 0 ;
        this.idGateway = idGw ;
        conexion = new ClienteTelnet(this.direccionIP) ;
    }

    /**
     * Loads only the bulk-sending script settings from the mensajeria bundle into the static
     * fields, and leaves the telnet fields null. A missing bundle throws out of the constructor,
     * while a missing key is logged and leaves that field, and the ones read after it, unchanged.
     */
    public CentroMensajeria() 
    {
        ResourceBundle rb = ResourceBundle.getBundle("mensajeria");
        try
        {
            DINSTAR_PORT =  rb.getString("dinstarPort");
            CORTE_SCRIPT =  rb.getString("corteMasivoScript");
            PROMO_SCRIPT =  rb.getString("promocionScript");
        } catch(Exception e)
        { 
            logger.fatal(e);
        }
            
    }
        
        
    /**
     * Logs in on the current port: waits for the username prompt, sends usuario, waits for the
     * password prompt, sends clave and waits for the ']' prompt. A timeout at any step, or any
     * exception, disconnects and returns false. Callers must call setPuerto first.
     */
    private boolean conectar(String tipo)
    {
        try {
            logger.info("----- Conectando con el Gateway -----");
            String res = null ;
            if (!conexion.conectar())
                return false ;
            
            res = conexion.leerHasta("username: " , 0 , 250 , false) ;

            if (res == null)
            {
                 logger.debug("Timeout : usuario");
                 desconectar();
                    return false ;
            }

            conexion.escribir(usuario+"\n" ,false);
            // The awaited prompt depends on the model: "password: *" for "modelo1" in any case,
            // otherwise "password:".
            if ( tipo.equalsIgnoreCase("modelo1") )
                res = conexion.leerHasta("password: *" , 0 , 250 , false) ;
            else
                res = conexion.leerHasta("password:" , 0 , 250 , false) ;

            if (res == null)
            {
                 logger.debug("Timeout : password");
                 desconectar();
                    return false ;
            }

            conexion.escribir( clave + "\n" ,false );
            res = conexion.leerHasta("]" , 0 , 250 , false);
            if (res == null)
            {
                 logger.debug("Timeout : ]");
                 desconectar();
                    return false ;
            }
            else
                return true ;
        } catch (Exception e)
        {
           logger.error("-- Error en conexion ---");
           logger.error(e.getMessage());
           desconectar();
           return false ;
        }      
    }

    private void desconectar()
    {
        if (conexion != null && conexion.estaConectado())
        {
            conexion.desconectar();
            logger.info("Desconectado ...") ;
        }
    }
    
    // Ejemplo de encabezado recibido:
    // +CMGL: 59,"REC READ","...","...","12/06/12,16:04:58+00"
    public synchronized List<MensajeSMS> recibirMensajes(String status , String module , int puerto , String tipoGW)
    {
        // Returns the messages of the given status read from one module, or an empty list when
        // login or any step fails; only an interruption gives null. module must be MODULE1 or
        // MODULE2, ignoring case, because the reply "module 1." or "module 2." is what confirms
        // the switch.
        try
        {
            logger.info(" -- Recibiendo SMS del dispositivo --") ;
            
           String moduloRespuesta = null ;
            conexion.setPuerto(puerto);
            logger.info(" IP     : "+direccionIP );
            logger.info(" Puerto : "+puerto );
            logger.info(" Modulo : "+module );
            
            if (module.equalsIgnoreCase(MODULE1))
                moduloRespuesta = MODULE1_RESPUESTA ;
            else if (module.equalsIgnoreCase(MODULE2))
                moduloRespuesta = MODULE2_RESPUESTA ;
            
            // Pauses three seconds before logging in; this sleep is the only call here whose
            // InterruptedException reaches the catch below.
            Thread.sleep(3000);

            boolean response = conectar(tipoGW);
            if (response)
            {
                if (conexion != null)
                {
                    conexion.escribir( module + " " + "\n" ,false);
                    String res = conexion.leerHasta(moduloRespuesta+".\n" , 0 , 250 ,false) ;

                    if (res == null)
                    {
                        logger.debug("Timeout : modulo");
                        desconectar();
                            return new ArrayList<>() ;
                    }
                         
                    // AT+CNMI=0,0,0,0,0 turns off unsolicited new-message indications, so no
                    // notification text lands in the middle of the replies read next.
                    conexion.escribir("AT+CNMI=0,0,0,0,0"+"\n" ,false);
                    String mensajes = conexion.leerHasta(resultado  , 0 , 250 ,false) ;

                    if (mensajes == null)
                    {
                         logger.debug("Timeout : deshabilitar nuevos SMS");
                         desconectar();
                         return new ArrayList<>() ;
                    }
                    // A ']' means the gateway prompt came back instead of a modem result, and it
                    // is handled like a timeout. Only null or ']' stops the sequence; an ERROR
                    // result is not told apart from OK.
                    if (mensajes.contains("]"))
                    {
                         logger.debug("Timeout : ]");
                         desconectar();
                         return new ArrayList<>() ;
                    }
                    // AT+CMGF=1 selects text mode, which produces the +CMGL header lines and text
                    // lines that ExtractorMensajes parses.
                    conexion.escribir("AT+CMGF=1"+"\n" ,false) ;
                    mensajes = conexion.leerHasta(resultado  , 0 , 250 ,false) ;

                    if (mensajes == null)
                    {
                         logger.debug("Timeout : configurando modo texto");
                         desconectar();
                            return new ArrayList<>() ;
                    }
                    if (mensajes.contains("]"))
                    {
                         logger.debug("Timeout : ]");
                         desconectar();
                            return new ArrayList<>() ;
                    }
                    
                    logger.info(" - Listando los mensajes no leidos -");
                    conexion.escribir("AT+CMGL=\"" + status +  "\"" + "\n" ,false);
                    mensajes = conexion.leerHasta(resultadoListado,0,150,true) ;
                    
                    if (mensajes == null)
                    {
                         logger.debug("Timeout : listando mensajes no leidos");
                         desconectar();
                            return new ArrayList<>() ;
                    }
                    if (mensajes.contains("]"))
                    {
                         logger.debug("Timeout : ]");
                         desconectar();
                            return new ArrayList<>() ;
                    }
                    // The port is passed as text. The module and idGateway are copied into every
                    // MensajeSMS built from this reply.
                    ExtractorMensajes mensajesEntrantes = new ExtractorMensajes( mensajes+"\t" , puerto + "" , module , idGateway );
                    mensajesEntrantes.extraerMensajes("obtener");
                    // Deletes every REC READ message on the module while the session is still
                    // open. Under 3GPP 27.005, listing REC UNREAD messages marks them read, so
                    // when status is RECIBIDOS_NO_LEIDOS the messages just returned are deleted as
                    // well.
                    borrarMensajes(CentroMensajeria.RECIBIDOS_LEIDOS, module);
                    this.contador++ ;
                    desconectar();
                    // The list holds only the messages whose text passed the extractor's filter.
                    return mensajesEntrantes.obtenerListaMensajes() ;
                }
                else
                {
                    return new ArrayList<>() ;
                }
            }else 
            {
                return new ArrayList<>() ;   
            } 
        }catch (InterruptedException e)
        {
             logger.error("Error en recepcion de mensajes del dispositivo");
             logger.error( e.getMessage());
             return null ;
        }
    }
    
    /**
     * Sends one text from the given module and port. Returns 1 once the modem has answered the
     * message body, and -1 on login failure, any timeout, a ']' prompt or an interruption. The
     * module name is matched case-sensitively here, unlike in recibirMensajes.
     */
    public synchronized int enviarMensaje(String numeroTelefono, String mensaje , String module , int puerto, String tipoGW )
    {       
        try
        {
            logger.info( "---------------------") ;
            logger.info( " --- Envio de SMS ---") ;
            logger.info("---------------------") ;
            // Pauses 1.5 seconds before logging in; an interruption during this pause returns -1.
            Thread.sleep(1500) ;
            conexion.setPuerto(puerto);
            logger.info(" Puerto : " + conexion.getPuerto() );
            logger.info(" Mensaje Salida : "+mensaje );
            if (!conectar(tipoGW))
                return -1 ;
            String moduloRespuesta = null ;

            if (module.equals(MODULE1))
                moduloRespuesta = MODULE1_RESPUESTA ;
            else if (module.equals(MODULE2))
                moduloRespuesta = MODULE2_RESPUESTA ;
            conexion.escribir(module + " " + "\n" ,false);
            String res= conexion.leerHasta(moduloRespuesta+".\n" , 0 , 250 ,false) ;
            
            if (res == null)
            {
                 logger.debug("Timeout : modulo");
                 desconectar();
                    return -1 ;
            }
                 
            conexion.escribir("AT+CNMI=0,0,0,0,0"+"\n" ,false) ;

            String mensajes = conexion.leerHasta(resultado,0,250,false) ;

            if (mensajes == null)
            {
                 logger.debug("Timeout : deshabilitando nuevos SMS");
                 desconectar();
                  return -1 ;
            }
            if (mensajes.contains("]"))
            {
                 logger.debug("Timeout : ]");
                 desconectar();
                    return -1 ;
            }
                 
            conexion.escribir("AT+CMGF=1"+"\n" ,false) ;
            mensajes = conexion.leerHasta(resultado,0,250,false)  ;

            if (mensajes == null)
            {
                 logger.debug("Timeout : modo texto");
                 desconectar();
                    return -1 ;
            }
            if (mensajes.contains("]"))
            {
                 logger.debug("Timeout : ]");
                 desconectar();
                    return -1 ;
            }
            // AT+CMGS with the quoted number asks the modem for the message body. The modem
            // answers with a '>' prompt, which is why this read adds '>' to the usual terminators.
            conexion.escribir("AT+CMGS="+"\"" + numeroTelefono + "\"" + "\n",false) ;
            
            String resultadoEnvio [] = {"]","0\n","4\n","OK\n","ERROR\n",">"} ;
            mensajes = conexion.leerHasta(resultadoEnvio,0,250,false) ;
            // In text mode, Ctrl-Z (0x1A) ends the body and makes the modem send it.
            char ctrlZ = 0x1A;

            if (mensajes == null)
            {
                 logger.debug("Timeout : en envio de SMS");
                 desconectar();
                    return -1 ;
            }
            if (mensajes.contains("]"))
            {
                 logger.debug("Timeout : envio SMS");
                 desconectar();
                    return -1 ;
            }
            conexion.escribir(mensaje+Character.toString(ctrlZ),false) ;
            
            mensajes = conexion.leerHasta(resultado,0,250,false)  ;
            if (mensajes == null)
            {
                 logger.debug("Timeout : escribir");
                 desconectar();
                    return -1 ;
            }
            if (mensajes.contains("]"))
            {
                 logger.debug("Timeout : enviando comando AT+CMGF");
                 desconectar();
                    return -1 ;
            }
            // On success the telnet client is closed directly, without the estaConectado check
            // that desconectar makes.
            conexion.desconectar() ;
            return 1 ;    
        } catch (InterruptedException e)
        {
            logger.error("Error en envio de mensajes del dispositivo");
            logger.error( e.getMessage()) ;
            return -1 ;
        }
        
    }
 
    /**
     * Deletes messages by storage index with AT+CMGD, one command per index, waiting one second
     * before reading each reply. The session must already be logged in with the module selected.
     * It stops at the first timeout or ']' prompt, so later indices stay stored; an empty array
     * sends nothing.
     */
    private void borrarMensajes (Integer [] idMensajes)
    {   
        try
        {
            logger.info(" -- Borrando SMS --") ;
            String comandoBorrar = "AT+CMGD=" ;
            for (int i = 0 ; i < idMensajes.length ; i++)
            {
                String indice = idMensajes[i].toString() ;
                conexion.escribir(comandoBorrar + indice + '\n',false) ;

                Thread.sleep(1000);
                String res = conexion.leerHasta(resultado,0,10,false) ;
                if (res == null)
                 {
                     logger.debug("Timeout :  borrado de mensajes");
                     desconectar();
                     return ;
                 }
                 if (res.contains("]"))
                 {
                     logger.debug("Timeout :  ]");
                     desconectar();
                     return  ;
                 }
            } 
            
        }catch (InterruptedException e)
        {   
            logger.error("Error en borrado de mensajes del dispositivo");
            logger.fatal(e.getMessage());
            return ;
        }
    }

    /**
     * Lists the messages of the given status on the module the caller has already selected,
     * collects their indices and deletes them all; module is only logged. It needs an open
     * session. Because synchronized locks are reentrant, the nested call from recibirMensajes does
     * not block.
     */
    public synchronized void borrarMensajes(String status, String module)
    {
        try
        {  
            logger.info(" -- Borrando SMS --") ;
            if (conexion == null)
                return  ;
            logger.info(" Borrando mensajes , modulo : " + module);
            conexion.escribir("AT+CMGL=" + "\"" + status + "\"\n",false);

            String mensajes = conexion.leerHasta(resultadoListado, 0, 20,false);
            
            if (mensajes == null)
            {
                 logger.debug("Timeout : AT+CMGL ");
                 desconectar();
                 return  ;
            }
            if ( ! mensajes.contains("]"))
            {
                // In "borrar" mode the extractor keeps no MensajeSMS objects and only collects the
                // index of each valid header, so the port, module and gateway id can be empty.
                ExtractorMensajes extractor = new ExtractorMensajes( mensajes + "\t" , "","","" );
                extractor.extraerMensajes("borrar");
                this.borrarMensajes(extractor.obtenerIndiceMensajes()) ;
                // The count comes from the extractor again, so it reports every listed index,
                // including any left undeleted after a timeout.
                logger.info(" Se han borrado " + extractor.obtenerIndiceMensajes().length + " mensajes leidos...");
            }
            else
            {
                logger.debug("Timeout :  ]");
                desconectar();
                return ;
            }
        }catch (Exception e)
        {
            logger.error("Error en borrado de mensajes del dispositivo");
            logger.fatal(e.getMessage());
            return ;
        }
    }
    
    /**
     * Hands bulk sending to an external script. Returns 0 as soon as a chunk of its output
     * contains "Gateway sin comunicacion", and 1 when the output ends without it. Errors starting
     * the process or reading its output are thrown to the caller.
     */
    public int enviarSMS(Respuesta respuesta, int cantidadNumeros, int tamanioMensaje, String tipo) throws Exception
    {
        logger.info("---------------------------------------");
        logger.info("          ENVIANDO SMS MASIVO");
        logger.info("---------------------------------------");
        logger.info("Tipo de Envio : "+ (tipo.toLowerCase().contains("personalizado") ? "Personalizado" : "Masivo"));
        
        // The argument array is passed to exec without a shell, so the number and the message text
        // each arrive as one argument even when they contain spaces. A tipo containing
        // "personalizado", in any case, selects CORTE_SCRIPT; anything else selects PROMO_SCRIPT.
        String[] cmd = new String[6];
        cmd[0] = "/home/scripts-telcos/md/soporte/sources/dinstar/"
                +(tipo.toLowerCase().contains("personalizado") ? CORTE_SCRIPT : PROMO_SCRIPT );
        cmd[1] = DINSTAR_PORT;
        cmd[2] = respuesta.getNumero();
        cmd[3] = respuesta.getMensaje();
        cmd[4] = cantidadNumeros+"";
        cmd[5] = tamanioMensaje+"";
        
        logger.info(cmd[0]+" "+cmd[1]+"\n"+cmd[2]+"\n"+cmd[3]+" "+cmd[4]+" "+cmd[5]+"\n");
        
        Process process = Runtime.getRuntime().exec(cmd);
        
        BufferedInputStream bufferedinputstream = 
                    new BufferedInputStream(process.getInputStream());
        int count;
        byte[] buffer = new byte[1024];
        // Reads standard output in chunks of up to 1024 bytes until end of stream, decoding each
        // chunk as UTF-8 on its own before logging and checking it.
        while((count = bufferedinputstream.read(buffer)) >= 0 )
        {
            String value = new String(buffer, 0, count, "UTF-8");
            logger.info(value);
            if (value.trim().contains("Gateway sin comunicacion"))
            {
                process.destroy();
                return 0;
            }
        }
        logger.info(" Fin de envio de notificacion");
        
        process.destroy();
        
        return 1;
    }
    
    /**
     * Queries the balance code of both modules in one session and returns a two-element array.
     * Index 0 comes from module1 with CLARO_CUSD, index 1 from module2 with MOVI_CUSD, and each
     * reply passes through Utilidades.getUSDMessage. Login failure, a timeout while leaving the
     * first module or an interruption gives null.
     */
    public synchronized String[] obtenerUSD(int puerto, String modelo)
    {
        try {
            char ctrlX = 0x18;
            String [] saldos = new String [2] ;
            conexion.setPuerto(puerto);
            logger.info(" Puerto : " + conexion.getPuerto() );
            logger.info(" Modelo : " + modelo);
            Thread.sleep(2000) ;
            if (!conectar(modelo))
                return null ;
            saldos[0] = Utilidades.getUSDMessage(getSaldoPorOperadora(CLARO, modelo));
            
            // Ctrl-X (0x18) leaves the first module, and the read waits for the gateway prompt
            // "]\n" so that the second module can be selected.
            conexion.escribir(Character.toString(ctrlX)+"\n", false);
             String res = conexion.leerHasta("]\n", 0 , 250 , false) ;

            if (res == null)
            {
                 logger.debug("Timeout : main");
                 desconectar();
                    return null ;
            }
            saldos[1] = Utilidades.getUSDMessage(getSaldoPorOperadora(MOVISTAR, modelo));
            desconectar();
            return saldos ; 
            
        } catch (InterruptedException e)
        {
            logger.error(e.getMessage());
            return null ;
        }    
    }
    
    /**
     * Selects the module for the operator, sends at+cusd and returns the raw reply read up to an
     * expected ending, or null after a timeout, once it has disconnected. Only the first operator
     * constant selects module1; any other value selects module2.
     */
    private String getSaldoPorOperadora(String operadora, String modelo)
    {
        String cusd, module, res, moduleResponse, resp;
        
        if (operadora.equalsIgnoreCase(CLARO))
        {
            module = MODULE1;
            moduleResponse = MODULE1_RESPUESTA;
            cusd = CLARO_CUSD;
        }
        else
        {
            module = MODULE2;
            moduleResponse = MODULE2_RESPUESTA;
            cusd = MOVI_CUSD;
        }
        
        // The reply is read up to a model-specific ending. For "modelo1" it is "1\n" on module1
        // and "15\n" on module2; for any other model it is "0\n". For example, modelo1 on module2
        // waits until the reply contains "15\n".
        if (modelo.equalsIgnoreCase("modelo1"))
        {   
            if( module.equals(MODULE1) )
                resp = "1\n" ;
            else
                resp = "15\n";
        }
        else resp = "0\n" ;
            conexion.escribir(module + " " + "\n",false);

         res = conexion.leerHasta(moduleResponse+".\n" , 0 , 250,false) ;
         if (res == null)
        {
             logger.debug("Timeout : modulo");
             desconectar();
                return null ;
        }
        
        // Builds at+cusd=1,"code",15. Under 3GPP 27.007, 1 enables presentation of the network's
        // answer and 15 is the data coding scheme.
        cusd = "at+cusd=1,\"" + cusd + "\",15";
        conexion.escribir(cusd + "\n",false);
        
        res = conexion.leerHasta(resp, 0 ,250,false);
        logger.debug(res);
        
        if (res == null)
        {
             logger.debug("Timeout : cusd : " + operadora);
             desconectar();
                return null ;
        }
        
        return res;
    }
}
