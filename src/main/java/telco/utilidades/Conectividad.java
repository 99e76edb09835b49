/*
 * Builds database connection data and fetches the YAML parameters file it comes from.
 * obtenerConexionBaseOracleTelcos chooses between reading that file locally and first copying it
 * from a remote host over SCP through descargarArchivoConexion, descargarArchivo and checkAck. It
 * then parses the file with leerArchivoTelcos into an Oracle JDBC URL. The fixed MySQL data
 * builders take their passwords from conectividad.properties, and obtenerConexionBaseMySql opens a
 * connection from such data. File checks and deletion run shell commands, and the static fields
 * timeout, existearchivo and conectado are mutable state shared through the download code.
 */
package telco.utilidades;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telco.objetos.DatosConexionBD;

public class Conectividad {

	/**
	 * SSH session timeout in milliseconds, applied in descargarArchivo.
	 */
	public static int timeout = 2000;
	/**
	 * Cleared only when the remote scp answers with status 1, and never set back to true in this
	 * class.
	 */
	public static boolean existearchivo = true;//si el archivo existe entonces existearchivo=true
	/**
	 * Set after a successful SSH connect and never reset here.
	 */
	public static boolean conectado = false;//si se logro conectar conectado = true
	private static final Logger logger = LogManager.getLogger(Conectividad.class);
	
	public static DatosConexionBD obtenerConexionBaseOracleTelcos( String localDir, String schema, String host, String path ) throws SQLException, ClassNotFoundException,Exception{
		
		DatosConexionBD datosConexion = new DatosConexionBD();
		String hostName = InetAddress.getLocalHost().getHostName();
		
		
		logger.info("Obteniendo informacion desde el parameters en : " + host+" desde : "+hostName);
		String hostLectura = "";
		// The file is fetched only when host is neither this machine's name nor localhost. For
		// example, host app2 seen from machine app1 triggers the fetch.
		if(hostName.compareTo(host) != 0 && host.compareTo("localhost") != 0){
			if(!verificarArchivo(localDir)){
				// The download is tried at most 10 times and stops early once the file is seen.
				// Each pass raises i, and the loop ends when ++i reaches 10 after the tenth try.
				int cont = 10;
				int i = 0;
				do {
					descargarArchivoConexion(host);
				}
				while(cont != ++i && !verificarArchivo(localDir) );
			}
			// The fetched copy is read from this fixed path whatever localDir is; localDir only
			// drives the existence check.
			hostLectura = "/home/readonly/parameters.yml";
		}else{
			hostLectura = path+"telcos/app/config/parameters.yml";
			logger.info("Se lee el archivo localmente en la ruta " + hostLectura);
		}
		
		//Leer Archivo
		String username, password, url, hostname, puerto, sid;
		// Positions 0 to 5 hold user, password, host, port, SID and DSN, in the order
		// leerArchivoTelcos adds them.
		ArrayList datos = leerArchivoTelcos(hostLectura, schema);
		username = datos.get(0).toString();
		password = datos.get(1).toString();
		hostname = datos.get(2).toString();
		puerto   = datos.get(3).toString(); 
		sid      = datos.get(4).toString();
		String dsn = datos.get(5).toString();
		
		// A non-blank DSN takes precedence. Without one, host h, port 1521 and SID s give
		// jdbc:oracle:thin:@h:1521:s.
		if( dsn != null && !dsn.trim().isEmpty() ){
			url = "jdbc:oracle:thin:@" + dsn;
		}else{
			url = "jdbc:oracle:thin:@" + hostname + ":" + puerto + ":" + sid;
		}
		//Crear entropia
		System.setProperty("java.security.egd", "file:///dev/urandom");
		
		//Seteo de los datos en el POJO
		datosConexion.setHost				 ( host );
		datosConexion.setNombreBaseDatos	 ( schema );
		datosConexion.setUsuario			 ( username );
		datosConexion.setPasswd				 ( password );
		datosConexion.setUrl				 ( url );

		logger.info("Saliendo obtenerConexionBaseOracleTelcos ");
		return datosConexion;
	}
	
