/*
 * Copies the dinstar scripts promocion.sh and corteMasivo.sh from the stubs folder into the fixed
 * folder where they are run, then makes two mass sends through EnviarSMSCore. Code MASIVO, with a
 * list of numbers and one shared text, must go through promocion.sh. MASIVO_personalizado, with
 * one answer per number, must go through corteMasivo.sh. The check reads the enviados.txt lines
 * the scripts append.
 */
package telco.coreSMS;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telco.Entorno;
import telco.objetos.Respuesta;

/** Envio masivo por los scripts de Dinstar del reemplazo, instalados donde los busca CentroMensajeria. */
class EnvioMasivoTest {

    private static final Path DINSTAR = Paths.get("/home/scripts-telcos/md/soporte/sources/dinstar");

    @BeforeAll
    static void preparar() throws Exception {
        Entorno.preparar();
        Files.createDirectories(DINSTAR);
        for (String script : new String[]{"promocion.sh", "corteMasivo.sh"}) {
            // COPY_ATTRIBUTES keeps the scripts' file permissions, including the execute bit they
            // need to be run.
            Files.copy(Paths.get("stubs/dinstar", script), DINSTAR.resolve(script),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    @Test
    void masivoUsaPromocionYPersonalizadoUsaCorte() throws Exception {
        String texto = "Promo " + Entorno.unico();
        // The one-element text list is paired with both numbers, so each number's line carries the
        // same text.
        new EnviarSMSCore("TELCOS", "MASIVO", new ArrayList<>(Arrays.asList("0991000031", "0991000032")),
                new ArrayList<>(Arrays.asList(texto)), null, "10").ejecutarEnvioMasivoSinRespuesta();
        List<Respuesta> respuestas = Arrays.asList(new Respuesta(texto + " uno", "0991000033"),
                new Respuesta(texto + " dos", "0991000034"));
        new EnviarSMSCore("TELCOS", "MASIVO_personalizado", respuestas, null, "10").ejecutarEnvioMasivoSinRespuesta();

        // enviados.txt keeps lines from earlier runs, so the test checks containment rather than
        // equality.
        List<String> enviados = Files.readAllLines(DINSTAR.resolve("enviados.txt"));
        assertTrue(enviados.containsAll(Arrays.asList("promocion.sh 1 0991000031 " + texto, "promocion.sh 1 0991000032 " + texto,
                "corteMasivo.sh 1 0991000033 " + texto + " uno", "corteMasivo.sh 1 0991000034 " + texto + " dos")),
                enviados.toString());
    }
}
