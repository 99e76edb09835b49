/*
 * Static helpers for handling data from GSM modems and SMS headers. They pull date, time, status
 * and phone number from a quoted, comma-separated header at fixed offsets. They convert numbers
 * between a leading-0 local form and a 593 prefix, and read the balance text from a +CUSD reply.
 * Other helpers check a five-field semicolon message, join lists, round numbers, and read or write
 * properties files in one fixed directory. The methods share no state, and each call works only on
 * its arguments.
 */
package telco.utilidades;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Clase con utilidades generales para todo el proyecto
 *
 */
public class Utilidades {

    public static final String GUION_SEPARADOR = "|";

    /**
     * Builds a Timestamp from "yyyy-MM-dd" and "HH:mm". An empty date or "0" gives the current
     * time, and so does a NumberFormatException while parsing. Only the last two year digits are
     * used, so only 2000 to 2099 map back to the same year. The month is lowered by one because
     * this constructor counts months from 0, so "2023-05-07" and "14:30" give 2023-05-07
     * 14:30:00.0, with seconds and nanos set to 0.
     */
    public static Timestamp getDate(String fecha, String hora) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            if (fecha.equalsIgnoreCase("") || fecha.trim().equalsIgnoreCase("0")) {
                return timestamp;
            } else {
                String datos[] = fecha.split("-");
                String hora12h24h[] = hora.split(":");
                // anio relativo a 1900: "2023" -> 123
                String strTimestamp = "1" + datos[0].charAt(2) + datos[0].charAt(3);
                timestamp = new Timestamp(Integer.parseInt(strTimestamp), Integer.parseInt(datos[1]) - 1, Integer.parseInt(datos[2]), Integer.parseInt(hora12h24h[0]), Integer.parseInt(hora12h24h[1]), 0, 0);
            }
        } catch (NumberFormatException ex2) {
            return timestamp;
        }
        return timestamp;
    }

    public static double Redondear(double numero) {
        try {
            // Math.rint rounds halves to the even neighbour, so 2.5 gives 2.0 and 3.5 gives 4.0.
            return (Math.rint(numero));
        } catch (Exception ex) {
            return numero;
        }
    }

    public static String extraerFecha(String encabezado) {
        StringBuilder fechaEnc = new StringBuilder();
        // The date starts right after the first ",,\"" and is read as yy/MM/dd at offsets 0-2, 3-5
        // and 6-8, with "20" put in front. For example, ...,,"23/05/07,14:30 gives "2023-05-07".
        // The characters at offsets 2 and 5 are skipped, whatever they are, and a header that is
        // too short throws StringIndexOutOfBoundsException here.
        int indiceInicioFechaEnc = encabezado.indexOf(",,\"") + ",,\"".length();
        fechaEnc.append("20");
        fechaEnc.append(encabezado.substring(indiceInicioFechaEnc, indiceInicioFechaEnc + 2));
        fechaEnc.append("-");
        fechaEnc.append(encabezado.substring(indiceInicioFechaEnc + 3, indiceInicioFechaEnc + 5));
        fechaEnc.append("-");
        fechaEnc.append(encabezado.substring(indiceInicioFechaEnc + 6, indiceInicioFechaEnc + 8));
        return fechaEnc.toString();
    }

    public static String extraerHora(String encabezado) {
        try {
            StringBuilder horaEnc = new StringBuilder();
            // Starts at the same place as extraerFecha and reads hours at offsets 9-11 and minutes
            // at 12-14, so "23/05/07,14:30" gives "14:30". Any failure, such as a short header,
            // gives "00:00".
            int indiceInicioHoraEnc = encabezado.indexOf(",,\"") + ",,\"".length();
            horaEnc.append(encabezado.substring(indiceInicioHoraEnc + 9, indiceInicioHoraEnc + 11));
            horaEnc.append(":");
            horaEnc.append(encabezado.substring(indiceInicioHoraEnc + 12, indiceInicioHoraEnc + 14));
            return horaEnc.toString();
        } catch (Exception ex) {
            return "00:00";
        }
    }

    public static String obtenerMensajeEscapado(String mensaje) {
        // Puts a backslash before each single and double quote. Backslashes already in the text
        // are left unchanged.
        String mensajeEscapado = mensaje.replace("'", "\\'");
        mensajeEscapado = mensajeEscapado.replace("\"", "\\\"");
        return mensajeEscapado;
    }

    public static String extraerEstado(String encabezado) {
        try {
            // Returns the second comma-separated field with its quotes kept, so +CMGL: 1,"REC
            // UNREAD" gives "REC UNREAD" in quotes. If there is no comma, the caught index
            // exception gives "".
            String substrings[] = encabezado.split(",");
            return substrings[1];
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Ignores the number and always returns the same fixed name.
     */
    public static String getOperadora(String numero) {
        return "CLARO";
    }

    /*
	 * Este metodo cambia el formato los nro. celular que vienen en este formato 
	 * 0xxxxxxxxx a que lo acepte el modem GSM así: 593xxxxxxxx
     */
    public static String cambiarFormatoNumCelularGSM(String numero) {
        // Only the first character is tested, so "0991234567" becomes "593991234567". An empty
        // string throws StringIndexOutOfBoundsException.
        if (numero.charAt(0) == '0') {
            String numFormateado = "593";
            numFormateado = numFormateado.concat(numero.substring(1, numero.length()));
            return numFormateado;
        } else {
            return numero;
        }
    }

    /*
     * Este metodo convierte numeros celulares obtenidos de modems GSM de este formato
     * 593xxxxxxxxx al formato 0xxxxxxxxx
     */
    public static String cambiarFormatoGSMNumCelular(String numero) {
        String numFormateado = "0";
        // Drops the first three characters without checking that they are 593, then puts 0 in
        // front: "593991234567" gives "0991234567". Math.min stops shorter strings from throwing,
        // so "59" gives "0".
        numFormateado = numFormateado.concat(numero.substring(Math.min(3, numero.length()), numero.length()));
        return numFormateado;
    }

    public static String extraerNumero(String cabecera) {
        if (cabecera.contains("D\",\"0")) {
            int indiceTelefonoInicio = cabecera.indexOf("D\",\"0");
            // The +5 skips the marker D","0, including the local leading 0. The next nine
            // characters are then taken and 593 put in front, so D","0991234567 gives
            // 593991234567.
            indiceTelefonoInicio = indiceTelefonoInicio + 5;
            String numeroExtraido = "593" + cabecera.substring(indiceTelefonoInicio, indiceTelefonoInicio + 9);
            return numeroExtraido;
        } else if (cabecera.contains(",\"+")) {
            int indiceTelefonoInicio = cabecera.indexOf(",\"+");
            // The +3 skips the marker ,"+ so the twelve international characters are taken without
            // the plus.
            indiceTelefonoInicio = indiceTelefonoInicio + 3;
            return cabecera.substring(indiceTelefonoInicio, indiceTelefonoInicio + 12);
        } else {
            return "0";
        }
    }

    public static boolean isNumeric(String cadena) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        // The parse uses the default locale's separators. The string counts as numeric only when
        // the parse used every character, so an empty string also gives true, since both the
        // length and the index are 0.
        formatter.parse(cadena, pos);
        return cadena.length() == pos.getIndex();
    }

    public static boolean esFormatoCorrecto(String mensaje) {
        Map formato = new HashMap();
        String[] lineas = mensaje.split(";");
        // Only the first five segments are checked. Because split drops trailing empty strings,
        // "obs:" has no value and is not stored. A value with more colons keeps only the part
        // before the second colon, and a repeated key keeps its last value.
        if (lineas.length >= 5) {
            for (int i = 0; i < 5; i++) {
                String linea = lineas[i].trim();
                String[] palabras = linea.split(":");
                if (palabras.length > 1) {
                    // Any key containing "emp" is stored as "emp", so
                    // "Empresa:X;tck:1;usr:a;tpo:b;obs:c" passes the check.
                    formato.put(palabras[0].toLowerCase().trim().contains("emp") ? "emp" : palabras[0].toLowerCase().trim(), palabras[1].trim());
                }
            }
            if (formato.get("emp") != null && formato.get("tck") != null && formato.get("usr") != null && formato.get("tpo") != null && formato.get("obs") != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    public static String obtenerNumeroCorrecto(String numero) {
        // A plus anywhere in the string causes the first character to be removed, whatever it is;
        // "+593..." gives "593...".
        if (numero.contains("+")) {
            return numero.substring(1, numero.length());
        } else {
            return numero;
        }
    }

    public static String getString(ArrayList<String> lista, String discriminador) {
        String salida = "";
        int i = 0;
        for (String valor : lista) {
            // Puts the separator between items but not after the last one. An empty list gives "".
            if (i < lista.size() - 1) {
                salida += valor + discriminador;
            } else {
                salida += valor;
            }
            i++;
        }
        return salida;
    }

    /**
     *
     * @param propertyName nombre del archivo
     * @param key pares en formato clave:valor
     *
     */
    public static void escribirProperties(String propertyName, String[] key) {
        Properties prop = new Properties();
        OutputStream output = null;

        try {
            // Writes the file from scratch, replacing any earlier content.
            output = new FileOutputStream("/home/scripts-telcos/md/soporte/sources/sms-server/properties/" + propertyName);
            for (String k : key) {
                // Only the first two parts of each "key:value" are used, so a value with a colon
                // is cut short. An entry with no colon throws ArrayIndexOutOfBoundsException.
                String keyValue[] = k.split(":");
                prop.setProperty(keyValue[0], keyValue[1]);

            }

            prop.store(output, null);

        } catch (IOException io) {
            System.out.println(io.getMessage());
            // The I/O error is printed and then rethrown unchecked; the stream is still closed in
            // the finally block.
            throw new UncheckedIOException(io);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    public static Properties leerProperties(String propertyName) {
        Properties prope = new Properties();
        InputStream input = null;
 
        try {
            // Reads from the same directory that escribirProperties writes to.
            input = new FileInputStream("/home/scripts-telcos/md/soporte/sources/sms-server/properties/" + propertyName);
 
            // load a properties file
            prope.load(input);
            
            return prope;
 
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            // Gives null rather than an empty Properties, so callers must check for null before
            // use.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
    
    // devuelve un puerto entre 8023 y 8323: "8" + [0-3] + "23"
    public static String getPuertoDinamico(){
        
        Random r = new Random();        
        int numero = r.nextInt(4);        
        String base = "23";
        String cab = "8";
        return cab + numero +base;        
    }

    public static String getUSDMessage(String cusd) {
        
        try 
        {
            // Line breaks are removed first, so the returned text is on one line.
            cusd = cusd.replaceAll("\n", "");
            
            // The text between the first and the last quote is returned, commas inside it included.
            // For example, +CUSD: 0,"Saldo 5,00",15 gives Saldo 5,00.
            String partes[] = cusd.split(",");
            
            // A reply with no comma is treated as a busy or inactive port.
            if (partes.length <= 1) 
            {
                return "Error en obtencion de saldo, puerto Ocupado/Inactivo";
            }
            else 
            {
                // If there is no quote, this becomes substring(0, -1), which throws, and the catch
                // returns the same error text.
                return cusd.substring(cusd.indexOf('"') + 1, cusd.lastIndexOf('"'));
            }
        } 
        catch (Exception ex) 
        {
            return "Error en obtencion de saldo, puerto Ocupado/Inactivo";
        }
    }
}
