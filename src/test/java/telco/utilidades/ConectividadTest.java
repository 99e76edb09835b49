package telco.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import telco.objetos.DatosConexionBD;

/** Conexion MySQL contra el MariaDB local que arranca .ci/mariadb.sh. */
class ConectividadTest {

    @Test
    void abreConsultaYCierraLaConexionMySql() throws Exception {
        Connection conexion = Conectividad.obtenerConexionBaseMySql(
                new DatosConexionBD("127.0.0.1", "telcos_pruebas", "telcos", "telcos_clave"));
        ResultSet rs = conexion.createStatement().executeQuery("select database()");
        assertTrue(rs.next());
        assertEquals("telcos_pruebas", rs.getString(1));

        Conectividad.cerrarConexion(conexion);
        assertTrue(conexion.isClosed());
    }

    @Test
    void claveErradaFallaConSQLException() {
        assertThrows(SQLException.class, () -> Conectividad.obtenerConexionBaseMySql(
                new DatosConexionBD("127.0.0.1", "telcos_pruebas", "telcos", "otra_clave")));
    }
}
