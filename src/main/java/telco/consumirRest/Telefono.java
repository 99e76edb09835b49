/*
 * Holds a phone number and an integer operator code, which the one-argument constructor works out
 * from the number itself.
 */
package telco.consumirRest;

import telco.utilidades.Utilidades;

public class Telefono {

    private String strNumero;
    private int intOperadora;

    public Telefono(String strNumero, int intOperadora) {
        this.strNumero = strNumero;
        this.intOperadora = intOperadora;
    }

    public Telefono(String strNumero) {
        this.strNumero = strNumero;

        // Code 1 when Utilidades.getOperadora, given the number after
        // Utilidades.cambiarFormatoNumCelularGSM, returns "CLARO" in any letter case; any other
        // result gives 0.
        this.intOperadora = (Utilidades.getOperadora(Utilidades.cambiarFormatoNumCelularGSM(strNumero)).equalsIgnoreCase("CLARO")) ? 1 : 0;
    }

    public String getStrNumero() {
        return strNumero;
    }

    public void setStrNumero(String strNumero) {
        this.strNumero = strNumero;
    }

    public int getIntOperadora() {
        return intOperadora;
    }

    public void setIntOperadora(int intOperadora) {
        this.intOperadora = intOperadora;
    }
}
