/*
 * Checks DataSourceImpl beans from Context against the shared database. They mark a document's
 * messages as processed, store mass messages without a document, read point balances, and list
 * gateways by model, company and state. Rows are told apart by a unique text. The one test that
 * changes element 10's state restores it in finally.
 */
package telco.dataSourceImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telco.Entorno;
import telco.objetos.Gateway;
import telco.objetos.InfoMensaje;

class DataSourceImplTest {

    @BeforeAll
    static void preparar() throws Exception {
        Entorno.preparar();
    }

    @Test
    void updateByDocComIdMarcaProcesadosSoloLosDelDocumento() throws Exception {
        DataSourceImpl comunicacion = Entorno.bean("telcosComunicacion");
        String texto = "documento " + Entorno.unico();
        // nanoTime modulo 1000000 keeps the id within six digits and varies it between runs. Two
        // rows get documento and one row gets documento + 1.
        int documento = (int) (System.nanoTime() % 1000000);
        for (int doc : new int[]{documento, documento, documento + 1}) {
            InfoMensaje mensaje = Entorno.mensajePendiente("OUT", texto);
            mensaje.setDocComId(doc);
            comunicacion.create(mensaje);
        }

        // Only the two rows with documento become Procesado. Ordering by docum_comu_id puts them
        // before the documento + 1 row.
        comunicacion.updateByDocComId(documento);

        List<Map<String, String>> filas = Entorno.sql(
                "select docum_comu_id, estado_mensaje from info_mensaje where mensaje = ? order by docum_comu_id", texto);
        assertEquals(3, filas.size());
        assertEquals("Procesado", filas.get(0).get("estado_mensaje"));
        assertEquals("Procesado", filas.get(1).get("estado_mensaje"));
        assertEquals("Pendiente", filas.get(2).get("estado_mensaje"));
    }

    @Test
    void createMasivoNoGuardaDocumento() throws Exception {
        String texto = "masivo " + Entorno.unico();
        // With code MASIVO, the document id set below is not stored, but the company code is.
        InfoMensaje mensaje = Entorno.mensajePendiente("MASIVO", texto);
        mensaje.setDocComId(7);
        Entorno.bean("telcosComunicacion").create(mensaje);

        List<Map<String, String>> filas = Entorno.sql("select * from info_mensaje where mensaje = ?", texto);
        assertEquals(1, filas.size());
        assertEquals(null, filas.get(0).get("docum_comu_id"));
        assertEquals("10", filas.get(0).get("empresa_cod"));
    }

    @Test
    void getValoresPendientesPuntoDaLosSaldosDeLosPuntos() {
        ArrayList<String> saldos = Entorno.bean("telcosComunicacion")
                .getValoresPendientesPunto(new ArrayList<>(Arrays.asList("1001", "1003")));
        // The balances come back in no fixed order, so they are sorted before the comparison. They
        // are compared as the strings the method returns.
        saldos.sort(null);
        assertEquals(Arrays.asList("10", "25.5"), saldos);
    }

    @Test
    void getGatewayListDaElGatewayConSuClaveYConTodosTambienElInactivo() throws Exception {
        DataSourceImpl infraestructura = Entorno.bean("telcosInfraestructura");
        // Element 10 is found with its address, user, key, id and model when searching for Activo
        // gateways of company 10.
        List<Gateway> activos = infraestructura.getGatewayList("PORTECH", "10", "Activo", 0);
        assertEquals(1, activos.size());
        Gateway gw = activos.get(0);
        assertEquals("127.0.0.1", gw.getIpGateway());
        assertEquals("admin", gw.getUser());
        assertEquals("clave_gw", gw.getPass());
        assertEquals(10, gw.getIdElemento());
        assertEquals("PORTECH", gw.getModeloElemento());

        // This runs through Entorno.sql in autocommit, so the bean sees the change. The finally
        // block restores Activo because the gateway tests need element 10 active.
        Entorno.sql("update info_elemento set estado = 'Inactivo' where id_elemento = 10");
        try {
            assertTrue(infraestructura.getGatewayList("PORTECH", "10", "Activo", 0).isEmpty());
            assertEquals(1, infraestructura.getGatewayList("PORTECH", "Todos", "Todos", 10).size());
        } finally {
            Entorno.sql("update info_elemento set estado = 'Activo' where id_elemento = 10");
        }
    }
}
