/*
 * Reemplazo (stub) del gateway GSM PORTECH: aqui no hay gateway. Un servidor TCP en 127.0.0.1, uno
 * por puerto, que habla lo que esperan ClienteTelnet y CentroMensajeria: login (username/password
 * y el prompt "]"), seleccion de module1/module2 y Ctrl-X, AT+CNMI, AT+CMGF, AT+CMGL, AT+CMGD,
 * AT+CMGS con Ctrl-Z y AT+CUSD, con resultados numericos (0 ok, 4 error). Cada puerto tiene una
 * SIM por modulo con su saldo y sus mensajes, leidos del archivo de SIMs; lo que envia y borra lo
 * escribe en el archivo de salida.
 *
 * Uso: GatewayPortech <usuario> <clave> <archivoSims> <archivoSalida> <puerto>...
 * Cada linea del archivo de SIMs es "<puerto> <modulo> saldo <texto>" o
 * "<puerto> <modulo> sms <numero> <yy/MM/dd,HH:mm:ss> <texto>".
 */
package stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GatewayPortech {

    private static final char CTRL_Z = 0x1A;
    private static final char CTRL_X = 0x18;

    /** Mensaje guardado en una SIM: [indice, estado, numero, fecha, texto]. */
    private static class Sim {
        String saldo = "";
        final List<String[]> mensajes = new ArrayList<>();
        int siguienteIndice = 1;
        int enviados = 0;
    }

    private final String usuario;
    private final String clave;
    private final PrintWriter salida;
    private final Map<String, Sim> sims = new HashMap<>();
    private final List<ServerSocket> servidores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        iniciar(args);
    }

    public static GatewayPortech iniciar(String... args) throws IOException {
        GatewayPortech gw = new GatewayPortech(args[0], args[1], args[2], args[3]);
        for (int i = 4; i < args.length; i++) {
            gw.escuchar(Integer.parseInt(args[i]));
        }
        return gw;
    }

    private GatewayPortech(String usuario, String clave, String archivoSims, String archivoSalida) throws IOException {
        this.usuario = usuario;
        this.clave = clave;
        this.salida = new PrintWriter(new FileWriter(archivoSalida, true), true);
        for (String linea : Files.readAllLines(Paths.get(archivoSims), StandardCharsets.UTF_8)) {
            String[] campos = linea.trim().split(" ", 4);
            if (campos.length < 4 || linea.startsWith("#")) {
                continue;
            }
            Sim sim = sims.computeIfAbsent(campos[0] + " " + campos[1], k -> new Sim());
            if (campos[2].equals("saldo")) {
                sim.saldo = campos[3];
            } else {
                String[] sms = campos[3].split(" ", 3);
                sim.mensajes.add(new String[]{"" + sim.siguienteIndice++, "REC UNREAD", sms[0], sms[1], sms[2]});
            }
        }
    }

    private void escuchar(int puerto) throws IOException {
        ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
        servidores.add(servidor);
        new Thread(() -> {
            while (!servidor.isClosed()) {
                try {
                    Socket socket = servidor.accept();
                    new Thread(() -> atender(socket, puerto)).start();
                } catch (IOException e) {
                    // servidor cerrado
                }
            }
        }).start();
    }

    public void detener() throws IOException {
        for (ServerSocket servidor : servidores) {
            servidor.close();
        }
    }

    private void atender(Socket socket, int puerto) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            escribir(out, "username: ");
            String u = leerHasta(in, '\n');
            escribir(out, "password: ");
            String p = leerHasta(in, '\n');
            if (!usuario.equals(u) || !clave.equals(p)) {
                escribir(out, "\nLogin incorrect\n");
                return;
            }
            escribir(out, "\n[" + usuario + "]");
            String modulo = null;
            String linea;
            while ((linea = leerHasta(in, '\n')) != null) {
                String comando = linea.trim().toUpperCase();
                Sim sim = modulo == null ? null : sims.computeIfAbsent(puerto + " " + modulo, k -> new Sim());
                if (linea.indexOf(CTRL_X) >= 0) {
                    modulo = null;
                    escribir(out, "]\n");
                } else if (comando.matches("MODULE[12]")) {
                    modulo = comando.toLowerCase();
                    escribir(out, "got!! press 'ctrl-x' to release module " + comando.charAt(6) + ".\n");
                } else if (sim == null) {
                    escribir(out, "4\n");
                } else if (comando.startsWith("AT+CNMI=") || comando.equals("AT+CMGF=1")) {
                    escribir(out, "0\n");
                } else if (comando.startsWith("AT+CMGL=")) {
                    escribir(out, listar(sim, linea.trim().substring(9, linea.trim().length() - 1)) + "0\n");
                } else if (comando.startsWith("AT+CMGD=")) {
                    borrar(sim, comando.substring(8), puerto, modulo);
                    escribir(out, "0\n");
                } else if (comando.startsWith("AT+CMGS=")) {
                    escribir(out, "> ");
                    String texto = leerHasta(in, CTRL_Z);
                    String numero = linea.trim().substring(9, linea.trim().length() - 1);
                    synchronized (this) {
                        salida.println("enviado " + puerto + " " + modulo + " " + numero + " " + texto);
                        sim.enviados++;
                    }
                    escribir(out, "+CMGS: " + sim.enviados + "\n0\n");
                } else if (comando.startsWith("AT+CUSD=1,")) {
                    escribir(out, "+CUSD: 0,\"" + sim.saldo + "\",15\n0\n");
                } else {
                    escribir(out, "4\n");
                }
            }
        } catch (IOException e) {
            // conexion cerrada por el cliente
        }
    }

    /** Lista los mensajes con ese estado; los no leidos quedan leidos. */
    private synchronized String listar(Sim sim, String estado) {
        StringBuilder lista = new StringBuilder();
        for (String[] sms : sim.mensajes) {
            if (sms[1].equals(estado)) {
                lista.append("+CMGL: ").append(sms[0]).append(",\"").append(estado).append("\",\"").append(sms[2])
                        .append("\",,\"").append(sms[3]).append("+00\"\n").append(sms[4]).append("\n");
                sms[1] = "REC READ";
            }
        }
        return lista.toString();
    }

    private synchronized void borrar(Sim sim, String indice, int puerto, String modulo) {
        for (Iterator<String[]> it = sim.mensajes.iterator(); it.hasNext();) {
            if (it.next()[0].equals(indice.trim())) {
                it.remove();
                salida.println("borrado " + puerto + " " + modulo + " " + indice.trim());
            }
        }
    }

    private static void escribir(OutputStream out, String texto) throws IOException {
        out.write(texto.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Lee hasta el caracter de fin, sin incluirlo ni el retorno de carro; null al cerrarse. */
    private static String leerHasta(InputStream in, char fin) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != fin) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                buffer.write(c);
            }
        }
        return buffer.toString(StandardCharsets.ISO_8859_1);
    }
}
