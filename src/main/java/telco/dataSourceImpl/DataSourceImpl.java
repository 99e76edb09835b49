/*
 * Reads gateway, interface and balance data and writes message records through JDBC over two
 * injected DataSources: infrastructure tables for elements and interfaces, communication tables
 * for info_mensaje and the balance view. Every method takes its own connection from one of them,
 * runs parameterized statements, maps rows into Gateway, DetalleInterface or plain lists, and
 * closes the connection in a finally block. Both setters must be called before any query method.
 * Write methods commit explicitly when the statement changed at least one row and roll back
 * otherwise. getGatewayList also loads a key from a configuration file and hands it to a database
 * decoding function.
 */
package telco.dataSourceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.dataSourceDAO.DataSourceDAO;
import telco.objetos.DetalleInterface;
import telco.objetos.Gateway;
import telco.objetos.InfoMensaje;
import telco.utilidades.Conectividad;
import telco.utilidades.Utilidades;

public class DataSourceImpl implements DataSourceDAO {

    static Logger logger = LogManager.getLogger(DataSourceImpl.class);
    /**
     * Name of the database sequence from which create draws each new id_mensaje.
     */
    private static final String SECUENCIAL = "SEQ_INFO_MENSAJE";
    /**
     * Element type name bound as the third parameter of getGatewayList, so only elements of this
     * type are returned.
     */
    private static final String GATEWAY = "GATEWAY";
    /**
     * Relative location appended to the "path" property of host.properties to reach the file that
     * holds the decoding key.
     */
    private static final String parametersPath = "telcos/app/config/parameters.yml";
    /**
     * Static, so it is shared by all instances and overwritten on every getGatewayList call.
     */
    private static String encodeKey;
    /**
     * Source for element, interface and interface detail tables.
     */
    private DataSource dataSourceInfraestructura;
    /**
     * Source for info_mensaje writes and the balance view read.
     */
    private DataSource dataSourceComunicacion;

    /**
     * Setter injection; without it any method using this source fails on a null reference when
     * asking for a connection.
     */
    public void setDataSourceInfraestructura(DataSource dataSourceInfraestructura) {
        this.dataSourceInfraestructura = dataSourceInfraestructura;
    }

    public void setDataSourceComunicacion(DataSource dataSourceComunicacion) {
        this.dataSourceComunicacion = dataSourceComunicacion;
    }

