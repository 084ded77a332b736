/*
 * Serves on a free loopback port and indexes each added user by a fresh UUID access token and
 * refresh token in two maps. A GET ending in widget_data.php looks up the bearer token and answers
 * that user's widget JSON for today's date. A POST ending in refresh_token.php removes the given
 * refresh token and the old access token, then issues a new pair, so each refresh token works
 * once. Any other request gets 404.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the widget API server, on a loopback port: GET widget_data.php answers the widget
 * data of the user whose bearer token it gets, computed from that user's record and today's date;
 * POST refresh_token.php trades a refresh token for a new access and refresh token pair. Unknown
 * or expired tokens get 401.
 */
public final class WidgetApiServer {

    /** One user's record. A null periodStart means no cycle is logged; a due date means pregnant. */
    public static final class User {
        final LocalDate periodStart;
        final int cycleLength, periodLength;
        final boolean vip;
        final LocalDate dueDate;
        public volatile String accessToken, refreshToken;
        /** Set: widget data answers 401 to every token, while refreshes still succeed. */
        public volatile boolean dataRefused;

        User(LocalDate periodStart, int cycleLength, int periodLength, boolean vip, LocalDate dueDate) {
            this.periodStart = periodStart;
            this.cycleLength = cycleLength;
            this.periodLength = periodLength;
            this.vip = vip;
            this.dueDate = dueDate;
        }
    }

    private final HttpServer server;
    private final Map<String, User> byAccess = new ConcurrentHashMap<>();
    private final Map<String, User> byRefresh = new ConcurrentHashMap<>();

    private WidgetApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WidgetApiServer start() throws IOException {
        return new WidgetApiServer();
    }

    /** The base URL that WidgetApiClient is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mapp6";
    }

    public void stop() {
        server.stop(0);
    }

    public User addUser(LocalDate periodStart, int cycleLength, int periodLength, boolean vip, LocalDate dueDate) {
        User user = new User(periodStart, cycleLength, periodLength, vip, dueDate);
        issueTokens(user);
        return user;
    }

    /** The access token stops working, as it would once its lifetime is over. */
    public void expire(String accessToken) {
        byAccess.remove(accessToken);
    }

    private void issueTokens(User user) {
        user.accessToken = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        byAccess.put(user.accessToken, user);
        byRefresh.put(user.refreshToken, user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.endsWith("/widget_data.php") && method.equals("GET")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            User user = auth == null || !auth.startsWith("Bearer ") ? null : byAccess.get(auth.substring(7));
            if (user == null || user.dataRefused) {
                reply(exchange, 401, error("invalid or expired token"));
            } else {
                JsonObject body = new JsonObject();
                body.addProperty("success", true);
                body.add("widget", widget(user, LocalDate.now()));
                reply(exchange, 200, body);
            }
        } else if (path.endsWith("/refresh_token.php") && method.equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = null;
            for (String pair : form.split("&")) {
                if (pair.startsWith("refresh_token=")) {
                    token = URLDecoder.decode(pair.substring(14), StandardCharsets.UTF_8);
                }
            }
            User user = token == null ? null : byRefresh.remove(token);
            if (user == null) {
                reply(exchange, 401, error("invalid refresh token"));
            } else {
                byAccess.remove(user.accessToken);
                issueTokens(user);
                JsonObject body = new JsonObject();
                body.addProperty("access_token", user.accessToken);
                body.addProperty("refresh_token", user.refreshToken);
                reply(exchange, 200, body);
            }
        } else {
            reply(exchange, 404, error("not found"));
        }
    }

    /** The widget object in the keys of WidgetApiData. */
    static JsonObject widget(User user, LocalDate today) {
        JsonObject widget = new JsonObject();
        widget.addProperty("is_vip", user.vip);
        widget.addProperty("has_data", user.periodStart != null);
        if (user.periodStart == null) return widget;

        int cycleDay = (int) ChronoUnit.DAYS.between(user.periodStart, today) + 1;
        int daysUntil = user.cycleLength - cycleDay;
        int ovulationDay = user.cycleLength - 14;
        int fertileStart = ovulationDay - 5, fertileEnd = ovulationDay + 1;
        widget.addProperty("current_cycle_day", cycleDay);
        widget.addProperty("cycle_length", user.cycleLength);
        widget.addProperty("period_length", user.periodLength);
        widget.addProperty("next_period_date", today.plusDays(daysUntil).toString());
        widget.addProperty("next_period_days_until", daysUntil);
        widget.addProperty("ovulation_day", ovulationDay);
        widget.addProperty("ovulation_status", cycleDay > ovulationDay ? "detected" : "predicted");
        if (cycleDay > ovulationDay) widget.addProperty("dpo", cycleDay - ovulationDay);
        widget.addProperty("current_phase", cycleDay <= user.periodLength ? "period"
                : cycleDay < fertileStart ? "follicular" : cycleDay <= fertileEnd ? "fertile" : "luteal");
        JsonObject phases = new JsonObject();
        phases.addProperty("period_end", user.periodLength);
        phases.addProperty("fertile_start", fertileStart);
        phases.addProperty("fertile_end", fertileEnd);
        phases.addProperty("cycle_length", user.cycleLength);
        widget.add("phases", phases);

        if (user.dueDate != null) {
            int elapsed = 280 - (int) ChronoUnit.DAYS.between(today, user.dueDate);
            int week = elapsed / 7;
            JsonObject pregnancy = new JsonObject();
            pregnancy.addProperty("week_number", week);
            pregnancy.addProperty("day_of_week", elapsed % 7);
            pregnancy.addProperty("trimester", week <= 12 ? 1 : week <= 26 ? 2 : 3);
            pregnancy.addProperty("due_date", user.dueDate.toString());
            pregnancy.addProperty("total_weeks", 40);
            widget.addProperty("special_status", "pregnant");
            widget.add("pregnancy", pregnancy);
        }
        return widget;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("error", message);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
