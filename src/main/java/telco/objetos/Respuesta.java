package telco.objetos;

public final class Respuesta {
    
    private String mensaje;
    private String numero;
    private int idResp;
    private int idDocCom;
    
    /**
     * Es el constructor POJO
     * @param mensaje  mensaje a enviarse o en el caso de grabar la respuesta lo que contestó el cliente 
     * @param numero   numero telefonico asociado al mensaje
     */
    public Respuesta ( String mensaje, String numero ){
        this.mensaje = mensaje;
        this.numero  = numero;
        this.idResp  = 0;
        this.idDocCom= 0;
    }
    
    /**
     * Es el constructor para setear
     * 
     */
    public Respuesta (){
    	this.setIdResp(0);
    }
    
	public String getMensaje() {
		return mensaje;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public int getIdResp() {
		return idResp;
	}
	public void setIdResp(int idResp) {
		this.idResp = idResp;
	}
	public int getIdDocCom() {
		return idDocCom;
	}
	public void setIdDocCom(int idDocCom) {
		this.idDocCom = idDocCom;
	}
    
}
