/*
 * Parses the text of an AT+CMGL listing into lines, finds each "+CMGL: index,..." header and
 * records its storage index. In "obtener" mode it also turns the following line into a MensajeSMS
 * when the text passes a filter. The caller builds one extractor per reply, runs extraerMensajes
 * once, then reads either the message list or the index array. The port, module and gateway id
 * given at construction are only copied into each MensajeSMS.
 */
package telco.centromensajeria;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.objetos.MensajeSMS;
import telco.utilidades.Utilidades;

class ExtractorMensajes
{
    private final String mensajes ;
    private final ArrayList<MensajeSMS> listaMensajes ;
    /**
     * Indices of every valid header, kept whether or not its message passed the filter, so
     * deleting by these indices also removes filtered-out messages.
     */
    private final ArrayList<Integer> indiceMensajes ;
    private final String puerto ;
    private final String modulo ;
    private final String idGw ;
    private static final Logger logger = LogManager.getLogger(ExtractorMensajes.class) ;

    public ExtractorMensajes(String mensajes , String puerto , String modulo , String idGw)
    {
        this.mensajes = mensajes ;
        listaMensajes = new ArrayList<>() ;
        indiceMensajes = new ArrayList<>() ;
        this.puerto = puerto ;
        this.modulo = modulo ;
        this.idGw = idGw ;
    }    
    
    public List<MensajeSMS> obtenerListaMensajes() { return this.listaMensajes ; }
 
    public Integer [] obtenerIndiceMensajes() 
    { 
        if (listaMensajes != null)
            return indiceMensajes.toArray( new Integer [0])  ; 
        else return null ;
    }
    
    /**
     * tipo is compared ignoring case; any value other than "obtener" collects indices only and
     * leaves the message list empty.
     */
    public synchronized void  extraerMensajes(String tipo )
    {
        logger.info("Extractor de Mensajes") ;
        String [] lineas = extraerLineas(mensajes) ;

        for (int i = 0 ; i < lineas.length ; i++)
        {   // Busca el encabezado del mensaje comenzando con +CMGL
            if (lineas[i].contains( "+CMGL"))
            {   
                String posicion ;
                boolean esEncabezado = false ;
                // The index lies between the 7-character "+CMGL: " prefix and the first comma: for
                // +CMGL: 59,"REC READ",... that is substring(7, 9), giving "59". In a line with no
                // comma, indexOf returns -1, the substring throws, and the line is skipped.
                int indicePosicionInicial  = "+CMGL: ".length();
                int indicePosicionFinal = lineas[i].indexOf(',');

                posicion = "" ;
                try
                {
                    posicion = lineas[i].substring(indicePosicionInicial , indicePosicionFinal);
                    // Parsing here only checks the digits; the string is converted again when it
                    // is stored.
                    Integer.parseInt(posicion);
                    esEncabezado = true ;
                } catch (java.lang.StringIndexOutOfBoundsException indexEx)
                {
                    logger.fatal(indexEx) ;
                    esEncabezado = false ;
                }

                if (esEncabezado )
                {
                    indiceMensajes.add(Integer.valueOf(posicion));
                    
                    if (tipo.equalsIgnoreCase("obtener"))
                    {     // Admitiendo que el mensaje sea correcto, en la
                          // siguiente linea se encuentra el mensaje del titular
                        String mensaje = lineas[ i + 1];
                        String encabezado = lineas[i] ;
                        String telefono = Utilidades.extraerNumero(encabezado) ;
                        logger.info(" 1 mensaje    : " + mensaje);
                        logger.info(" 2 encabezado : " + encabezado);
                        logger.info(" 3 numero     : " + telefono);
                        logger.info(" 4 modulo     : " + modulo);
                        logger.info(" 5 puerto     : " + puerto);

                        logger.info(" 6 idGw       : " + idGw);

                        // Only texts accepted by Utilidades.esFormatoCorrecto, or containing one
                        // of two fixed words, become MensajeSMS objects. The header is kept on the
                        // object, and the phone number is taken from it.
                        if ( Utilidades.esFormatoCorrecto(mensaje)  || mensaje.contains("Telconet")|| mensaje.contains("Emp"))
                            this.listaMensajes.add(new MensajeSMS( mensaje.trim() , telefono , encabezado , modulo , puerto , idGw )) ;
               
                    }else listaMensajes.clear();
                }
            }
        }
    }
 
    public void escribirLineas (String [] lineas)
    {
        for (int i = 0 ; i < lineas.length ; i++)
            logger.info(lineas[i]) ;
    }
    
    /**
     * Splits on '\n' alone, dropping empty lines and whatever follows the last '\n': "a\n\nb\nc"
     * gives ["a", "b"]. A '\r' before a newline stays at the end of its line.
     */
    private String [] extraerLineas(String mensaje)
    {
        StringBuilder linea = new StringBuilder() ;
        ArrayList<String> lineas = new ArrayList<>();

        for (int i = 0 ; i < mensaje.length() ; i++)
        {
            if (mensaje.charAt(i) != '\n' )
                linea.append(mensaje.charAt(i)) ;
            else if (mensaje.charAt(i) == '\n')        
            {
               if (linea.length() > 0)
               {
                   lineas.add(linea.toString()) ;
                   linea.delete(0, linea.length());
               }
            }
            else if (mensaje.charAt(i) == '\t')
                break ;
        }

        return lineas.toArray(new String[0]);
    }
}
