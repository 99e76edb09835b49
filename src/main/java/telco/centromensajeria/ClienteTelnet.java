/*
 * Wraps an Apache Commons Net TelnetClient as a command-and-reply dialogue. It connects to the
 * host on a port set beforehand, writes commands as bytes, and polls the input one byte at a time
 * until an expected phrase appears or a pass limit runs out. conectar takes the streams, and
 * escribir and both leerHasta methods share them, so writes before a successful connect are
 * dropped and reads return null. I/O failures are logged and reported as false, null or nothing,
 * never thrown.
 */
package telco.centromensajeria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClienteTelnet
{
    private String host ;
    /**
     * Port used by the next conectar; it stays 0 until setPuerto is called.
     */
    private int puerto ;
    private TelnetClient conexion ;
    private InputStream entradaTelnet ;
    private OutputStream salidaTelnet ;
    private static final Logger logger = LogManager.getLogger(ClienteTelnet.class) ;
    public static final int TIMEOUT = -6 ;
    public static final int NO_TIMEOUT = 6 ;
    public static final int PUERTO_TELNET = 23 ;
    public static final int tiempoTimeout = 600000;
    /**
     * Read passes allowed per leerHasta call; a read gives up after pass 25001.
     */
    public static final int iteracionesTimeout = 25000;
    
    public ClienteTelnet(String host)
    {
        this.host = host ;
        conexion = new TelnetClient() ;
    } 
    
    /**
     * Opens the connection and takes its streams; a connect that fails with an IOException returns
     * false instead of throwing.
     */
    public boolean conectar() throws IllegalArgumentException, InterruptedException
    {

        try {
            if ( conexion == null)
                return false ;
            else
            {
                conexion.connect(this.host , this.puerto) ;
                entradaTelnet = conexion.getInputStream() ;
                salidaTelnet = conexion.getOutputStream() ;
                return true ;
            }
        } catch (IOException e)
        {
            logger.error(" --- Error en conexion con el dispositivo : " + host);
            return false ;
        }   
    }
    
    public void desconectar()
    {
        try {
            if (conexion != null) 
                conexion.disconnect() ;
        } catch (IOException e)
        {
             logger.error(" --- Error en desconexion con el dispositivo ---" ) ;
             logger.error( e.getMessage()) ;
        }
    }
    
    public boolean estaConectado() { return conexion.isConnected() ; }

    /**
     * Sends the text encoded with the platform default charset and flushes it at once. Before a
     * successful conectar it does nothing, and a write error is only logged, so the caller sees a
     * failure only when the next read times out.
     */
    public void escribir(String valor , boolean mostrar)
    {
        try {
            if (salidaTelnet != null)
            { 
                salidaTelnet.write(valor.getBytes()) ;

                salidaTelnet.flush() ;
            }
        } catch (IOException e)
        {
            logger.error(e.getMessage()) ;
        }    
    }
    
    /**
     * Polls without blocking: a byte is read only when available() reports one, and each byte is
     * appended as one char, so the buffer holds raw bytes, not decoded text. Each pass sleeps
     * pausaMilis ms plus pausaNanos ns. Returns everything read up to the end of the phrase, or
     * null on timeout or error. frase must be non-empty.
     */
    public String leerHasta(String frase , int pausaMilis , int pausaNanos , boolean mostrar )
    {
        try
        {
            int iteraciones = 0;
            if (entradaTelnet != null)
            {
                StringBuffer buffer = new StringBuffer() ;
                char caracter ;
                char ultimoCaracter = frase.charAt(frase.length()-1) ;

                while(true )
                {
                    int disponible = entradaTelnet.available() ;

                    if (disponible > 0)
                    {
                        caracter = (char) entradaTelnet.read() ;
                        buffer.append(caracter);

                        // The contains check runs only when the byte equals the phrase's last
                        // char. For "username: ", it runs at each space read and succeeds once the
                        // buffer holds the whole prompt.
                        if (caracter  == ultimoCaracter && buffer.toString().contains(frase))
                        {
                            return buffer.toString() ;
                        }
                            
                    }

                     // Passes that read a byte count too, so a 3000-byte reply uses 3000 of the
                     // iteracionesTimeout passes.
                     iteraciones++;
                    Thread.sleep(pausaMilis, pausaNanos);
                    if (iteraciones > iteracionesTimeout)
                    {
                        logger.debug("Timeout de conexion en lector , iteraciones : " + iteraciones);
                        return null ;
                    }
                }
            }
            else
            {
                logger.error(" --- Error en entrada telnet ---" ) ;
                return null ;
            }
        }catch (IOException w)
        {
            logger.error(" --- Error en lector del prompt ---") ;
            logger.error(w.getCause()) ;
            return null ;
         }catch (InterruptedException w)
        {
            logger.error(" --- Error en lector del prompt ---") ;
            logger.error( w.getMessage() ) ;
            // Restores the interrupt flag, so later sleeps by this thread, including the next
            // leerHasta call, fail at once.
            Thread.currentThread().interrupt();
            return null ; 
        }
    }
    
    /**
     * Works like the single-phrase version, but returns when any phrase completes without saying
     * which one, so callers search the text. Every phrase must be non-empty. A phrase that begins
     * with "\n" matches only at the start of a line, the start of the text included.
     */
    public String leerHasta(String[] frases, int pausaMilis, int pausaNanos, boolean mostrar) {
        try {
            int iteraciones = 0;
            
            if (this.entradaTelnet != null) {
                StringBuffer buffer = new StringBuffer();
                char caracter;
                // Holds each phrase's last char, so a phrase is searched only when its ending byte
                // arrives.
                char[] ultimoCaracter = new char[frases.length];
                
                for (int i = 0; i < ultimoCaracter.length; i++) {
                    ultimoCaracter[i] = frases[i].charAt(frases[i].length()-1) ;
                }
                while(true) {
                    int disponible = this.entradaTelnet.available();
                    
                    if (disponible > 0) {
                        caracter = (char)this.entradaTelnet.read();
                        buffer.append(caracter);
                        
                        for (int i = 0; i < ultimoCaracter.length; i++) {
                            if (caracter == ultimoCaracter[i]) {
                                // Prefixing "\n" lets a phrase that begins with a newline match on
                                // the first line. With buffer "OK\n", "\nOK\n" is found; with
                                // "ESTADO OK\n" there is no newline before OK, so the read goes
                                // on.
                                if (("\n" + buffer).contains(frases[i])) {
                                    return buffer.toString();
                                } 
                            }
                        }
                    }
                    
                    iteraciones++ ;
                    Thread.sleep(pausaMilis, pausaNanos);
                    if (iteraciones > iteracionesTimeout) {
                        logger.debug("Timeout de conexion en lector , iteraciones : " + iteraciones);
                        return null ;
                    }    
                }
            }
            else {
                logger.error(" -- Error en entrada telnet --");
                return null;
            }
        }
        catch (IOException w) {
            logger.error(" --- Error en lector del prompt ---");
            logger.error(w.getMessage());
            return null;
        }
        catch (InterruptedException w) {
            logger.error(" --- Error en lector del prompt ---");
            logger.error(w.getMessage());
            Thread.currentThread().interrupt();
            return null;
        }
    }
    
    public int getPuerto() { return puerto ; }
    public void setPuerto( int puerto ) { this.puerto = puerto ; }
}
