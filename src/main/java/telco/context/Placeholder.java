/*
 * Spring placeholder configurer that ignores the properties it is handed and builds its own. It
 * reads a host and path from host.properties, falling back to the production host and "/home/".
 * With these it fetches connection data for "infraestructura" and then "comunicacion" through
 * Conectividad, and passes only the resulting URL, username and password keys to the parent class
 * for placeholder resolution. The same keys stay available afterwards through getProperty.
 */
package telco.context;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

import telco.objetos.DatosConexionBD;
import telco.utilidades.Conectividad;
import telco.utilidades.Utilidades;

public class Placeholder extends PropertyPlaceholderConfigurer {

    /**
     * Passed to every Conectividad call; after each connection lookup,
     * Conectividad.eliminarArchivoParameter is called with it.
     */
    private String ymlconfig;

    /**
     * The only db-host field the shown code reads; it is the fallback host. The other three are
     * only kept for their accessors.
     */
    private String dbHostProd;
    private String dbHostDesa;
    private String dbHostTest;
    private String dbHostScripts;

    /**
     * Stays null until processProperties gets past the connection lookups; calling either
     * getProperty before then throws NullPointerException.
     */
    private Properties prop;

    private String host;
    private String path;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
                                     Properties props) throws BeansException {
        // Any failure here is only printed to stderr, with its stack trace. In that case
        // super.processProperties is skipped, and the bean factory gets none of these keys.
        try {

            /*Lectura de host*/
            try {
                Properties hostProperties = Utilidades.leerProperties("host.properties");

                // Without host.properties, or when it cannot be read, the production host and
                // "/home/" are used.
                if (hostProperties != null) {
                    // If the file exists but lacks a key, getProperty gives null, and that null is
                    // passed on as host or path.
                    host = hostProperties.getProperty("host");
                    path = hostProperties.getProperty("path");
                } else {
                    host = dbHostProd;
                    path = "/home/";
                }
            } catch (Exception e) {
                host = dbHostProd;
                path = "/home/";
            }

            /*Lectura de properties de Base de Datos*/
            DatosConexionBD datosInfra = Conectividad.obtenerConexionBaseOracleTelcos(ymlconfig, "infraestructura", host, path);
            Conectividad.eliminarArchivoParameter(ymlconfig);

            DatosConexionBD datosComu = Conectividad.obtenerConexionBaseOracleTelcos(ymlconfig, "comunicacion", host, path);
            Conectividad.eliminarArchivoParameter(ymlconfig);

            prop = new Properties();
            // The placeholder "urlProd" resolves to the infraestructura URL, and "urlDesa"
            // resolves to the comunicacion URL.
            prop.setProperty("urlProd", datosInfra.getUrl());
            prop.setProperty("urlDesa", datosComu.getUrl());
            prop.setProperty("infraestructura.username", datosInfra.getUsuario());
            prop.setProperty("infraestructura.password", datosInfra.getPasswd());
            prop.setProperty("comunicacion.username", datosComu.getUsuario());
            prop.setProperty("comunicacion.password", datosComu.getPasswd());
            // Only these six keys reach the parent class; the props argument is never merged in.
            super.processProperties(beanFactoryToProcess, prop);

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Throws NullPointerException for an absent key; use the two-argument form when a key may be
     * missing.
     */
    public String getProperty(String key) {
        return prop.get(key).toString();
    }

    public String getProperty(String key, String defaultValue) {
        Object value = prop.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public String getYmlconfig() {
        return ymlconfig;
    }

    public void setYmlconfig(String ymlconfig) {
        this.ymlconfig = ymlconfig;
    }

    public String getDbHostProd() {
        return dbHostProd;
    }

    public void setDbHostProd(String dbHostProd) {
        this.dbHostProd = dbHostProd;
    }

    public String getDbHostDesa() {
        return dbHostDesa;
    }

    public void setDbHostDesa(String dbHostDesa) {
        this.dbHostDesa = dbHostDesa;
    }

    public String getDbHostTest() {
        return dbHostTest;
    }

    public void setDbHostTest(String dbHostTest) {
        this.dbHostTest = dbHostTest;
    }

    public String getDbHostScripts() {
        return dbHostScripts;
    }

    public void setDbHostScripts(String dbHostScripts) {
        this.dbHostScripts = dbHostScripts;
    }

}
