/*
 * Drives SMSServer and EnviarSMSCore against GatewayPortech, which opens TCP servers on local
 * ports for element 10 of company 10. Each test writes its SIM file into a temporary folder and
 * starts the servers with the user and key that getGatewayList returns for that element. It runs
 * the operation and stops the servers in finally. It then checks info_mensaje, the balance details
 * in info_detalle_interface, and the "borrado" and "enviado" lines the server writes.
 */
package telco.coreSMS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gateway.GatewayPortech;
import telco.Entorno;
import telco.objetos.InfoMensaje;
import telco.objetos.Respuesta;
import telco.smsserver.SMSServer;

/** Recibir, saldo y envio por el gateway PORTECH del reemplazo (elemento 10 de la empresa 10). */
class GatewayPortechTest {

    @TempDir
    Path carpeta;

    @BeforeAll
    static void preparar() throws Exception {
        Entorno.preparar();
    }

    /**
     * The four leading arguments are the user, the key, the SIM file and the output file. Every
     * later argument is a port to listen on. A port not passed accepts no connections.
     */
    private GatewayPortech gateway(String sims, String... puertos) throws Exception {
        Files.writeString(carpeta.resolve("sims.txt"), sims);
        List<String> args = new ArrayList<>(Arrays.asList("admin", "clave_gw", carpeta.resolve("sims.txt").toString(),
                carpeta.resolve("salida.txt").toString()));
        args.addAll(Arrays.asList(puertos));
        return GatewayPortech.iniciar(args.toArray(new String[0]));
    }

    private List<String> salida() throws Exception {
        return Files.readAllLines(carpeta.resolve("salida.txt"));
    }

    @Test
    void recibirGuardaLosMensajesValidosYLosBorraDeLaSim() throws Exception {
        // Two SIM lines on port 8023 module1 follow the five-key format. One line on 8123 module2
        // does not. Each SIM numbers its messages from 1 in file order, which gives the indices in
        // the expected "borrado" lines.
        String ticket = Entorno.unico();
        // El texto del primero termina en 0, como el resultado que cierra el listado
        GatewayPortech gw = gateway("8023 module1 sms +593991234568 26/12/17,09:00:00 emp:10;tck:" + ticket
                + ";usr:mlopez;tpo:soporte;obs:sin senal desde las 10\n"
                + "8023 module1 sms +593991234567 26/12/17,10:15:00 emp:10;tck:" + ticket
                + ";usr:jperez;tpo:soporte;obs:sin servicio\n"
                + "8123 module2 sms +593987654321 26/12/17,11:00:00 hola " + ticket + " sin formato\n",
                "8023", "8123", "8223", "8323");
        try {
            // All three messages are deleted from their SIMs, but only the two in the correct
            // format are stored.
            SMSServer.recibirSMS("10");
        } finally {
            gw.detener();
        }

        List<Map<String, String>> filas = Entorno.sql("select * from info_mensaje where mensaje like ? order by fe_creacion",
                "%" + ticket + "%");
        // Ordering by fe_creacion puts the earlier 09:00:00 message first.
        assertEquals(2, filas.size());
        // The +593 number from the header is stored in the local form with a leading 0, as checked
        // in UtilidadesTest.
        assertEquals("0991234568", filas.get(0).get("numero_origen"));
        Map<String, String> fila = filas.get(1);
        assertEquals("IN", fila.get("tipo_mensaje"));
        assertEquals("TTC", fila.get("codigo_mensaje"));
        assertEquals("0991234567", fila.get("numero_origen"));
        // The destination is the receiving SIM's number, taken from database data for element 10
        // and not from the message.
        assertEquals("0990000011", fila.get("numero_destino"));
        assertEquals("8023", fila.get("puerto"));
        assertEquals("module1", fila.get("modulo"));
        assertEquals("10", fila.get("elemento_id"));
        // fe_creacion holds the header's date and time, so the assertion compares it to that value
        // rather than to the current time.
        assertEquals(Timestamp.valueOf("2026-12-17 10:15:00"), Timestamp.valueOf(fila.get("fe_creacion")));
        assertTrue(salida().containsAll(Arrays.asList("borrado 8023 module1 1", "borrado 8023 module1 2", "borrado 8123 module2 1")),
                salida().toString());
    }

    @Test
    void saldoActualizaCadaFilaConElSaldoDeSuSim() throws Exception {
        // Balances are loaded for both modules of three ports. Port 8323 is not started, so its
        // two rows get the connection-failure text naming that port.
        GatewayPortech gw = gateway("8023 module1 saldo Saldo $5.25\n8023 module2 saldo Saldo $3.15\n"
                + "8123 module1 saldo Saldo $1.50\n8123 module2 saldo Saldo $7.75\n"
                + "8223 module1 saldo Saldo $2.25\n8223 module2 saldo Saldo $9.95\n", "8023", "8123", "8223");
        try {
            SMSServer.recibirUSD(10);
        } finally {
            gw.detener();
        }

        Map<String, String> saldos = new HashMap<>();
        // Each balance detail is joined to its module detail through ref_detalle_interface_id and
        // to its interface, whose name is the port. This builds keys such as "8023 module1". Map
        // equality then requires exactly those eight SIM rows.
        for (Map<String, String> fila : Entorno.sql("select i.nombre_interface_elemento || ' ' || m.detalle_nombre as sim, s.detalle_valor"
                + " from info_detalle_interface s, info_detalle_interface m, info_interface_elemento i"
                + " where s.detalle_nombre = 'saldo' and s.ref_detalle_interface_id = m.id_detalle_interface"
                + " and s.interface_elemento_id = i.id_interface_elemento")) {
            saldos.put(fila.get("sim"), fila.get("detalle_valor"));
        }
        Map<String, String> esperados = new HashMap<>();
        esperados.put("8023 module1", "Saldo $5.25");
        esperados.put("8023 module2", "Saldo $3.15");
        esperados.put("8123 module1", "Saldo $1.50");
        esperados.put("8123 module2", "Saldo $7.75");
        esperados.put("8223 module1", "Saldo $2.25");
        esperados.put("8223 module2", "Saldo $9.95");
        esperados.put("8323 module1", "No se pudo conectar al puerto 8323");
        esperados.put("8323 module2", "No se pudo conectar al puerto 8323");
        assertEquals(esperados, saldos);
    }

