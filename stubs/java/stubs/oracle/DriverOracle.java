/*
 * Reemplazo (stub) de la base Oracle: aqui no hay servidor Oracle. Este java.sql.Driver atiende las
 * URL jdbc:oracle:thin:@host:puerto:sid (o @dsn) que arma Conectividad y las pasa a una base H2 en
 * modo Oracle, en un archivo por sid que varios procesos pueden usar a la vez (AUTO_SERVER, solo en
 * 127.0.0.1). En el primer uso la crea con preparar.sql: el esquema de la aplicacion
 * (esquema_telcos.sql), lo que le falta a H2, los usuarios del parameters.yml de stubs/ y datos de
 * ejemplo. La carpeta de la base es la propiedad del sistema telcos.oracle.dir (por defecto
 * target/oracle). En produccion el driver real (ojdbc11) atiende las mismas URL.
 */
package stubs.oracle;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DriverOracle implements Driver {

    private static final String PREFIJO = "jdbc:oracle:thin:@";

    static {
        // El servidor de AUTO_SERVER de H2 escucha solo en loopback
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new DriverOracle());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // host:puerto:sid o //host:puerto/servicio: la base es el ultimo nombre
        String nombre = url.substring(PREFIJO.length()).replaceAll(".*[:/]", "");
        File base = new File(System.getProperty("telcos.oracle.dir", "target/oracle"), nombre);
        String urlH2 = "jdbc:h2:file:" + base.getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
        crearSiFalta(base, urlH2);
        return DriverManager.getConnection(urlH2, info);
    }

    private static synchronized void crearSiFalta(File base, String urlH2) throws SQLException {
        if (new File(base.getPath() + ".mv.db").exists()) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(urlH2, "sa", "");
                Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/stubs/oracle/preparar.sql'");
        }
    }

    /** TO_NUMBER de Oracle. */
    public static BigDecimal aNumero(String texto) {
        return texto == null ? null : new BigDecimal(texto.trim());
    }

    /** GET_DECODE_PASSWORD: devuelve la contrasena guardada solo cuando se da una clave. */
    public static String decodificarContrasena(String guardada, String clave) {
        return clave == null || clave.isEmpty() ? null : guardada;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
