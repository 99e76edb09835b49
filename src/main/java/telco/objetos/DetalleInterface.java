package telco.objetos;

/**
 * Clase que representa los atributos de la tabla INFO_DETALLE_INTERFACE_ELEMENTO
 */
public class DetalleInterface {
    
	private int     id;
	private String  nombreDetalleInterface; //INTERFACE_PORT | OPERADORA | SENDER_ID
	private String  detalleNombre;         //Numero de puerto en el gateway
	private String  detalleValor;          //Valor del campo INTERFACE_PORT | OPERADORA | SENDER_ID
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombreDetalleInterface() {
		return nombreDetalleInterface;
	}
	public void setNombreDetalleInterface(String nombreDetalleInterface) {
		this.nombreDetalleInterface = nombreDetalleInterface;
	}
	public String getDetalleNombre() {
		return detalleNombre;
	}
	public void setDetalleNombre(String detalleNombre) {
		this.detalleNombre = detalleNombre;
	}
	public String getDetalleValor() {
		return detalleValor;
	}
	public void setDetalleValor(String detalleValor) {
		this.detalleValor = detalleValor;
	}

    
}