    @Override
    public List<Gateway> getGatewayList(String equipo, String empresaCod, String estado, int elementoId) throws Exception {
        // Holds Object rather than String because elementoId is added as an Integer and bound with
        // setObject.
        ArrayList<Object> list = new ArrayList<>();
        Properties property = Utilidades.leerProperties("host.properties");
        String path = property.getProperty("path");
        // The key is read from the file on each call, so a changed file takes effect on the next
        // query.
        encodeKey = Conectividad.getEncodeKey(path + parametersPath);
        String where = "";
        String sql = "SELECT   marca.NOMBRE_MARCA_ELEMENTO,\n"
                + "  modelo.NOMBRE_MODELO_ELEMENTO,\n"
                + "  elemento.ID_ELEMENTO,\n"
                + "  elemento.NOMBRE_ELEMENTO,\n"
                + "  ip.ip,\n"
                + "  usuario.NOMBRE_USUARIO_ACCESO,\n"
                + "  GET_DECODE_PASSWORD(pass.CONTRASENA,?) AS CONTRASENA,\n"
                + "  elemento.ESTADO,\n"
                + "  empresa_elemento.EMPRESA_COD\n"
                + "FROM admi_marca_elemento marca,\n"
                + "  admi_modelo_elemento modelo,\n"
                + "  admi_tipo_elemento tipo,\n"
                + "  info_ip ip,  \n"
                + "  info_elemento_contrasena pass,\n"
                + "  info_empresa_elemento empresa_elemento,\n"
                + "  info_elemento elemento,\n"
                + "  admi_usuario_acceso usuario,\n"
                + "  admi_modelo_usuario_acceso modelo_usuario\n"
                + "WHERE marca.ID_MARCA_ELEMENTO    = modelo.MARCA_ELEMENTO_ID\n"
                + "AND modelo.ID_MODELO_ELEMENTO    = elemento.MODELO_ELEMENTO_ID\n"
                + "AND tipo.ID_TIPO_ELEMENTO        = modelo.TIPO_ELEMENTO_ID\n"
                + "AND empresa_elemento.ELEMENTO_ID = elemento.ID_ELEMENTO\n"
                + "AND ip.ELEMENTO_ID               = elemento.ID_ELEMENTO\n"
                + "AND pass.ELEMENTO_ID             = elemento.ID_ELEMENTO\n"
                + "AND pass.USUARIO_ID              = usuario.ID_USUARIO_ACCESO\n"
                + "AND usuario.ID_USUARIO_ACCESO    = modelo_usuario.USUARIO_ACCESO_ID\n"
                + "AND modelo.ID_MODELO_ELEMENTO    = modelo_usuario.MODELO_ELEMENTO_ID\n"
                + "AND marca.NOMBRE_MARCA_ELEMENTO  = ?\n"
                + "AND tipo.NOMBRE_TIPO_ELEMENTO    = ?";

        // The key goes first because its placeholder sits in the SELECT list, ahead of the brand
        // and type placeholders in the WHERE clause.
        list.add(encodeKey);
        list.add(equipo);
        list.add(GATEWAY);

        if (!empresaCod.equalsIgnoreCase("Todos")) {
            where += " and empresa_elemento.empresa_cod = ? ";
            list.add(empresaCod);
        }
        if (!estado.equalsIgnoreCase("Todos")) {
            where += " and elemento.estado = ? ";
            list.add(estado);
        }
        // Zero means no element filter; any other id restricts the result to that one element.
        if (elementoId != 0) {
            where += " and elemento.id_elemento = ? ";
            list.add(elementoId);
        }

        // Each optional clause starts with "and", so it can follow the fixed type condition
        // directly.
        sql = sql + where;
        Gateway gateway;
        Connection conn = null;
        try {
            conn = dataSourceInfraestructura.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            int cont = 1;
            for (Object o : list) {
                ps.setObject(cont, o);
                cont++;
            }
            List<Gateway> gatewayList = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                gateway = new Gateway();
                gateway.setIpGateway(rs.getString("ip"));
                gateway.setUser(rs.getString("nombre_usuario_acceso"));
                gateway.setPass(rs.getString("contrasena"));
                gateway.setModeloElemento(rs.getString("nombre_marca_elemento"));
                // The id is read as text and parsed; a value that is not an integer raises
                // NumberFormatException, which is not caught here and leaves through the declared
                // throws clause.
                gateway.setIdElemento(Integer.parseInt(rs.getString("id_elemento")));
                gatewayList.add(gateway);
            }
            rs.close();
            ps.close();
            conn.close();
            return gatewayList;
        } catch (SQLException e) {
            // SQL failures are logged and rethrown unchecked, so callers see an exception rather
            // than an empty list.
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public List<Integer> getGatewayPortList(Gateway gw) {
        String sql = "select distinct a.puertos from info_detalle_interface b inner join (\n"
                + "select nombre_interface_elemento as puertos, id_interface_elemento from info_interface_elemento where elemento_id = " + gw.getIdElemento() + "\n"
                + ")a on b.interface_elemento_id = a.id_interface_elemento";

        Connection conn = null;
        try {
            conn = dataSourceInfraestructura.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            List<Integer> puertos = new ArrayList<Integer>();

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                puertos.add(Integer.parseInt(rs.getString("puertos")));
            }

            rs.close();
            ps.close();
            conn.close();
            return puertos;
        } catch (SQLException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public synchronized void create(InfoMensaje mensaje) {
        Connection conn = null;

        // Oracle syntax: fetches one value from the sequence through the Dual table.
        String sqlSec = "Select " + SECUENCIAL + ".nextval as id From Dual";
        String sql = "";

        // MASIVO and TTC messages carry no docum_comu_id column
        if (mensaje.getCodigoMensaje().equalsIgnoreCase("MASIVO") || mensaje.getCodigoMensaje().equalsIgnoreCase("TTC")) {
            if (mensaje.getElementoId() != null) {
                sql = "insert into info_mensaje(id_mensaje,tipo_mensaje,origen_mensaje,codigo_mensaje,numero_origen,numero_destino,respuesta_equipo,estado_mensaje,fe_creacion,mensaje,puerto,modulo,empresa_cod,elemento_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            } else {
                sql = "insert into info_mensaje(id_mensaje,tipo_mensaje,origen_mensaje,codigo_mensaje,numero_origen,numero_destino,respuesta_equipo,estado_mensaje,fe_creacion,mensaje,puerto,modulo,empresa_cod) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        } else {
            if (mensaje.getElementoId() != null) {
                sql = "insert into info_mensaje(id_mensaje,tipo_mensaje,origen_mensaje,codigo_mensaje,numero_origen,numero_destino,respuesta_equipo,estado_mensaje,fe_creacion,mensaje,puerto,modulo,docum_comu_id,empresa_cod,elemento_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            } else {
                sql = "insert into info_mensaje(id_mensaje,tipo_mensaje,origen_mensaje,codigo_mensaje,numero_origen,numero_destino,respuesta_equipo,estado_mensaje,fe_creacion,mensaje,puerto,modulo,docum_comu_id,empresa_cod) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        }

        try {
            conn = dataSourceComunicacion.getConnection();
            PreparedStatement ps = conn.prepareStatement(sqlSec);
            int sec;
            ResultSet rs = ps.executeQuery();
            // Assumes the sequence query returns exactly one row.
            rs.next();
            // The id is parsed into an int and then bound with setLong; a non-numeric value is
            // caught as NumberFormatException and logged.
            sec = Integer.parseInt(rs.getString("id"));
            ps.close();
            ps = conn.prepareStatement(sql);
            ps.setLong(1, sec);
            ps.setString(2, mensaje.getTipoMensaje());
            ps.setString(3, mensaje.getOrigenMensaje());
            ps.setString(4, mensaje.getCodigoMensaje());
            ps.setString(5, mensaje.getNumeroOrigen());
            ps.setString(6, mensaje.getNumeroDestino());
            ps.setString(7, mensaje.getRespuestaEquipo());
            ps.setString(8, mensaje.getEstadoMensaje());
            ps.setTimestamp(9, mensaje.getFechaCreacion());
            ps.setString(10, mensaje.getMensaje());
            ps.setString(11, mensaje.getPuerto());
            ps.setString(12, mensaje.getModulo());
            // Repeats the layout test from the SQL choice so the bound parameters line up with the
            // chosen column list.
            if (mensaje.getCodigoMensaje().equalsIgnoreCase("MASIVO") || mensaje.getCodigoMensaje().equalsIgnoreCase("TTC")) {
                ps.setString(13, mensaje.getEmpresaCod());
                if (mensaje.getElementoId() != null) {
                    ps.setInt(14, mensaje.getElementoId());
                }
            } else {
                // A doc id of 0 is written as an empty string; for example 0 gives "" and 123
                // gives "123".
                ps.setString(13, mensaje.getDocComId() == 0 ? "" : mensaje.getDocComId() + "");
                ps.setString(14, mensaje.getEmpresaCod());
                if (mensaje.getElementoId() != null) {
                    ps.setInt(15, mensaje.getElementoId());
                }
            }
            int resultado = ps.executeUpdate();
            ps.close();
            rs.close();
            // Commits only when the insert reported a changed row; otherwise the work is rolled
            // back.
            if (resultado != 0) {
                conn.commit();
            } else {
                conn.rollback();
            }
        } catch (NumberFormatException | SQLException e) {
            logger.fatal(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public List<InfoMensaje> getSeguimientoList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getNumeroPuertoXGateway(String modulo, String puerto, int elementoId) {
        String sql = "select distinct a.puertos , b.detalle_nombre , b.detalle_valor from info_detalle_interface b inner join (\n"
                + "select nombre_interface_elemento as puertos, id_interface_elemento from info_interface_elemento where elemento_id = " + elementoId + " \n"
                + ")a on b.interface_elemento_id = a.id_interface_elemento and a.puertos = TO_NUMBER(?) and b.detalle_nombre = ?";
        Connection conn = null;
        try {
            conn = dataSourceInfraestructura.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, puerto);
            ps.setString(2, modulo);
            String numero = "";
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                numero = rs.getString("detalle_valor");
            }

            rs.close();
            ps.close();
            return numero;
        } catch (SQLException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public void update(int uid, String origen) {
        // The message id is part of the SQL text, while origen is bound and converted by
        // TO_NUMBER, so a non-numeric origen fails in the database.
        String sql = "update info_mensaje set estado_mensaje = 'Procesado', respuesta_equipo  = 'SENT' , numero_origen = TO_NUMBER(?) where id_mensaje = " + uid;
        Connection conn = null;
        try {
            conn = dataSourceComunicacion.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, origen);
            int resultado = ps.executeUpdate();
            ps.close();
            if (resultado != 0) {
                conn.commit();
            } else {
                conn.rollback();
            }
            conn.close();
        } catch (SQLException e) {
            logger.fatal(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public void updateByDocComId(int uid) {
        String sql = "update info_mensaje set estado_mensaje = 'Procesado'  where docum_comu_id = " + uid;
        Connection conn = null;
        try {
            conn = dataSourceComunicacion.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            int resultado = ps.executeUpdate();
            ps.close();
            if (resultado != 0) {
                conn.commit();
            } else {
                conn.rollback();
            }
            conn.close();
        } catch (SQLException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    /**
     * Reads balances for a set of points from a schema-qualified view through the communication
     * source. Returns one entry per matching row in database order, not tied back to a point, so
     * callers cannot tell which point a balance belongs to.
     */
    public ArrayList<String> getValoresPendientesPunto(ArrayList<String> puntos) {
        Connection conn = null;

        ArrayList<String> valores = new ArrayList<>();
        StringBuilder marcadores = new StringBuilder();
        // Builds one placeholder per point; three points give "?,?,?". An empty list produces "in
        // ()" with nothing to bind.
        for (int i = 0; i < puntos.size(); i++) {
            if (i > 0) {
                marcadores.append(",");
            }
            marcadores.append("?");
        }
        String sql = "select saldo from db_financiero.vista_estado_cuenta_resumido where punto_id in (" + marcadores + ")";
        // Prints only the statement text; the bound point ids are not shown.
        System.out.println(sql);
        try {
            conn = dataSourceComunicacion.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            int cont = 1;
            for (String punto : puntos) {
                ps.setString(cont, punto);
                cont++;
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                valores.add(rs.getString("saldo"));
            }
            rs.close();
            ps.close();
            return valores;
        } catch (SQLException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public ArrayList<DetalleInterface> getDetalleInterface(int elementoId) {
        Connection conn = null;

        ArrayList<DetalleInterface> lista = new ArrayList<>();
        DetalleInterface detalleInterface;
        String sql = "SELECT detalle.ID_DETALLE_INTERFACE AS id,\n"
                + "  detalle.NOMBRE_INTERFACE_ELEMENTO AS puerto,\n"
                + "  detalle1.DETALLE_NOMBRE           AS modulo\n"
                + "FROM\n"
                + "  (SELECT detalle.ID_DETALLE_INTERFACE,\n"
                + "    interfaze.NOMBRE_INTERFACE_ELEMENTO,\n"
                + "    detalle.REF_DETALLE_INTERFACE_ID\n"
                + "  FROM INFO_DETALLE_INTERFACE detalle,\n"
                + "    INFO_INTERFACE_ELEMENTO interfaze\n"
                + "  WHERE detalle.INTERFACE_ELEMENTO_ID = interfaze.ID_INTERFACE_ELEMENTO\n"
                + "  AND detalle.DETALLE_NOMBRE          = ?\n"
                + "  AND interfaze.ELEMENTO_ID           = ?\n"
                + "  ) detalle ,\n"
                + "  INFO_DETALLE_INTERFACE detalle1\n"
                + "WHERE detalle.REF_DETALLE_INTERFACE_ID = detalle1.ID_DETALLE_INTERFACE";
        try {
            conn = dataSourceInfraestructura.getConnection();

            PreparedStatement ps = conn.prepareStatement(sql);
            // Fixed detail name that selects balance details; only the element id varies between
            // calls.
            ps.setString(1, "saldo");
            ps.setLong(2, elementoId);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                detalleInterface = new DetalleInterface();
                detalleInterface.setId(rs.getInt("id"));
                detalleInterface.setNombreDetalleInterface(rs.getString("puerto"));
                detalleInterface.setDetalleNombre(rs.getString("modulo"));
                lista.add(detalleInterface);
            }

            rs.close();
            ps.close();

            return lista;
        } catch (SQLException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }

    @Override
    public void updateDetalleInterface(DetalleInterface detalleInterface) {
        String sql = "update INFO_DETALLE_INTERFACE set detalle_valor = ?  , fe_creacion = sysdate where ID_DETALLE_INTERFACE = ?";
        Connection conn = null;
        try {
            conn = dataSourceInfraestructura.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, detalleInterface.getDetalleValor());
            ps.setLong(2, detalleInterface.getId());

            int resultado = ps.executeUpdate();
            ps.close();
            if (resultado != 0) {
                conn.commit();
            } else {
                conn.rollback();
            }
        } catch (SQLException e) {
            logger.fatal(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.fatal(e);
                }
            }
        }
    }
}
