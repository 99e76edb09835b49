/*
 * Shared setup and query helpers for the test classes. preparar creates the fixed installation
 * folder, copies the project's wsRest.properties into it and sets SMSServer's host to localhost
 * with the absolute stubs folder as its path. Each test class calls it in @BeforeAll before using
 * SMSServer or a bean. sql opens its own JDBC connection on every call, bean fetches
 * DataSourceImpl beans from Context, and mensajePendiente builds an OUT row. unico returns a
 * suffix for message texts so that each test's queries match only the rows that test inserted into
 * the shared database.
 */
package telco;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telco.context.Context;
import telco.dataSourceImpl.DataSourceImpl;
import telco.objetos.InfoMensaje;
import telco.smsserver.SMSServer;
import telco.utilidades.Utilidades;

/**
 * Prepara la carpeta de instalacion como en una corrida del programa con host localhost y path
 * stubs/, y consulta la base del reemplazo de Oracle.
 */
public final class Entorno {

    /**
     * This is a fixed absolute path, so the JVM running the tests must be able to create it and
     * write to it.
     */
    public static final String INSTALACION = "/home/scripts-telcos/md/soporte/sources/sms-server/properties/";
    private static final String URL = "jdbc:oracle:thin:@127.0.0.1:1521:TELCOS";

    private Entorno() {
    }

    public static void preparar() throws IOException {
        // createDirectories does nothing when the folder already exists, and REPLACE_EXISTING lets
        // the copy overwrite the file. Together they let preparar run again from every test
        // class's @BeforeAll.
        Files.createDirectories(Paths.get(INSTALACION));
        Files.copy(Paths.get("properties/wsRest.properties"), Paths.get(INSTALACION, "wsRest.properties"),
                StandardCopyOption.REPLACE_EXISTING);
        // The path is sent with a trailing slash appended, the same form ConectividadTest passes
        // as its folder argument.
        SMSServer.setHost("localhost", new File("stubs").getAbsolutePath() + "/");
    }

    public static DataSourceImpl bean(String nombre) {
        return Context.getBean(nombre, DataSourceImpl.class);
    }

    /** Ejecuta una sentencia con autocommit y devuelve sus filas, columnas en minusculas. */
    public static List<Map<String, String>> sql(String sql, Object... valores) throws SQLException {
        List<Map<String, String>> filas = new ArrayList<>();
        // Each call uses its own connection in autocommit and closes it at the end. Updates made
        // here, such as the state change in DataSourceImplTest, are therefore visible at once to
        // the program's own connections.
        try (Connection conn = DriverManager.getConnection(URL, "telcos_comu", "comu_clave");
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                // JDBC parameters start at 1, so valores[0] fills the first "?".
                ps.setObject(i + 1, valores[i]);
            }
            // execute returns false for updates, so in that case the method returns an empty list.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    Map<String, String> fila = new HashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // Labels are lowercased so tests can use keys such as "tipo_mensaje".
                        // Values come from getString, so numbers compare as text like "10" and
                        // null columns give null.
                        fila.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getString(c));
                    }
                    filas.add(fila);
                }
            }
        }
        return filas;
    }

    /** Mensaje OUT pendiente de la empresa 10, listo para DataSourceImpl.create. */
    public static InfoMensaje mensajePendiente(String codigo, String texto) {
        InfoMensaje mensaje = new InfoMensaje();
        mensaje.setTipoMensaje("OUT");
        mensaje.setCodigoMensaje(codigo);
        mensaje.setEstadoMensaje("Pendiente");
        mensaje.setFechaCreacion(Utilidades.getDate("", ""));
        mensaje.setMensaje(texto);
        // Company 10 is the one whose PORTECH element 10 and points the other tests rely on.
        mensaje.setEmpresaCod("10");
        return mensaje;
    }

    public static String unico() {
        // The nanoTime digits are appended to message texts. Queries by that text then skip rows
        // left by earlier runs.
        return Long.toString(System.nanoTime());
    }
}
