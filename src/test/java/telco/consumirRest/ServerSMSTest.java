/*
 * Tests SMSServer's web-service sends against ServicioSMS listening on port 8089. Each test writes
 * a copy of wsRest.properties into a temporary folder, with one key optionally replaced, and
 * starts the service on it. It runs a send and stops the service in finally, even if the send
 * throws. It then checks the service's output lines and the info_mensaje rows. The output lines
 * are space-separated: channel, transaction or bulk id, number, a per-destination sequence for
 * infobip, and the text.
 */
package telco.consumirRest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.servicios.ServicioSMS;
import telco.Entorno;
import telco.objetos.Respuesta;
import telco.smsserver.SMSServer;

/** enviar y enviar_infobip contra el reemplazo HTTP, con el wsRest.properties que se entrega. */
class ServerSMSTest {

    /**
     * A new folder is made for each test, so salida.txt holds only the lines written during that
     * test.
     */
    @TempDir
    Path carpeta;

    @BeforeAll
    static void preparar() throws Exception {
        Entorno.preparar();
    }

    /** Inicia el reemplazo con wsRest.properties, cambiando una clave si se da. */
    private ServicioSMS servicio(String... cambio) throws Exception {
        String propiedades = Files.readString(Paths.get("properties/wsRest.properties"));
        if (cambio.length > 0) {
            // Only the first pair of arguments is used, and every occurrence of cambio[0] is
            // replaced. If the key text is not present, the copy stays identical to the original
            // file.
            propiedades = propiedades.replace(cambio[0], cambio[1]);
        }
        Files.writeString(carpeta.resolve("wsRest.properties"), propiedades);
        // The service reads this copy, while SMSServer was configured by Entorno.preparar with the
        // unmodified file. A replaced key therefore leaves the two sides with different values.
        return ServicioSMS.iniciar("8089", carpeta.resolve("wsRest.properties").toString(), carpeta.resolve("salida.txt").toString());
    }

    private List<String> salida(String texto) throws Exception {
        Path archivo = carpeta.resolve("salida.txt");
        // Filtering by the unique text ignores lines from other tests that append to the same
        // file.
        return Files.readAllLines(archivo).stream().filter(l -> l.contains(texto)).collect(Collectors.toList());
    }

    @Test
    void enviarRegistraLosMensajesConLaTransaccion() throws Exception {
        String texto = "Corte programado " + Entorno.unico();
        ServicioSMS ws = servicio();
        try {
            // Two numbers joined by a hyphen produce one output line per number, and both lines
            // carry the same transaction id.
            SMSServer.enviarSMSIndividual("0991000001-0991000002", texto, "10");
        } finally {
            ws.detener();
        }

        List<String> recibidos = salida(texto);
        assertEquals(2, recibidos.size());
        // For a line "ws T 0991000001 text", the field at index 1 is T.
        String transaccion = recibidos.get(0).split(" ")[1];
        assertTrue(recibidos.containsAll(Arrays.asList("ws " + transaccion + " 0991000001 " + texto,
                "ws " + transaccion + " 0991000002 " + texto)), recibidos.toString());
        List<Map<String, String>> filas = Entorno.sql("select * from info_mensaje where mensaje = ? order by numero_destino", texto);
        assertEquals(2, filas.size());
        for (Map<String, String> fila : filas) {
            assertEquals("OUT", fila.get("tipo_mensaje"));
            assertEquals(transaccion, fila.get("respuesta_equipo"));
        }
    }

    @Test
    void enviarInfoBipRegistraElBulkIdYNumeraCadaDestino() throws Exception {
        String texto = "Promocion " + Entorno.unico();
        // The first answer has a null number. The expected counts of 3 lines and 3 rows show that
        // it is neither sent nor stored.
        List<Respuesta> respuestas = new ArrayList<>(Arrays.asList(new Respuesta(texto + " sin numero", null),
                new Respuesta(texto + " A", "0991000011"),
                new Respuesta(texto + " A", "0991000012"), new Respuesta(texto + " B", "0991000013")));
        ServicioSMS ws = servicio();
        try {
            SMSServer.enviarSMSInfoBip("TELCOS", "OUT", null, null, respuestas, null, "10", "127.0.0.1", "telcos_SMS");
        } finally {
            ws.detener();
        }

        List<String> recibidos = salida(texto);
        assertEquals(3, recibidos.size());
        String bulkId = recibidos.get(0).split(" ")[1];
        // Field 3 is the per-destination sequence. Three distinct values mean every destination
        // got its own number, and the last destination, 0991000013, gets 3.
        assertEquals(3, recibidos.stream().map(l -> l.split(" ")[3]).collect(Collectors.toCollection(HashSet::new)).size(),
                recibidos.toString());
        assertTrue(recibidos.contains("infobip " + bulkId + " 0991000013 3 " + texto + " B"), recibidos.toString());
        // The pattern texto% matches both the " A" and " B" texts, and every stored row carries
        // the bulk id.
        List<Map<String, String>> filas = Entorno.sql("select respuesta_equipo from info_mensaje where mensaje like ?", texto + "%");
        assertEquals(3, filas.size());
        for (Map<String, String> fila : filas) {
            assertEquals(bulkId, fila.get("respuesta_equipo"));
        }
    }

    @Test
    void credencialesRechazadasNoGuardanNada() throws Exception {
        String texto = "Rechazado " + Entorno.unico();
        // Only the service's password changes here. The send call itself does not throw.
        // generarPeticion, called directly, does throw a RuntimeException, and its message must
        // not contain the password that was sent.
        ServicioSMS ws = servicio("strPassword=clave_ws", "strPassword=otra_clave");
        try {
            SMSServer.enviarSMSIndividual("0991000021", texto, "10");
            RuntimeException rechazo = assertThrows(RuntimeException.class,
                    () -> ServerSMS.generarPeticion("http://127.0.0.1:8089/sms/enviar", "{\"password\":\"clave_ws\"}"));
            assertFalse(rechazo.getMessage().contains("clave_ws"), rechazo.getMessage());
        } finally {
            ws.detener();
        }
        // The same check for the token key, sent through the infobip channel.
        ws = servicio("strPassToken=clave_token", "strPassToken=otra_clave");
        try {
            SMSServer.enviarSMSInfoBipIndividual("0991000022", texto, "10");
        } finally {
            ws.detener();
        }

        // Neither rejected channel writes output lines or stores rows.
        assertTrue(salida(texto).isEmpty());
        assertTrue(Entorno.sql("select * from info_mensaje where mensaje = ?", texto).isEmpty());
    }

    @Test
    void infoBipSinServiciosTerminaSinGuardarNada() throws Exception {
        String texto = "Sin servicio " + Entorno.unico();
        // No service is started in this test. The InfoBip processing returns without throwing and
        // stores nothing.
        new ServerSMS(new ArrayList<>(Arrays.asList(new Respuesta(texto, "0991000023"))), "TELCOS", "OUT", "10",
                "127.0.0.1", "telcos_SMS").procesarMensajesParaInfoBip();

        assertTrue(Entorno.sql("select * from info_mensaje where mensaje = ?", texto).isEmpty());
    }
}
