/*
 * Collects the unread SMS on one gateway and stores them as incoming messages. run asks
 * CentroMensajeria for the unread messages of every configured port in module1 and then module2.
 * Each message whose sender is numeric and at least 10 characters long is saved in the
 * comunicacion database. The destination number is looked up in the infraestructura database from
 * the module, port and gateway id. The gateway's port list must be filled before the thread
 * starts.
 */
package telco.coreSMS;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.centromensajeria.CentroMensajeria;
import telco.context.Context;
import telco.dataSourceDAO.DataSourceDAO;
import telco.objetos.Gateway;
import telco.objetos.InfoMensaje;
import telco.objetos.MensajeSMS;
import telco.utilidades.Utilidades;

public class ObtenerSMSCore implements Runnable {

    private CentroMensajeria CMS;
    private final Gateway gw;

    /**
     * null until run executes; getMensajesList then returns every message read, including any that
     * were not stored.
     */
    private List<MensajeSMS> mensajesList;
    private InfoMensaje mensaje;

    private DataSourceDAO dataSourceDAO;/*Base de Datos Comunicacion*/
    private DataSourceDAO dataSourceDAOInfra;/*Base de Datos Infraestructura*/

    private final String empresaCod;

    static Logger logger = LogManager.getLogger(ObtenerSMSCore.class);

    public ObtenerSMSCore(Gateway gw, String empresa) {
        this.gw = gw;
        this.empresaCod = empresa;
    }

    @Override
    public void run() {

        CMS = new CentroMensajeria(gw.getIpGateway(), gw.getUser(), gw.getPass(), gw.getIdElemento() + "");
        mensajesList = new ArrayList<>();

        logger.info("Iniciando Hilo de ejecucion para GW : " + gw.getIpGateway());

        /*Recibo de mensajes para cada Puerto*/
        for (int puerto : gw.getPuertos()) {

            String modelo;

            // Same model choice as EnviarSMSCore: the two listed addresses use modelo1, all others
            // modelo2.
            if (gw.getIpGateway().equalsIgnoreCase("172.24.4.29") || gw.getIpGateway().equalsIgnoreCase("172.24.4.95")) {
                modelo = "modelo1";
            } else {
                modelo = "modelo2";
            }

            // "REC UNREAD" selects only unread messages. Both modules are read on each port, so
            // for 4 ports this makes 8 calls.
            mensajesList.addAll(CMS.recibirMensajes("REC UNREAD", "module1", puerto, modelo));
            mensajesList.addAll(CMS.recibirMensajes("REC UNREAD", "module2", puerto, modelo));
        }

        for (MensajeSMS sms : mensajesList) {
            // A message that cannot be stored is logged and the rest are still stored, since the
            // gateway has already deleted them all.
            try {
                logger.info("Numero     : " + sms.getTelefonoOrigen());
                // Any null field makes trim throw NullPointerException, and that message is then
                // logged and skipped by the catch below.
                logger.info("Mensaje    : " + sms.getMensaje().trim());
                logger.info("Encabezado : " + sms.getEncabezado().trim());
                logger.info("Puerto     : " + sms.getPuerto().trim());
                logger.info("Modulo     : " + sms.getModulo().trim());

                // The length is checked on the untrimmed value, so surrounding spaces count toward
                // the 10. A 9-digit sender is skipped without being stored.
                if (Utilidades.isNumeric(sms.getTelefonoOrigen().trim()) && (sms.getTelefonoOrigen().length() >= 10)) {

                    String encabezado = sms.getEncabezado().trim();

                    // The creation time, date and status are all taken from the message header
                    // rather than from the current clock.
                    Timestamp fecha = Utilidades.getDate(Utilidades.extraerFecha(encabezado),
                            Utilidades.extraerHora(encabezado));
                    String estado = Utilidades.extraerEstado(encabezado);

                    // Both DAOs are looked up again for each stored message; a null result makes
                    // the next call throw, and that message is skipped.
                    dataSourceDAO = Context.getBean("telcosComunicacion", DataSourceDAO.class);
                    dataSourceDAOInfra = Context.getBean("telcosInfraestructura", DataSourceDAO.class);

                    // getIdGw must be numeric; otherwise NumberFormatException is caught below and
                    // the message is not stored.
                    String numeroOrigen = dataSourceDAOInfra.getNumeroPuertoXGateway(sms.getModulo(), sms.getPuerto(), Integer.parseInt(sms.getIdGw()));

                    //Instancia de Objeto InfomMensaje
                    mensaje = new InfoMensaje();

                    mensaje.setElementoId(Integer.parseInt(sms.getIdGw()));
                    mensaje.setEstadoMensaje("Pendiente"); //Pendiente
                    mensaje.setMensaje(sms.getMensaje().trim());
                    // For incoming messages, the sender is the phone converted back from GSM
                    // format, and the destination is the gateway line found above.
                    mensaje.setNumeroOrigen(Utilidades.cambiarFormatoGSMNumCelular(sms.getTelefonoOrigen()));
                    mensaje.setNumeroDestino(numeroOrigen);
                    mensaje.setTipoMensaje("IN"); //entrada
                    mensaje.setOrigenMensaje("SIT"); //SIT
                    // Every incoming message is stored with the same fixed code, origin "SIT",
                    // type "IN" and state "Pendiente".
                    mensaje.setCodigoMensaje("TTC");
                    mensaje.setRespuestaEquipo(estado);
                    mensaje.setFechaCreacion(fecha);
                    mensaje.setModulo(sms.getModulo());
                    mensaje.setPuerto(sms.getPuerto());
                    mensaje.setEmpresaCod(this.empresaCod);

                    /*Metodo de insercion en Base de Datos*/
                    logger.info("Guardando registro en Base de Datos");
                    dataSourceDAO.create(mensaje);
                }
            } catch (RuntimeException e) {
                logger.error("No se guardo el mensaje de " + sms.getTelefonoOrigen() + " : " + e.getMessage(), e);
            }
        }

    }

    public List<MensajeSMS> getMensajesList() {
        return mensajesList;
    }

}
