/*
 * Reemplazo (stub) del web service de SMS y del API de InfoBip: aqui no se pueden tener. Un servidor
 * HTTP en 127.0.0.1 que atiende las tres rutas de wsRest.properties como ServerSMS las usa:
 *  - envio del web service (targetURL + strRutaEnvio): revisa source y password y que cada entrada
 *    de smsList tenga texto y al menos un "to"; responde {"UUIDTransaction": <id nuevo>}, o 401;
 *  - token de InfoBip (strUrlToken): revisa username, password y source.name; responde el campo
 *    strNombreRespuestaToken con OK y el campo strParametroToken con un token nuevo, o ERROR;
 *  - envio de InfoBip (urlSmsMasivoEnviar): el token debe ser uno entregado y cada mensaje necesita
 *    destinos y texto; responde el campo strRespuestaSMS con "200", o con otro codigo.
 * Lo que acepta lo escribe en el archivo de salida, una linea por numero.
 *
 * Uso: ServicioSMS <puerto> <wsRest.properties> <archivoSalida>
 */
package stubs.servicios;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServicioSMS {

    private final Properties ws = new Properties();
    private final PrintWriter salida;
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer servidor;

    public static void main(String[] args) throws IOException {
        iniciar(args);
    }

    public static ServicioSMS iniciar(String... args) throws IOException {
        return new ServicioSMS(Integer.parseInt(args[0]), args[1], args[2]);
    }

    private ServicioSMS(int puerto, String propiedades, String archivoSalida) throws IOException {
        try (InputStream in = new FileInputStream(propiedades)) {
            ws.load(in);
        }
        salida = new PrintWriter(new FileWriter(archivoSalida, true), true);
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext(ruta(ws.getProperty("targetURL") + ws.getProperty("strRutaEnvio")), this::enviarWS);
        servidor.createContext(ruta(ws.getProperty("strUrlToken")), this::token);
        servidor.createContext(ruta(ws.getProperty("urlSmsMasivoEnviar")), this::enviarInfoBip);
        servidor.start();
    }

    public void detener() {
        servidor.stop(0);
    }

    private static String ruta(String url) throws IOException {
        return new URL(url).getPath();
    }

    private synchronized void enviarWS(HttpExchange http) throws IOException {
        JSONObject pedido = leer(http);
        if (!ws.getProperty("strSource").equals(pedido.optString("source"))
                || !ws.getProperty("strPassword").equals(pedido.optString("password"))) {
            responder(http, 401, new JSONObject().put("error", "credenciales"));
            return;
        }
        JSONArray smsList = pedido.getJSONArray("smsList");
        for (int i = 0; i < smsList.length(); i++) {
            JSONObject sms = smsList.getJSONObject(i);
            if (sms.optString("text").isEmpty() || sms.getJSONArray("to").isEmpty()) {
                responder(http, 400, new JSONObject().put("error", "smsList"));
                return;
            }
        }
        String id = UUID.randomUUID().toString();
        for (int i = 0; i < smsList.length(); i++) {
            JSONArray to = smsList.getJSONObject(i).getJSONArray("to");
            for (int j = 0; j < to.length(); j++) {
                salida.println("ws " + id + " " + to.getJSONObject(j).getString("value") + " "
                        + smsList.getJSONObject(i).getString("text"));
            }
        }
        responder(http, 200, new JSONObject().put("UUIDTransaction", id));
    }

    private synchronized void token(HttpExchange http) throws IOException {
        JSONObject pedido = leer(http);
        JSONObject respuesta = new JSONObject();
        if (ws.getProperty("strUserToken").equals(pedido.optString("username"))
                && ws.getProperty("strPassToken").equals(pedido.optString("password"))
                && ws.getProperty("strNameToken").equals(pedido.getJSONObject("source").optString("name"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respuesta.put(ws.getProperty("strNombreRespuestaToken"), "OK").put(ws.getProperty("strParametroToken"), token);
        } else {
            respuesta.put(ws.getProperty("strNombreRespuestaToken"), "ERROR");
        }
        responder(http, 200, respuesta);
    }

    private synchronized void enviarInfoBip(HttpExchange http) throws IOException {
        JSONObject pedido = leer(http);
        String codigo = ws.getProperty("strRespuestaSMS");
        if (!tokens.contains(pedido.optString("token"))) {
            responder(http, 200, new JSONObject().put(codigo, "401"));
            return;
        }
        JSONObject data = pedido.getJSONObject("data");
        JSONArray mensajes = data.getJSONArray("messages");
        for (int i = 0; i < mensajes.length(); i++) {
            JSONObject mensaje = mensajes.getJSONObject(i);
            if (mensaje.optString("text").isEmpty() || mensaje.getJSONArray("destinations").isEmpty()) {
                responder(http, 200, new JSONObject().put(codigo, "400"));
                return;
            }
        }
        for (int i = 0; i < mensajes.length(); i++) {
            JSONArray destinos = mensajes.getJSONObject(i).getJSONArray("destinations");
            for (int j = 0; j < destinos.length(); j++) {
                salida.println("infobip " + data.getString("bulkId") + " " + destinos.getJSONObject(j).getString("to") + " "
                        + destinos.getJSONObject(j).getString("messageId") + " " + mensajes.getJSONObject(i).getString("text"));
            }
        }
        responder(http, 200, new JSONObject().put(codigo, "200").put("bulkId", data.getString("bulkId")));
    }

    private static JSONObject leer(HttpExchange http) throws IOException {
        return new JSONObject(new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange http, int estado, JSONObject cuerpo) throws IOException {
        byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().add("Content-Type", "application/json");
        http.sendResponseHeaders(estado, bytes.length);
        http.getResponseBody().write(bytes);
        http.close();
    }
}
