// Stand-in for the gov.br API (confiabilidades, niveis, empresas), which can't be had here.
// Answers a caller that sends a bearer token, from the files under data/{cpf}/; an unknown CPF
// gets 404. Run: java GovBrApi.java [host] [port] [data folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GovBrApi {

    private static final Pattern CONTA = Pattern.compile(".*/confiabilidades/v3/contas/(\\d+)/(confiabilidades|niveis)");
    private static final Pattern EMPRESAS = Pattern.compile(".*/empresas/v2/empresas");
    private static final Pattern PARTICIPANTE = Pattern.compile("(?:^|&)filtrar-por-participante=(\\d+)");

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path data = Paths.get(args.length > 2 ? args[2] : "data");
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("gov.br API stand-in on http://" + host + ":" + port);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        Matcher conta = CONTA.matcher(path);
        Matcher participante = PARTICIPANTE.matcher(query);
        Path file = null;
        if (conta.matches()) {
            file = data.resolve(conta.group(1)).resolve(conta.group(2) + ".json");
        } else if (EMPRESAS.matcher(path).matches() && participante.find()) {
            file = data.resolve(participante.group(1)).resolve("empresas.json");
        }
        // Any non-empty bearer token is accepted here, and it is never matched to the CPF being
        // asked for, whereas the gov.br API validates the access token it receives.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (file == null) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        } else if (!Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"cpf_not_found\"}");
        } else {
            send(exchange, 200, Files.readString(file));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
