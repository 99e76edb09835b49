package telco.objetos;

/**
 * Clase que representa los datos de conexion a una base de datos
 */
public class DatosConexionBD {

	private String  host;
	private String  nombreBaseDatos;   //base de datos o esquema
	private String  usuario;
	private String  passwd;
	private String  url;               //url JDBC armada por Conectividad

	public DatosConexionBD() {
	}

	public DatosConexionBD(String host, String nombreBaseDatos, String usuario, String passwd) {
		this.host            = host;
		this.nombreBaseDatos = nombreBaseDatos;
		this.usuario         = usuario;
		this.passwd          = passwd;
	}

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getNombreBaseDatos() {
		return nombreBaseDatos;
	}
	public void setNombreBaseDatos(String nombreBaseDatos) {
		this.nombreBaseDatos = nombreBaseDatos;
	}
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
