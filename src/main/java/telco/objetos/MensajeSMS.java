package telco.objetos;

import java.sql.Timestamp;

public class MensajeSMS {
	
	//Los campos de esta clase representan la estructura del registro de la tabla telcos.zsms en la base de Admin Dispositivos.
	
	private String     mensaje;  //obtenido desde zsms#10 Texto del mensaje.
    private String     telefonoOrigen; //obtenido desde zsms#13  a quien se envia el SMS
    private String     encabezado; //obtenido desde zsms#31 la compania de telefonia
    private Timestamp  fecha; //obtenido desde zsms#21 es la fecha en  que se recibio la respuesta
    private String     estado; //Estado del mensaje en zsms#60
    private String     modulo; //obtenido desde zsms#70 identificador TELCOS
    private String     puerto; //obtenido desde zsms#02 es el puerto por el que sale
    private String     idGw;   //obtenido desde zsms#03 el id del modem Ej. 10.10.0.0
	
	public MensajeSMS ( String mensaje, String telefono, String encabezado, String modulo, String puerto, String idGw ) {
		
		this.mensaje        = mensaje;
		this.telefonoOrigen = telefono;
		this.encabezado     = encabezado; 
		this.modulo         = modulo;
		this.puerto         = puerto;
		this.idGw           = idGw;
	}
	
	public MensajeSMS(){
	}

	public String getMensaje() {
		return mensaje;
	}
	public String getTelefonoOrigen() {
		return telefonoOrigen;
	}
	public String getEncabezado() {
		return encabezado;
	}
	public Timestamp getFecha() {
		return fecha;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	public void setTelefonoOrigen(String telefonoOrigen) {
		this.telefonoOrigen = telefonoOrigen;
	}
	public void setEncabezado(String encabezado) {
		this.encabezado = encabezado;
	}
	public void setFecha(Timestamp fecha) {
		this.fecha = fecha;
	}
	public String getEstado() {
		return estado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	public String getModulo() {
		return modulo;
	}
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	public String getPuerto() {
		return puerto;
	}
	public void setPuerto(String puerto) {
		this.puerto = puerto;
	}
	public String getIdGw() {
		return idGw;
	}
	public void setIdGw(String idGw) {
		this.idGw = idGw;
	}
}
