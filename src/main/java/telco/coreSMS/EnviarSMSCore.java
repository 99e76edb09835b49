/*
 * Sends a batch of SMS messages in one of several ways. The input is either parallel lists of
 * numbers and messages, or ready Respuesta objects; obtenerObjetoRespuesta turns the lists into
 * one Respuesta per number when no Respuesta list was given. The two web-service methods pass that
 * list to ServerSMS. ejecutarEnvio shares it out among the active gateways and runs one EnviarSMS
 * thread per share, then waits for all of them. ejecutarEnvioMasivoSinRespuesta sends everything
 * in one CentroMensajeria call. Each EnviarSMS thread tries ports and modules for every message,
 * then records the outcome in the comunicacion database.
 */
package telco.coreSMS;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.centromensajeria.CentroMensajeria;
import telco.consumirRest.ServerSMS;
import telco.context.Context;
import telco.dataSourceDAO.DataSourceDAO;
import telco.dataSourceImpl.DataSourceImpl;
import telco.objetos.Gateway;
import telco.objetos.InfoMensaje;
import telco.objetos.Respuesta;
import telco.utilidades.Utilidades;

public class EnviarSMSCore {

    private final String origen;
    private final String codigoMensaje;
    /**
     * Matched to mensajes by index, unless mensajes holds exactly one entry, which then applies to
     * every number.
     */
    private ArrayList numeros;
    private ArrayList mensajes;
    private Respuesta respuesta;
    /**
     * Starts empty; obtenerObjetoRespuesta fills it from numeros and mensajes only when it is null
     * or empty. ejecutarEnvio removes entries from it as it hands them to gateways.
     */
    private List<Respuesta> respuestas = new ArrayList<>();
    /**
     * Matched to numeros by index, with each element cast to Integer; when null, every Respuesta
     * gets document id 0.
     */
    private final ArrayList idDocumComun;
    private final String empresaCod;
    private final String ip;
    private final String usrCreacion;

    static Logger logger = LogManager.getLogger(EnviarSMSCore.class);
    /**
     * Static, so all instances share the last looked-up DAO.
     */
    private static DataSourceDAO dataSourceDAOInfra;

    public EnviarSMSCore(String origen, String codigoMensaje, ArrayList numeros, ArrayList mensajes, ArrayList id, String empresaCod) {
        this.origen = origen;
        this.codigoMensaje = codigoMensaje;
        this.numeros = numeros;
        this.mensajes = mensajes;
        this.idDocumComun = id;
        this.empresaCod = empresaCod;
        this.ip = null;
        this.usrCreacion = null;
    }

    /**
     * numeros and mensajes stay null here, so the list passed in must be non-empty before any send
     * method relies on obtenerObjetoRespuesta.
     */
    public EnviarSMSCore(String origen, String codigoMensaje, List<Respuesta> respuestas, ArrayList id, String empresaCod) {
        this.origen = origen;
        this.codigoMensaje = codigoMensaje;
        this.respuestas = respuestas;
        this.idDocumComun = id;
        this.empresaCod = empresaCod;
        this.ip = null;
        this.usrCreacion = null;
    }

    /*INFOBIP*/
    public EnviarSMSCore(String origen, String codigoMensaje, ArrayList numeros, ArrayList mensajes, List<Respuesta> respuestas, ArrayList id, String empresaCod, String ip, String usrCreacion) {
        this.origen = origen;
        this.codigoMensaje = codigoMensaje;
        this.numeros = numeros;
        this.mensajes = mensajes;
        this.respuestas = respuestas;
        this.idDocumComun = id;
        this.empresaCod = empresaCod;
        this.ip = ip;
        this.usrCreacion = usrCreacion;
    }