    @Test
    void enviarPorGatewayRegistraCadaMensajeYActualizaElReenvio() throws Exception {
        String texto = "Aviso " + Entorno.unico();
        // A previous NO SENT row is stored first. The Respuesta carrying its id in idResp is the
        // resend, and the other Respuesta is a new message.
        InfoMensaje previo = Entorno.mensajePendiente("OUT", texto);
        previo.setRespuestaEquipo("NO SENT");
        previo.setNumeroDestino("0987000002");
        Entorno.bean("telcosComunicacion").create(previo);
        // The id is read back through the unique text, since the create call gives nothing that
        // the test uses.
        int idPrevio = Integer.parseInt(Entorno.sql("select id_mensaje from info_mensaje where mensaje = ?", texto).get(0).get("id_mensaje"));

        Respuesta reenvio = new Respuesta(texto, "0987000002");
        reenvio.setIdResp(idPrevio);
        List<Respuesta> respuestas = new ArrayList<>(Arrays.asList(new Respuesta(texto, "0987000001"), reenvio));
        // The SIM file is empty because this test only sends.
        GatewayPortech gw = gateway("", "8023", "8123", "8223", "8323");
        try {
            new EnviarSMSCore("TELCOS", "OUT", respuestas, null, "10").ejecutarEnvio();
        } finally {
            gw.detener();
        }

        // Each send writes "enviado <port> <module> <number> <text>", so the filter by ending
        // keeps this test's two sends.
        List<String> enviados = salida().stream().filter(l -> l.endsWith(texto)).collect(Collectors.toList());
        assertEquals(2, enviados.size(), enviados.toString());
        // The join matches the row's port to an interface of element 10 and takes that interface's
        // module1 detail as the SIM number. Only the new row matches it.
        String sql = "select m.*, d.detalle_valor as numero_modulo from info_mensaje m, info_interface_elemento i, info_detalle_interface d"
                + " where m.mensaje = ? and i.elemento_id = 10 and i.nombre_interface_elemento = m.puerto"
                + " and d.interface_elemento_id = i.id_interface_elemento and d.detalle_nombre = 'module1'";
        List<Map<String, String>> nuevos = Entorno.sql(sql, texto);
        assertEquals(1, nuevos.size());
        Map<String, String> nuevo = nuevos.get(0);
        assertEquals("0987000001", nuevo.get("numero_destino"));
        assertEquals("OUT", nuevo.get("tipo_mensaje"));
        assertEquals("Procesado", nuevo.get("estado_mensaje"));
        assertEquals("SENT", nuevo.get("respuesta_equipo"));
        assertEquals("module1", nuevo.get("modulo"));
        // The origin of the new row is the number of the module1 SIM on the port that sent it.
        assertEquals(nuevo.get("numero_modulo"), nuevo.get("numero_origen"));
        assertTrue(enviados.contains("enviado " + nuevo.get("puerto") + " module1 0987000001 " + texto), enviados.toString());

        List<Map<String, String>> todos = Entorno.sql("select * from info_mensaje where mensaje = ? order by id_mensaje", texto);
        // Two rows mean the resend updated the earlier row instead of adding a third. Ordering by
        // id puts that earlier row first.
        assertEquals(2, todos.size());
        assertEquals("Procesado", todos.get(0).get("estado_mensaje"));
        assertEquals("SENT", todos.get(0).get("respuesta_equipo"));
        assertTrue(todos.get(0).get("numero_origen").matches("9900000[1-4]1"), todos.get(0).get("numero_origen"));
    }

    @Test
    void sinGatewayQueRespondaQuedaPendienteNoEnviado() throws Exception {
        String texto = "Sin gateway " + Entorno.unico();
        // No gateway is started here, so no port answers. This form of the constructor takes lists
        // of numbers and texts.
        new EnviarSMSCore("TELCOS", "OUT", new ArrayList<>(Arrays.asList("0987000003")), new ArrayList<>(Arrays.asList(texto)),
                null, "10").ejecutarEnvio();

        List<Map<String, String>> filas = Entorno.sql("select * from info_mensaje where mensaje = ?", texto);
        assertEquals(1, filas.size());
        assertEquals("Pendiente", filas.get(0).get("estado_mensaje"));
        assertEquals("NO SENT", filas.get(0).get("respuesta_equipo"));
    }
}
