/*
 * Holds a gateway's address, user and password, its element id and model, and its list of port
 * numbers, as a plain bean of getter and setter pairs with two public model-name constants.
 */
package telco.objetos;

import java.util.List;

/**
 * Clase que representa los atributos de un gw, datos de conexión y ID de numeración de cada puerto.
 */
public class Gateway {
	
	/**
	 * Nothing in this class compares modeloElemento against these constants.
	 */
	public static final String PORTECH = "PORTECH";
	public static final String DINSTAR = "DINSTAR";
	
    private String  ipGateway;
    private String  user;
    private String  pass;
    private int     idElemento;
    private String  modeloElemento;
    /**
     * setPuertos stores the reference it is given, so a caller that later changes that list also
     * changes this gateway's ports.
     */
    private List<Integer> puertos;
    
    public String getIpGateway() {
        return ipGateway;
    }
    public void setIpGateway(String ipGateway) {
        this.ipGateway = ipGateway;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public String getPass() {
        return pass;
    }
    public void setPass(String pass) {
        this.pass = pass;
    }
    public int getIdElemento(){
       return idElemento;
    }
    public void setIdElemento(int idElemento){
       this.idElemento = idElemento;
    }
    public String getModeloElemento(){
       return modeloElemento;
    }
    public void setModeloElemento(String modeloElemento){
       this.modeloElemento = modeloElemento;
    }
	public List<Integer> getPuertos() {
		return puertos;
	}
	public void setPuertos(List<Integer> puertos) {
		this.puertos = puertos;
	}
    
}