    /**
     * Any exception, including one from building the Respuesta list, is logged with its stack
     * trace and not rethrown.
     */
    public void ejecutarEnvioPorWS() {
        try {
            obtenerObjetoRespuesta();

            ServerSMS send = new ServerSMS(respuestas, origen, codigoMensaje, empresaCod);
            send.procesarMensajes();

        } catch (Exception e) {
            logger.error(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logger.error("REVISION: " + sw.toString());
        }
    }

    /*INFOBIP*/
    public void ejecutarEnvioPorWSInfoBip() {
        try {
            obtenerObjetoRespuesta();

            /*INFOBIP*/
            ServerSMS send = new ServerSMS(respuestas, origen, codigoMensaje, empresaCod, ip, usrCreacion);
            send.procesarMensajesParaInfoBip();

        } catch (Exception e) {
            logger.error(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logger.error("REVISION: " + sw.toString());
        }
    }

    public void ejecutarEnvio() {
        try {

            do {
                // Context.getBean returns null when the Spring context fails to load, so this loop
                // keeps retrying until a DAO is obtained.
                dataSourceDAOInfra = Context.getBean("telcosInfraestructura", DataSourceImpl.class);
            } while (dataSourceDAOInfra == null);

            /*Obtencion de Propiedades de los Gateways*/
            List<Gateway> gatewayList = dataSourceDAOInfra.getGatewayList("PORTECH", empresaCod, "Activo", 0);

            /*Instancia de Objeto Respuesta*/
            obtenerObjetoRespuesta();

            /*Proceso de balanceo*/
            double numeroGw = gatewayList.size();
            double numeroSMS = respuestas.size();
            // Messages per gateway, at least 1. For example, 10 messages over 3 gateways gives
            // 3.33 before Utilidades.Redondear; 2 messages over 5 gateways gives 0.4, which is
            // raised to 1. No messages also gives 1.
            double balanceo = ((numeroSMS / numeroGw) != 0) ? (((numeroSMS / numeroGw) < 1) ? 1 : numeroSMS / numeroGw) : 1;

            int smsXgw = (int) Utilidades.Redondear(balanceo);
            List<Respuesta> resps = new ArrayList<>();
            List<Thread> threadList = new ArrayList<>();

            /*Ejecucion de procesos segun balanceo*/
            if (gatewayList.isEmpty()) {
                logger.info("No existen Gateways Activos");
            }

            // Gateways are visited in turn, and the inner loop hands each one up to smsXgw
            // messages. The loop stops once respuestas is empty, and never runs when there are no
            // gateways.
            for (int j = 0; (j < gatewayList.size() && respuestas.size() > 0); j++) {

                for (int i = 0; i < smsXgw; i++) {
                    // Each pick is removed before i advances, so the picks are spaced out. From
                    // [a,b,c,d] with smsXgw 2, this gateway gets a and c, and [b,d] is left for
                    // the next gateway.
                    if (respuestas.size() >= (i + 1)) {
                        resps.add(respuestas.get(i));
                        logger.info(gatewayList.get(j).getIpGateway() + " " + respuestas.get(i).getNumero());
                        respuestas.remove(respuestas.get(i));
                    }
                }

                /*Configuracion de Puertos para los envios*/
                gatewayList.get(j).setPuertos(dataSourceDAOInfra.getGatewayPortList(gatewayList.get(j)));

                EnviarSMS enviarSMS = new EnviarSMS(gatewayList.get(j), resps, origen, codigoMensaje);
                Thread t = new Thread(enviarSMS);
                // Threads are only collected here; none starts until every message has been
                // assigned.
                threadList.add(t);

                resps = new ArrayList<>();

                if (respuestas.size() > 0 && (j == (gatewayList.size() - 1))) {
                    // After the loop's j++, this becomes 0, so assignment wraps back to the first
                    // gateway while messages remain. A gateway can therefore get several threads.
                    j = -1;
                }
            }

            /*Ejecucion de Hilos*/
            for (Thread th : threadList) {
                // Every thread is started before any join, so the gateways send in parallel; the
                // joins make the method return only after all of them finish. An
                // InterruptedException from join falls into the catch below.
                th.start();
            }

            /*Se espera que terminen todos los hilos de ejecucion*/
            for (Thread th : threadList) {
                th.join();
            }

        } catch (Exception e) {
            /*Se envia mensaje si ocurre algun problema general*/
            logger.fatal(e);
        }
    }

    /**
     * Declares Exception, but every exception is caught and logged inside.
     */
    public void ejecutarEnvioMasivoSinRespuesta() throws Exception {
        try {

            dataSourceDAOInfra = Context.getBean("telcosInfraestructura", DataSourceImpl.class);

            CentroMensajeria CMS = new CentroMensajeria();
            int numeroRespuestas;
            int tamanioTexto;

            // With Respuesta objects, numeros and mensajes are rebuilt from them and the text size
            // passed is 0. Otherwise the raw lists are used and the size is the length of the
            // first message; for example, mensajes ["Hola"] gives 4.
            if (respuestas.size() > 0) {
                mensajes = new ArrayList<>();
                numeros = new ArrayList<>();
                for (Respuesta resp : respuestas) {
                    mensajes.add(resp.getMensaje());
                    numeros.add(resp.getNumero());
                }
                numeroRespuestas = respuestas.size();
                tamanioTexto = 0;
            } else {
                numeroRespuestas = numeros.size();
                tamanioTexto = mensajes.get(0).toString().length();
            }

            CMS.enviarSMS(new Respuesta(Utilidades.getString(mensajes, "|"), Utilidades.getString(numeros, "|")), numeroRespuestas, tamanioTexto, codigoMensaje);


        } catch (Exception ex) {
            logger.fatal(ex.getMessage());
        }
    }

    /**
     * Builds one Respuesta per number. With numeros [n1,n2] and mensajes [m], both get m. With
     * more than one message, mensajes and any idDocumComun must be at least as long as numeros, or
     * get(i) throws.
     */
    private void obtenerObjetoRespuesta() {
        if (respuestas == null || respuestas.isEmpty()) {
            respuestas = new ArrayList<>();
            for (int i = 0; i < numeros.size(); i++) {
                //Instancia de Objeto Respuesta
                respuesta = new Respuesta();
                respuesta.setNumero((String) numeros.get(i));
                if (mensajes.size() == 1) {
                    respuesta.setMensaje((String) mensajes.get(0));
                } else {
                    respuesta.setMensaje((String) mensajes.get(i));
                }
                if (this.idDocumComun != null) {
                    respuesta.setIdDocCom((Integer) this.idDocumComun.get(i));
                } else {
                    respuesta.setIdDocCom(0);
                }
                respuestas.add(respuesta);
            }
        }
    }

    /**
     * Sends one share of messages through a single gateway. It reads empresaCod from the enclosing
     * instance. New messages are queued in listInfoMsg and inserted only after the whole share is
     * done, while resends update their existing record at once.
     */
    class EnviarSMS implements Runnable {

        private final Gateway gateway;
        private List<Respuesta> respuestas = new ArrayList<>();
        private String numeroOrigen;

        private final String origen;
        private final String codigoMensaje;

        private CentroMensajeria CMS;

        private InfoMensaje infoMensaje;

        private static final String SENT = "SENT";
        private static final String NO_SENT = "NO SENT";

        private DataSourceDAO dataSCompl;
        private DataSourceDAO dataSComun;

        private final List<InfoMensaje> listInfoMsg = new ArrayList<>();

        public EnviarSMS(Gateway gw, List<Respuesta> respuestas, String origen, String codigo) {
            this.gateway = gw;
            this.respuestas = respuestas;
            this.origen = origen;
            this.codigoMensaje = codigo;
        }

        @Override
        public void run() {

            dataSCompl = Context.getBean("telcosInfraestructura", DataSourceImpl.class);
            dataSComun = Context.getBean("telcosComunicacion", DataSourceImpl.class);

            // One CentroMensajeria per thread, bound to this gateway's address, credentials and
            // element id.
            CMS = new CentroMensajeria(gateway.getIpGateway(), gateway.getUser(), gateway.getPass(), gateway.getIdElemento() + "");

            for (Respuesta resp : respuestas) {
                // A failure with one message is logged and the batch goes on, so the messages
                // already sent are still recorded below.
                try {
                    if (resp.getNumero() != null) {

                        logger.info("Numero  envio: " + resp.getNumero() + "  Mensaje envio: " + resp.getMensaje() + " por : " + gateway.getIpGateway());
                        /*Variable para Envio*/
                        numeroOrigen = "";
                        // -1 means nothing has been attempted yet and 1 means sent. The port loop
                        // makes further attempts only while the value is still -1, so any other
                        // result from enviarMensaje also stops the retries.
                        int estadoEnvio = -1;

                        logger.info(" IP Envio : " + gateway.getIpGateway());
                        logger.info(gateway.getUser());

                        /*Seleccion de modelo segun IP del gateway*/
                        String modelo;

                        // The two addresses listed use modelo1 and any other gateway uses modelo2;
                        // the same rule appears in ObtenerSMSCore.
                        if (gateway.getIpGateway().equalsIgnoreCase("172.24.4.29") || gateway.getIpGateway().equalsIgnoreCase("172.24.4.95")) {
                            modelo = "modelo1";
                        } else {
                            modelo = "modelo2";
                        }

                        String puertoEnvio = "";
                        String moduloEnvio = "";

                        // The port list is reloaded for every message. Only its length matters
                        // here, because it sets how many times the loop below runs.
                        gateway.setPuertos(dataSCompl.getGatewayPortList(gateway));

                        for (int puerto : gateway.getPuertos()) {

                            // The port actually used comes from Utilidades.getPuertoDinamico, not
                            // from the list. If that value is not numeric, NumberFormatException
                            // is caught below as a RuntimeException and the message is skipped.
                            puerto = Integer.parseInt(Utilidades.getPuertoDinamico());

                            if (estadoEnvio == -1) {
                                String moduloOk = "";

                                // Numbers that Utilidades.getOperadora reports as "CLARO" try
                                // module1 first and then module2; all other numbers try module2
                                // first. moduloOk records which module succeeded.
                                if (Utilidades.getOperadora(Utilidades.cambiarFormatoNumCelularGSM(resp.getNumero())).equalsIgnoreCase("CLARO")) {

                                    logger.info("Intento de envio por puerto : " + puerto + " del GW : " + gateway.getIpGateway() + " modulo : " + "module1");
                                    estadoEnvio = CMS.enviarMensaje(Utilidades.obtenerNumeroCorrecto(resp.getNumero()), resp.getMensaje(), "module1", puerto, modelo);

                                    if (estadoEnvio != 1) {

                                        estadoEnvio = CMS.enviarMensaje(Utilidades.obtenerNumeroCorrecto(resp.getNumero()), resp.getMensaje(), "module2", puerto, modelo);

                                        if (estadoEnvio == 1) {
                                            moduloOk = "module2";
                                        }
                                    } else {
                                        moduloOk = "module1";
                                    }

                                    logger.info("Estado de Envio : " + estadoEnvio);

                                    /*proceso de obtencion de origen*/
                                    if (estadoEnvio == 1) {
                                        // After a successful send, the sender number is looked up
                                        // for the module, port and gateway that worked. The port
                                        // and module are also kept for the stored record.
                                        numeroOrigen = dataSCompl.getNumeroPuertoXGateway(moduloOk, puerto + "", gateway.getIdElemento());
                                        puertoEnvio = puerto + "";
                                        moduloEnvio = moduloOk;
                                    }

                                } else {

                                    logger.info("Intento de envio por puerto : " + puerto + " del GW : " + gateway.getIpGateway() + " modulo : " + "module2");
                                    estadoEnvio = CMS.enviarMensaje(Utilidades.obtenerNumeroCorrecto(resp.getNumero()), resp.getMensaje(), "module2", puerto, modelo);

                                    if (estadoEnvio != 1) {
                                        estadoEnvio = CMS.enviarMensaje(Utilidades.obtenerNumeroCorrecto(resp.getNumero()), resp.getMensaje(), "module1", puerto, modelo);

                                        if (estadoEnvio == 1) {
                                            moduloOk = "module1";
                                        }
                                    } else {
                                        moduloOk = "module2";
                                    }

                                    logger.info("Estado de Envio : " + estadoEnvio);

                                    /*proceso de obtencion de origen*/
                                    if (estadoEnvio == 1) {
                                        numeroOrigen = dataSCompl.getNumeroPuertoXGateway(moduloOk, puerto + "", gateway.getIdElemento());
                                        puertoEnvio = puerto + "";
                                        moduloEnvio = moduloOk;
                                    }

                                }

                            }

                        }
                        logger.info((estadoEnvio == 1) ? "Enviado" : "No enviado");

                        /*Proceso de actualizacion de estado en caso de reenvio*/
                        if (resp.getIdResp() == 0) {

                            //Instancia de Objeto InfoMensaje
                            infoMensaje = new InfoMensaje();

                            infoMensaje.setCodigoMensaje(codigoMensaje);
                            // A successful send is stored as Procesado / SENT, anything else as
                            // Pendiente / NO SENT.
                            infoMensaje.setEstadoMensaje((estadoEnvio == 1) ? "Procesado" : "Pendiente");
                            infoMensaje.setRespuestaEquipo((estadoEnvio == 1) ? SENT : NO_SENT);
                            infoMensaje.setElementoId(gateway.getIdElemento());
                            infoMensaje.setFechaCreacion(Utilidades.getDate("", ""));
                            infoMensaje.setNumeroDestino(resp.getNumero());
                            infoMensaje.setNumeroOrigen(numeroOrigen);
                            infoMensaje.setTipoMensaje("OUT");
                            infoMensaje.setOrigenMensaje(origen);
                            infoMensaje.setMensaje(resp.getMensaje());
                            infoMensaje.setDocComId(resp.getIdDocCom());
                            infoMensaje.setEmpresaCod(empresaCod);

                            infoMensaje.setPuerto(puertoEnvio);
                            infoMensaje.setModulo(moduloEnvio);

                            listInfoMsg.add(infoMensaje);

                        } else {//actualiza

                            if (estadoEnvio == 1) {
                                dataSComun.update(resp.getIdResp(), numeroOrigen);
                            }
                        }

                    }

                } catch (RuntimeException e) {
                    logger.error("Error en envio a " + resp.getNumero() + " : " + e.getMessage(), e);
                }
            }

            // Inserts happen only after the whole batch.
            for (InfoMensaje info : listInfoMsg) {
                // An exception from create is not caught here, so it ends the thread and the
                // remaining queued messages are not inserted.
                dataSComun.create(info);
            }

            logger.info("-- Se finaliza comunicacion --");

        }

    }

}