	/**
	 * CREA UNA CONEXION HACIA MYSQL CON LOS DATOS PROVISTOS
	 */
	public static Connection obtenerConexionBaseMySql(DatosConexionBD con) throws SQLException, ClassNotFoundException{
		try {
			// A missing driver class is only printed, and getConnection still runs afterwards.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Connection conexion = DriverManager.getConnection("jdbc:mysql://" + con.getHost() + "/" + con.getNombreBaseDatos(),
		con.getUsuario(), con.getPasswd());
		return conexion;
	}
	
	public static void descargarArchivoConexion(String host) throws Exception{
		String usuario = "readonly", rutaOrigen, rutaDestino;
		// A host name containing dev gets a local cp and a fixed two-second wait instead of SCP,
		// and the copy's result is not checked.
		if(host.contains("dev")){
			Runtime.getRuntime().exec("cp /var/www/telcos/app/config/parameters.yml /home/readonly");
			Thread.sleep(2000);
		}else{
			rutaOrigen  = "/home/telcos/app/config/parameters.yml";
			rutaDestino = "/home/readonly";
			descargarArchivo(usuario, leerClave("claveReadonly"), host, rutaOrigen, rutaDestino);
		}
	}
	
	/**
	 * Lee una clave de conectividad.properties, en la carpeta de instalacion.
	 */
	private static String leerClave(String nombre) {
		// Properties.getProperty returns null when the key is absent.
		return Utilidades.leerProperties("conectividad.properties").getProperty(nombre);
	}

	/**
	 * Each of these builders pairs a fixed user, host and database with a password from
	 * conectividad.properties. They pass the values to DatosConexionBD in the order host,
	 * database, user, password.
	 */
	public static DatosConexionBD obtenerDatosConexionSitMd() throws IOException, Exception{
		
		String username, password, hostname, database;
		
		username  = "test_md";
		password  = leerClave("claveSitMd");
		hostname  = "172.24.5.200";
		database  = "corporativo";
		
		return new DatosConexionBD( hostname, database, username, password );
	}	
	
	public static DatosConexionBD obtenerDatosConexionNodos() throws IOException, Exception{
		
		String username, password, hostname, database;
		
		username  = "root";
		password  = leerClave("claveNodos");
		hostname  = "192.168.213.233";
		database  = "repetidoras";
		
		return new DatosConexionBD( hostname, database, username, password );
	}
	
	/**
	 * OBTIENE LOS DATOS DE CONEXION DE LA BASE corporativo DE SIT
	 */
	public static DatosConexionBD obtenerDatosConexionSit() throws IOException, Exception{
		
		String username, password, hostname, database;
		
		username  = "scriptsit";
		password  = leerClave("claveSit");
		hostname  = "dbsit.example";
		database  = "corporativo";
		
		return new DatosConexionBD( hostname, database,  username, password );
	}
	
	/**
	 * OBTIENE LOS DATOS DE CONEXION DE LA BASE info_corporativo EN PGAC
	 */
	public static DatosConexionBD obtenerDatosConexionPgac() throws IOException, Exception{
		
		String username, password, hostname, database;
		
		username  = "app_passwd";
		password  = leerClave("clavePgac");
		hostname  = "pgac.example";
		database  = "info_corporativo";
		
		return new DatosConexionBD( hostname, database,  username, password );
	}
	
