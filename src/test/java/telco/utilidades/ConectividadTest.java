/*
 * Checks Conectividad against two sources. One is a parameters.yml written under a temporary
 * folder, from which the Oracle URL and password must be read. The other is the local MariaDB
 * started by .ci/mariadb.sh, with a good and a wrong password.
 */
package telco.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telco.objetos.DatosConexionBD;

/** Conexion MySQL contra el MariaDB local que arranca .ci/mariadb.sh, y los datos del parameters.yml. */
class ConectividadTest {

    @TempDir
    Path carpeta;

    @Test
    void valoresConDosPuntosSeLeenEnteros() throws Exception {
        Path parameters = carpeta.resolve("telcos/app/config/parameters.yml");
        Files.createDirectories(parameters.getParent());
        // The password contains colons and must be read whole. The URL must be built from
        // database_dsn.
        Files.writeString(parameters, "parameters:\n    database_host: 127.0.0.1\n    database_port: '1521'\n"
                + "    database_name: TELCOS\n    database_dsn: 127.0.0.1:1521/TELCOS\n"
                + "    user_comunicacion: telcos_comu\n    passwd_comunicacion: clave:con:dos\n");

        // The expected values exist only in the temporary file, so with host "localhost" the file
        // is read from telcos/app/config under the given folder, not from the first path.
        DatosConexionBD datos = Conectividad.obtenerConexionBaseOracleTelcos("/home/readonly/parameters.yml", "comunicacion",
                "localhost", carpeta + "/");
        assertEquals("jdbc:oracle:thin:@127.0.0.1:1521/TELCOS", datos.getUrl());
        assertEquals("clave:con:dos", datos.getPasswd());
    }

    @Test
    void abreConsultaYCierraLaConexionMySql() throws Exception {
        // The database telcos_pruebas and its user must exist in the local MariaDB.
        Connection conexion = Conectividad.obtenerConexionBaseMySql(
                new DatosConexionBD("127.0.0.1", "telcos_pruebas", "telcos", "telcos_clave"));
        ResultSet rs = conexion.createStatement().executeQuery("select database()");
        assertTrue(rs.next());
        assertEquals("telcos_pruebas", rs.getString(1));

        // After cerrarConexion, the connection must report itself closed.
        Conectividad.cerrarConexion(conexion);
        assertTrue(conexion.isClosed());
    }

    @Test
    void claveErradaFallaConSQLException() {
        // A wrong password must reach the caller as a SQLException.
        assertThrows(SQLException.class, () -> Conectividad.obtenerConexionBaseMySql(
                new DatosConexionBD("127.0.0.1", "telcos_pruebas", "telcos", "otra_clave")));
    }
}
