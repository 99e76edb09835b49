/*
 * Queries balances over USSD for every port of one gateway and stores each answer in that
 * gateway's interface detail rows. run is meant to execute on its own thread, one instance per
 * gateway. It builds a messaging-center client from the gateway's credentials, loads the detail
 * rows, marks them all as in progress, then asks the client about each port and writes each answer
 * back through the DAO. A failure at any step is logged and ends the run without being rethrown.
 */
package telco.coreSMS;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.centromensajeria.CentroMensajeria;
import telco.context.Context;
import telco.dataSourceDAO.DataSourceDAO;
import telco.objetos.DetalleInterface;
import telco.objetos.Gateway;

public class ObtenerUSDCore implements Runnable {

    private final Gateway gateway;
    private CentroMensajeria CM;
    private DataSourceDAO dataSourceInfra;
    /**
     * Filled inside run from the gateway's element id. Rows are matched to port numbers as text,
     * so port 3 matches a row whose interface name is "3".
     */
    private ArrayList<DetalleInterface> listaDetalleInterface;
    static Logger logger = LogManager.getLogger(ObtenerUSDCore.class);

    public ObtenerUSDCore(Gateway gw) {
        this.gateway = gw;
    }

    @Override
    public void run() {

        try {
            logger.info("------------------------------");
            logger.info("-- Inicia Obtencion de USSD --");
            logger.info("------------------------------");

            dataSourceInfra
                    = Context.getBean("telcosInfraestructura", DataSourceDAO.class);
            // Only these two gateways use the first USSD query model
            String modelo = "";
            if (gateway.getIpGateway().equalsIgnoreCase("172.24.4.29") || gateway.getIpGateway().equalsIgnoreCase("172.24.4.95")) {
                modelo = "modelo1";
            } else {
                modelo = "modelo2";
            }
            CM = new CentroMensajeria(gateway.getIpGateway(), gateway.getUser(), gateway.getPass(), gateway.getIdElemento() + "");
            listaDetalleInterface = dataSourceInfra.getDetalleInterface(gateway.getIdElemento());

            // Every row is saved with a placeholder before any port is queried, so rows still show
            // it if the run stops early.
            for (DetalleInterface detalle : listaDetalleInterface) {
                detalle.setDetalleValor("Consultando...");
                dataSourceInfra.updateDetalleInterface(detalle);
            }

            logger.info("Se prosigue a consultar nuevos saldos");

            for (int puerto:gateway.getPuertos()) {

                // The answer holds one balance per module: index 0 goes to the row named module1
                // and index 1 to any other row on that port. A null answer means the port could
                // not be reached.
                String[] saldos = CM.obtenerUSD(puerto, modelo);

                for (DetalleInterface detalle : listaDetalleInterface) {
                    if (detalle.getNombreDetalleInterface().equalsIgnoreCase(puerto+"")) {
                        if (detalle.getDetalleNombre().equalsIgnoreCase("module1")) {
                            if(saldos!=null){
                            logger.info("CLARO :" + saldos[0]);
                            detalle.setDetalleValor(saldos[0]);
                            }
                            else {
                            logger.info("No se pudo conectar al puerto " + puerto);
                            detalle.setDetalleValor("No se pudo conectar al puerto " + puerto);
                            }
                        dataSourceInfra.updateDetalleInterface(detalle);
                        } else {
                        if(saldos!=null){
                            logger.info("MOVI :" + saldos[1]);
                            detalle.setDetalleValor(saldos[1]);
                            }
                            else {
                            logger.info("No se pudo conectar al puerto " + puerto);
                            detalle.setDetalleValor("No se pudo conectar al puerto " + puerto);
                            }
                        dataSourceInfra.updateDetalleInterface(detalle);
                        }
                    }
                }

            }
             logger.info("-- Se finaliza comunicacion --");
        } catch (Exception e) {
            // Only the message is logged, and the thread finishes with whatever values were
            // already saved.
            logger.error(e.getMessage());
        }
    }

}
