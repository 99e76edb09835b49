/*
 * Holds one message row as plain fields with getters and setters that do no checking. Tests fill
 * it through Entorno.mensajePendiente or a setter, pass it to DataSourceImpl.create, and then read
 * the stored columns back with SQL. Which fields end up in the table is decided by that create
 * call, not by this class.
 */
package telco.objetos;

import java.sql.Timestamp;

/**
 * Clase que representa los atributos de la tabla INFO_MENSAJE
 */
public class InfoMensaje {

	private String    tipoMensaje;      //IN | OUT
	private String    origenMensaje;
	private String    codigoMensaje;    //TTC | MASIVO | OUT ...
	private String    numeroOrigen;
	private String    numeroDestino;
	/**
	 * Holds the result of sending. Gateway sends store SENT or NO SENT here. Web-service sends
	 * store the transaction id or bulk id returned by the service, which is what ServerSMSTest
	 * compares.
	 */
	private String    respuestaEquipo;
	/**
	 * GatewayPortechTest expects a message a gateway accepted to become Procesado with SENT. A
	 * message that no gateway answered stays Pendiente with NO SENT.
	 */
	private String    estadoMensaje;    //Pendiente | Procesado
	/**
	 * For received messages this is the date and time from the SIM header, not the moment of
	 * insertion. GatewayPortechTest orders rows by this column for that reason.
	 */
	private Timestamp fechaCreacion;
	private String    mensaje;
	private String    puerto;
	private String    modulo;
	/**
	 * DataSourceImplTest shows create storing a null document column for code MASIVO even when
	 * this is set to 7, so the stored value also depends on codigoMensaje.
	 */
	private int       docComId;         //0 cuando no hay documento
	private String    empresaCod;
	/**
	 * This is an Integer so that null can be stored. Messages received from the PORTECH gateway
	 * carry its element id, "10".
	 */
	private Integer   elementoId;       //null cuando no sale por un gateway

	public String getTipoMensaje() {
		return tipoMensaje;
	}
	public void setTipoMensaje(String tipoMensaje) {
		this.tipoMensaje = tipoMensaje;
	}
	public String getOrigenMensaje() {
		return origenMensaje;
	}
	public void setOrigenMensaje(String origenMensaje) {
		this.origenMensaje = origenMensaje;
	}
	public String getCodigoMensaje() {
		return codigoMensaje;
	}
	public void setCodigoMensaje(String codigoMensaje) {
		this.codigoMensaje = codigoMensaje;
	}
	public String getNumeroOrigen() {
		return numeroOrigen;
	}
	public void setNumeroOrigen(String numeroOrigen) {
		this.numeroOrigen = numeroOrigen;
	}
	public String getNumeroDestino() {
		return numeroDestino;
	}
	public void setNumeroDestino(String numeroDestino) {
		this.numeroDestino = numeroDestino;
	}
	public String getRespuestaEquipo() {
		return respuestaEquipo;
	}
	public void setRespuestaEquipo(String respuestaEquipo) {
		this.respuestaEquipo = respuestaEquipo;
	}
	public String getEstadoMensaje() {
		return estadoMensaje;
	}
	public void setEstadoMensaje(String estadoMensaje) {
		this.estadoMensaje = estadoMensaje;
	}
	public Timestamp getFechaCreacion() {
		return fechaCreacion;
	}
	public void setFechaCreacion(Timestamp fechaCreacion) {
		this.fechaCreacion = fechaCreacion;
	}
	public String getMensaje() {
		return mensaje;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	public String getPuerto() {
		return puerto;
	}
	public void setPuerto(String puerto) {
		this.puerto = puerto;
	}
	public String getModulo() {
		return modulo;
	}
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	public int getDocComId() {
		return docComId;
	}
	public void setDocComId(int docComId) {
		this.docComId = docComId;
	}
	public String getEmpresaCod() {
		return empresaCod;
	}
	public void setEmpresaCod(String empresaCod) {
		this.empresaCod = empresaCod;
	}
	public Integer getElementoId() {
		return elementoId;
	}
	public void setElementoId(Integer elementoId) {
		this.elementoId = elementoId;
	}
}
