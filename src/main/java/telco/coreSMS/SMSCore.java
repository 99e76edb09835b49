/*
 * Static entry points that hand gateway work out to threads or delegate message sending. The two
 * gateway routines each obtain the infrastructure DAO, load a gateway list, fill in each gateway's
 * ports and wrap each gateway in a worker thread. They start every thread and then join them all,
 * so the call returns only after every gateway is done. The sending methods only build an
 * EnviarSMSCore from their arguments and call one of its send methods.
 */
package telco.coreSMS;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.context.Context;
import telco.dataSourceDAO.DataSourceDAO;
import telco.objetos.Gateway;
import telco.objetos.Respuesta;

public class SMSCore
{
    static Logger logger = LogManager.getLogger(SMSCore.class);

    public static void ejecutarCoreGetSMS(String empresaCod) throws Exception {
        DataSourceDAO dataSourceDAOInfra=null ;
        // Repeats the lookup with no pause or limit until the context yields a bean, so a bean
        // that never appears blocks this call forever.
        do{
            dataSourceDAOInfra = 
                    Context.getBean("telcosInfraestructura", DataSourceDAO.class);
        }while(dataSourceDAOInfra==null);
        try {
            logger.info("Obteniendo lista de Gateways Activos");
            // Filters by model, the given company code and active state. Element id 0 is passed
            // here, while obtenerUSD passes the id its caller gives.
            List<Gateway> gatewayList = 
                    dataSourceDAOInfra.getGatewayList("PORTECH", empresaCod, "Activo",0);

            List<Thread> threadList = new ArrayList<>();

            for (Gateway gw : gatewayList) {
                logger.info("Gateway : "+ gw.getModeloElemento()+" Ip : "+gw.getIpGateway());
                // A gateway whose model differs from the filter value, compared
                // case-insensitively, gets no thread.
                if (gw.getModeloElemento().equalsIgnoreCase("PORTECH")) {
                    gw.setPuertos(dataSourceDAOInfra.getGatewayPortList(gw));
                    ObtenerSMSCore obtenerSMS = new ObtenerSMSCore(gw,empresaCod);
                    Thread t = new Thread(obtenerSMS);
                    threadList.add(t);
                }
            }
            
            logger.info("Comienza ejecucion de Hilos por cada Gateway");

            // All threads are started before any join, so the gateways are read in parallel rather
            // than one after another.
            for (Thread t : threadList) {
                t.start();
            }

            for (Thread t : threadList) {
                t.join();
            }
           
        } catch (InterruptedException e) {
            // An interruption while joining is logged and rethrown. Other exceptions leave through
            // the throws clause without being logged here.
            logger.fatal(e);
            throw e;
        }

    }

    public static void ejecutarCoreEnvioSMS(
             String origen,
            String codigoMensaje, 
            ArrayList numeros, 
            ArrayList mensajes, 
            boolean seRequiereRespuestaGateway,
            ArrayList idDocComun,
            String empresaCod
    )throws Exception {
        
        // The parallel lists of numbers and messages go to the sender together with the shared
        // document ids.
        EnviarSMSCore enviarSMS = new EnviarSMSCore(origen,
                codigoMensaje, numeros, mensajes, idDocComun, empresaCod);
        enviarSMS.ejecutarEnvioPorWS();
    }
    
    // Version Infobip    
    public static void ejecutarCoreEnvioSMSInfoBip(
             String origen,
            String codigoMensaje, 
            ArrayList numeros, 
            ArrayList mensajes, 
            List<Respuesta> respuestas, 
            ArrayList idDocComun,
            String empresaCod,
            String ip,
            String usrCreacion
    )throws Exception {
        
        // Also passes the prebuilt answers, the caller IP and the creating user, and uses the
        // other send path.
        EnviarSMSCore enviarSMS = new EnviarSMSCore(origen,
                codigoMensaje, numeros, mensajes, respuestas, idDocComun, empresaCod, ip, usrCreacion);
        enviarSMS.ejecutarEnvioPorWSInfoBip();
    }
    
    
     public static void ejecutarCoreEnvioSMS(
             String origen,
            String codigoMensaje, 
            List<Respuesta> respuestas, 
            boolean seRequiereRespuestaGateway,
            ArrayList idDocComun,
            String empresaCod
    )throws Exception {
        
        // Recipients and texts come from the answers list instead of parallel number and message
        // lists.
        EnviarSMSCore enviarSMS = new EnviarSMSCore(origen,
                codigoMensaje, respuestas, idDocComun, empresaCod);
        enviarSMS.ejecutarEnvioPorWS();
    }

    public static void obtenerUSD(int elementoId) {
        try {
            DataSourceDAO dataSourceDAOInfra = null;
            do {
                dataSourceDAOInfra
                        = Context.getBean("telcosInfraestructura", DataSourceDAO.class);
            } while (dataSourceDAOInfra == null);
            logger.debug("Obteniendo lista de Gateways para consulta USSD");
            List<Gateway> gatewayList = dataSourceDAOInfra.getGatewayList("PORTECH", "Todos", "Todos", elementoId);

            List<Thread> threadList = new ArrayList<>();

            for (Gateway gw : gatewayList) {
                logger.debug("Gateway : " + gw.getModeloElemento() + " Ip : " + gw.getIpGateway());
                gw.setPuertos(dataSourceDAOInfra.getGatewayPortList(gw));
                ObtenerUSDCore ejecutarUSD = new ObtenerUSDCore(gw);
                Thread t = new Thread(ejecutarUSD);
                threadList.add(t);
            }
            logger.debug("Comienza ejecucion de Hilos por cada Gateway");

            for (Thread th : threadList) {
                th.start();
            }

            for (Thread th : threadList) {
                th.join();
            }
        } catch (Exception e) {
            // Unlike ejecutarCoreGetSMS, every exception here, including interruption, is only
            // logged, so callers never see a failure.
            logger.error(e.getMessage());
        }
    }
}
