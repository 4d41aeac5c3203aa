// Stand-in for the tickers feed that PriceAlarmService polls (the real one can't be reached here).
// Run: java stubs/TickerFeed.java [prices file, default stubs/prices.txt] [port, default 8080]
// It answers GET /api/v5/market/tickers on 127.0.0.1 in the feed's shape: code "0" and one
// {instId, last, ts} per line "INST-ID price" of the prices file, read again at every request, with
// ts the time of the answer; so editing the file moves the market.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TickerFeed {
    public static void main(String[] args) throws Exception {
        Path prices = Path.of(args.length > 0 ? args[0] : "stubs/prices.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        server.createContext("/api/v5/market/tickers", exchange -> {
            StringBuilder data = new StringBuilder();
            String ts = String.valueOf(System.currentTimeMillis());
            for (String line : Files.readAllLines(prices)) {
                String[] item = line.trim().split("\\s+");
                if (item.length == 2 && !item[0].startsWith("#")) data.append(data.length() == 0 ? "" : ",").append("{\"instId\":\"").append(item[0]).append("\",\"last\":\"").append(item[1]).append("\",\"ts\":\"").append(ts).append("\"}");
            }
            byte[] body = ("{\"code\":\"0\",\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Tickers feed: http://127.0.0.1:" + server.getAddress().getPort() + "/api/v5/market/tickers?instType=SWAP (prices from " + prices + ")");
    }
}
