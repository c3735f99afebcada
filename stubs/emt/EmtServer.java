// Stand-in for the EMT Palma arrivals server, which can't be reached here. It answers the app's
// path /EMTPalma/Front/pasoporparada.es.svr?p=CODE with the stop's name (from the app's own
// src/main/assets/paradas.json) and, for each line of lineas.txt serving that stop, the seconds
// to its next bus, counted from the clock; soonest first. The body is ISO-8859-1, as the app reads it.
// Run: java stubs/emt/EmtServer.java [port]   (default 8089; the app reaches it through the
// JVM's proxy setting -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmtServer {

    static final Map<String, String> paradas = new HashMap<>();
    static final List<String[]> lineas = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String json = Files.readString(Path.of("src/main/assets/paradas.json"));
        Matcher objeto = Pattern.compile("\\{[^}]*\\}").matcher(json);
        while (objeto.find()) {
            paradas.put(campo(objeto.group(), "Codigo"), campo(objeto.group(), "Nombre"));
        }
        for (String fila : Files.readAllLines(Path.of("stubs/emt/lineas.txt"))) {
            if (!fila.isBlank() && !fila.startsWith("#")) {
                lineas.add(fila.split(";"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/EMTPalma/Front/pasoporparada.es.svr", EmtServer::responder);
        server.start();
        System.out.println("EMT stand-in on localhost:" + port);
    }

    static String campo(String objeto, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"([^\"]*)\"").matcher(objeto);
        return m.find() ? m.group(1) : null;
    }

    static void responder(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String codigo = query != null && query.startsWith("p=") ? query.substring(2) : "";
        String nombre = paradas.get(codigo);
        if (nombre == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long ahora = System.currentTimeMillis() / 1000;
        List<long[]> llegadas = new ArrayList<>(); // {seconds, row of lineas}
        for (int i = 0; i < lineas.size(); i++) {
            long cada = Long.parseLong(lineas.get(i)[3]) * 60;
            for (String paso : lineas.get(i)[4].split(" ")) {
                String[] p = paso.split(":");
                if (p[0].equals(codigo)) {
                    llegadas.add(new long[] {Math.floorMod(Long.parseLong(p[1]) * 60 - ahora, cada), i});
                }
            }
        }
        llegadas.sort((a, b) -> Long.compare(a[0], b[0]));
        StringBuilder sb = new StringBuilder("{\"nombreParada\":\"" + nombre + "\",\"estimaciones\":[");
        for (long[] llegada : llegadas) {
            String[] l = lineas.get((int) llegada[1]);
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                    .append("{\"line\":\"").append(l[0]).append("\",\"color\":\"").append(l[1])
                    .append("\",\"vh_first\":{\"seconds\":").append(llegada[0])
                    .append(",\"destino\":\"").append(l[2]).append("\"}}");
        }
        byte[] cuerpo = sb.append("]}").toString().getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }
}
