/*
 * Fixes the parsing rules in Utilidades for gateway data. They cover the AT+CMGL header (number,
 * state, date and time), the five-key text of received messages, and the USSD balance reply.
 */
package telco.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Reglas con que se leen los encabezados, mensajes y saldos del gateway. */
class UtilidadesTest {

    @Test
    void encabezadoDaNumeroYFecha() {
        String encabezado = "+CMGL: 3,\"REC UNREAD\",\"+593991234567\",,\"26/12/17,10:15:00+00\"";
        // extraerNumero drops the "+". cambiarFormatoGSMNumCelular then turns 593991234567 into
        // 0991234567.
        assertEquals("593991234567", Utilidades.extraerNumero(encabezado));
        assertEquals("0991234567", Utilidades.cambiarFormatoGSMNumCelular(Utilidades.extraerNumero(encabezado)));
        // A local number starting with 0 comes back with the 593 prefix. A header with no number
        // gives "0".
        assertEquals("593991234567", Utilidades.extraerNumero("+CMGL: 3,\"REC READ\",\"0991234567\""));
        assertEquals("0", Utilidades.extraerNumero("+CMGL: 3,\"REC READ\""));
        // The state is returned with its quotes.
        assertEquals("\"REC UNREAD\"", Utilidades.extraerEstado(encabezado));
        // The date and time parts are combined into one Timestamp, and the "+00" suffix does not
        // change it.
        assertEquals(Timestamp.valueOf("2026-12-17 10:15:00"),
                Utilidades.getDate(Utilidades.extraerFecha(encabezado), Utilidades.extraerHora(encabezado)));
        assertEquals("593991234567", Utilidades.cambiarFormatoNumCelularGSM("0991234567"));
    }

    @Test
    void formatoDeMensajeNecesitaLasCincoClaves() {
        // All five keys are needed. The company key may be written as emp or Empresa. A renamed
        // key, an empty value or a missing key makes the text invalid.
        assertTrue(Utilidades.esFormatoCorrecto("emp:10;tck:123;usr:jperez;tpo:soporte;obs:sin servicio"));
        assertTrue(Utilidades.esFormatoCorrecto("Empresa:10;tck:123;usr:jperez;tpo:soporte;obs:sin servicio"));
        assertFalse(Utilidades.esFormatoCorrecto("emp:10;tck:123;usr:jperez;tpo:soporte;nota:sin servicio"));
        assertFalse(Utilidades.esFormatoCorrecto("emp:10;tck:;usr:jperez;tpo:soporte;obs:sin servicio"));
        assertFalse(Utilidades.esFormatoCorrecto("emp:10;tck:123;usr:jperez;tpo:soporte"));
    }

    @Test
    void saldoEsElSegundoCampoDeLaRespuestaUSSD() {
        // The balance is the quoted field of +CUSD, and commas inside the quotes are kept. A reply
        // that is only the error result 4 gives a fixed error message.
        assertEquals("Saldo $5.25", Utilidades.getUSDMessage("+CUSD: 0,\"Saldo $5.25\",15\n0\n"));
        assertEquals("Saldo $5,25 vence 31/12", Utilidades.getUSDMessage("+CUSD: 0,\"Saldo $5,25 vence 31/12\",15\n0\n"));
        assertEquals("Error en obtencion de saldo, puerto Ocupado/Inactivo", Utilidades.getUSDMessage("4\n"));
    }
}
