// Stand-in for the parse service at https://api.service.example/douyin, which cannot be had here.
// Runs with the JDK alone, on this machine: java stubs/ParseServer.java PORT DIR
// A POST of {"sourceURL": link} takes the video id from the link's last non-empty path segment and,
// when DIR holds <id>.mp4, answers 200 with the DouYinBean JSON naming this server's addresses of
// <id>.mp4, <id>.mp3 and <id>.jpeg; otherwise 404. A GET of a file in DIR answers its bytes.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseServer {

    private static final Pattern SOURCE_URL = Pattern.compile("\"sourceURL\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 404;
            byte[] body = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                Matcher link = SOURCE_URL.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String id = "";
                if (link.find()) {
                    for (String segment : link.group(1).replace("\\/", "/").split("[?#]")[0].split("/")) {
                        id = segment.isEmpty() ? id : segment;
                    }
                }
                if (!id.isEmpty() && Files.isRegularFile(dir.resolve(id + ".mp4").normalize())) {
                    String base = "http://127.0.0.1:" + port + "/" + id;
                    body = String.format("{\"videoID\":\"%s\",\"data\":{\"videoURL\":\"%s.mp4\",\"musicURL\":\"%s.mp3\","
                            + "\"coverURL\":\"%s.jpeg\"}}", id, base, base, base).getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                }
            } else {
                Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(dir) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ParseServer: http://127.0.0.1:" + port + "/douyin serving " + dir);
    }
}
