/*
 * Data access contract used by the SMS and USSD cores: gateway and port lookup, creating and
 * updating message records, listing follow-ups, and reading and updating per-port interface detail
 * rows, which the USSD run overwrites with balances.
 */
package telco.dataSourceDAO;

import java.util.ArrayList;
import java.util.List;

import telco.objetos.DetalleInterface;
import telco.objetos.Gateway;
import telco.objetos.InfoMensaje;

public interface DataSourceDAO
{
    
    List<Gateway> getGatewayList(String modeloElemento,String empresaCod,String estado,int elementoId)throws Exception;
    List<Integer> getGatewayPortList(Gateway gateway);
    void create(InfoMensaje infoMensaje);
    void update(int idMensaje,String numeroOrigen);
    void updateByDocComId(int idDocCom);
    List<InfoMensaje> getSeguimientoList();
    String getNumeroPuertoXGateway(String modulo, String puerto,int elementoId);
    ArrayList<DetalleInterface> getDetalleInterface(int idGateway);
    void updateDetalleInterface(DetalleInterface detalleInterface);
}