	public static DatosConexionBD obtenerDatosConexionAdminDispositivos() throws IOException, Exception{
		
		String username, password, hostname, database;
		
		username  = "dispositivos";
		password  = leerClave("claveAdminDispositivos");
		hostname  = "dbserver1.example";
		database  = "admin_dispositivos";
		
		return new DatosConexionBD( hostname, database,  username, password );
	}
	
	
	public static ArrayList leerArchivoTelcos(String rutaDestino, String schema) throws Exception {

		File archivo = null;
		FileReader fr = null;
		BufferedReader br = null;
		ArrayList datos = new ArrayList();
		String user= "", pass= "", host= "", port= "", sid = "", linea, dsn = "";
		try {
			archivo = new File (rutaDestino);
			fr = new FileReader (archivo);
			br = new BufferedReader(fr);

			// Every line is scanned and the last line containing each key wins, so a later
			// duplicate overrides an earlier one.
			while((linea=br.readLine())!=null){
				// contains matches anywhere in the line, so for schema x the key user_x also
				// matches a line with user_xy.
				if(linea.contains("user_"+schema))
					user=linea;
				if(linea.contains("passwd_"+schema))
					pass=linea;
				if(linea.contains("database_host:"))
					host=linea;
				if(linea.contains("database_port:"))
					port=linea;
				if(linea.contains("database_name:"))
					sid=linea;
				if(linea.contains("database_dsn:"))
					dsn=linea.split(":", 2)[1].trim();
			}
            // A key that never appeared leaves an empty string, so index 1 throws; the exception
            // is printed and rethrown.
            String[] userSplit = user.split(":", 2);
            String usuario = userSplit[1].trim();

            String[] passSplit = pass.split(":", 2);
            String clave = passSplit[1].trim();

            String[] hostSplit = host.split(":", 2);
            String hostname = hostSplit[1].trim();
            
            String[] portSplit = port.split(":", 2);
            String puertoConComillas = portSplit[1].trim();
            // The port must be in single quotes: '1521' splits into an empty piece and 1521, and
            // index 1 gives 1521.
            String[] puertoConComillasSplit = puertoConComillas.split("'");
            String puerto = puertoConComillasSplit[1].trim();
            
            String[] sidSplit = sid.split(":", 2);
            String sidName = sidSplit[1].trim();

            datos.add(usuario);
            datos.add(clave);
            datos.add(hostname);
            datos.add(puerto);
            datos.add(sidName);
            // An absent DSN stays empty, and the caller treats that as no DSN.
            datos.add(dsn);
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		}finally {
			try{
				if(null!=fr){
					fr.close();
				}
			}catch (Exception e2){
				e2.printStackTrace();
			}
		}
		return datos;
	}

	
	   /**
	    * Returns the trimmed text after the first colon of the last line containing secret. An
	    * IOException is logged and yields an empty string.
	    */
	   public static String getEncodeKey(String rutaDestino) throws Exception {

	        FileReader fr = null;
	        String linea, secret= "";
	        
	        try {
	            File archivo = new File (rutaDestino);
	            fr = new FileReader (archivo);
	            BufferedReader br = new BufferedReader(fr);

	            while((linea=br.readLine())!=null){
	                if(linea.contains("secret"))
	                    secret=linea;
	            }
	            String[] secretSplit = secret.split(":", 2);
	            
	            return secretSplit[1].trim();            
	        }
	        catch (IOException e) {
	            logger.error(e.getMessage());
	        } finally {
	            try{
	                if(null!=fr){
	                    fr.close();
	                }
	            }
	            catch (IOException e2){
	                logger.error(e2.getMessage());	            
	            }
	        }
	        
	        return "";
	    }
	

	/**
	 * The connection is closed first, so a failing close skips removal of the temporary parameters
	 * copy.
	 */
	public static void cerrarConexion(Connection conexion) throws Exception {
		conexion.close();
		if(verificarArchivo("/home/scripts-telcos/tmp/parameters.yml"))
			eliminarArchivoParameter("/home/scripts-telcos/tmp/parameters.yml");
	}

	public static boolean verificarArchivo(String ruta) throws Exception{
		String s = null;
		// Existence is judged by whether the path appears in the output of ls -l. exec splits the
		// command on whitespace, so a path containing spaces is passed as several arguments.
		Process p = Runtime.getRuntime().exec("ls -l "+ruta);
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
		while ((s = stdInput.readLine()) != null) {
			if(s.contains(ruta)){
				stdInput.close();
				return true;
			}
		}
		stdInput.close();
		return false;
	}

	public static void eliminarArchivoParameter(String nombreArchivo) throws Exception{
		// exec returns without waiting for rm to finish or checking its exit status.
		Runtime.getRuntime().exec("rm "+nombreArchivo);
	}

	/**
	 * Acts as the receiving side of scp over an SSH exec channel. It sends a zero byte and reads a
	 * C header with mode, size and name. It then acknowledges, copies exactly that many bytes,
	 * checks the remote acknowledgement and acknowledges again, repeating until a non-C status
	 * arrives.
	 */
	public static boolean descargarArchivo(String usuario, String clave, String host, String rutaOrigen, String rutaDestino) throws Exception{
		boolean descarga= false;
		boolean dir = false;
		FileOutputStream fos = null;
		Session session = null;
		try{
			String prefix = null;
			// For a directory, the remote file name is appended to it; otherwise rutaDestino
			// itself is the output file.
			if(new File(rutaDestino).isDirectory()){
				prefix = rutaDestino + File.separator;
				dir = true;
			}
			dir = true;
			if(dir){
				Properties config = new Properties();
				// Host keys are checked against known_hosts in the user's home, so an unknown host
				// fails to connect and the method returns false.
				config.put("StrictHostKeyChecking", "yes");

				JSch jsch = new JSch();
				jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
				session = jsch.getSession(usuario, host, 22);
				session.setPassword(clave);
				session.setConfig(config);
				session.setTimeout(timeout);
				session.connect();
				conectado = true;

				String command = "scp -f " + rutaOrigen;
				Channel channel = session.openChannel("exec");
				((ChannelExec) channel).setCommand(command);

				// get I/O streams for remote scp
				OutputStream out = channel.getOutputStream();
				InputStream in = channel.getInputStream();

				channel.connect();

				byte[] buf = new byte[1024];

				// send '\0'
				buf[0] = 0;
				out.write(buf, 0, 1);
				out.flush();
				boolean bandera = true;
				while(true){
					int c = checkAck(in);
					// Status 1 is a remote error, such as a missing file: existearchivo is cleared
					// and false is returned.
					if(c == 1){
						existearchivo = false;
						bandera = false;
						return descarga;
					}
					// Any status other than C, including end of stream, ends the loop.
					if(c != 'C'){
						break;
					}
					// read '0644 '
					in.read(buf, 0, 5);

					long filesize = 0L;
					while(true){
						if(in.read(buf, 0, 1) < 0){
							// error
							break;
						}
						if(buf[0] == ' '){
							break;
						}
						// The size is built from decimal digits up to a space, so 1, 2, 3 give
						// 123.
						filesize = filesize * 10L + (buf[0] - '0');
					}

					String file = null;
					// The name runs up to the newline and must fit in the 1024-byte buffer.
					for(int i = 0; ; i++){
						in.read(buf, i, 1);
						if(buf[i] == 0x0a){
							file = new String(buf, 0, i);
							break;
						}
					}

					// send '\0'
					buf[0] = 0;
					out.write(buf, 0, 1);
					out.flush();
					// read a content of rutaDestino
					fos = new FileOutputStream(prefix == null ? rutaDestino : prefix + file);
					int leidos;
					while(true){
						// Each read asks for at most the buffer size or the remaining count, so a
						// 2500-byte file is read as 1024, 1024 and 452 when every read is full.
						if(buf.length < filesize){
							leidos = buf.length;
						}else{
							leidos = (int) filesize;
						}
						leidos = in.read(buf, 0, leidos);
						if(leidos < 0){
							// error
							break;
						}
						fos.write(buf, 0, leidos);
						filesize -= leidos;
						if(filesize == 0L)
							break;
					}
					fos.close();
					fos = null;

					// A nonzero acknowledgement returns false even though the file has already
					// been written.
					if(checkAck(in) != 0){
						return descarga;
					}
					// send '\0'
					buf[0] = 0;
					out.write(buf, 0, 1);
					out.flush();
				}
				session.disconnect();
				// bandera is still true on every path that reaches here, so leaving the loop
				// counts as success.
				if(bandera)
					descarga = true;
			}
		}catch (Exception e){
			descarga =false;
			System.out.println(e);
		}finally {
			// Tambien al salir por un error o por el archivo que falta
			if(fos != null)
				fos.close();
			if(session != null)
				session.disconnect();
		}
		return descarga;
	}

	/**
	 * Reads one status byte. For 1 or 2 it also prints the message up to the newline, and it
	 * returns the status unchanged in every case.
	 */
	static int checkAck(InputStream in) throws IOException{
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if(b == 0)
			return b;
		if(b == -1)
			return b;
		if(b == 1 || b == 2){
			StringBuffer sb = new StringBuffer();
			int c;
			do{
				c = in.read();
				sb.append((char) c);
			}while(c != '\n');
			if(b == 1){ // error
				System.out.print(sb.toString());
			}
			if(b == 2){ // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}

}
