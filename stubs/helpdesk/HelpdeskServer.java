/*
 * Stand-in for the helpdesk server's json-Cust.pl, which can't be had here: a small HTTP server that
 * answers the app's requests as its callers read them. Each POST carries
 * User=..&Password=..&Object=..&Method=..&Data={json}; customers, queues, priorities, states, tickets with
 * their articles and the newest app version are kept in memory, seeded from stubs/helpdesk.json, and the
 * version's Url path serves its File. The app's URLs stay as written: helpdesk/https/Handler carries them
 * here, to the port that helpdesk.port names. On its own: see README.
 */
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HelpdeskServer {
    public final JSONObject data;
    private final HttpServer server;

    public HelpdeskServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/helpdesk.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        HelpdeskServer server = new HelpdeskServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Helpdesk stand-in on 127.0.0.1:" + server.getPort()
                + "; point the app at it with -Djava.protocol.handler.pkgs=helpdesk -Dhelpdesk.port=" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            JSONObject version = data.getJSONObject("version");
            if (exchange.getRequestURI().getPath().equals(URI.create(version.getString("Url")).getPath())) {
                answer = Files.readAllBytes(Paths.get(version.getString("File")));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = answer(body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(String body) {
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            String user = String.valueOf(form.get("User"));
            JSONObject customer = data.getJSONObject("customers").optJSONObject(user);
            if (customer == null || !customer.getString("Password").equals(form.get("Password"))) {
                return failed("Login failed: wrong user or password");
            }
            JSONObject in = new JSONObject(form.get("Data"));
            JSONArray out = new JSONArray();
            switch (String.valueOf(form.get("Method"))) {
                case "CustomerInfo":
                    out.put(new JSONObject().put("CustomerId", customer.getString("CustomerId")).put("CustomerMail",
                            new JSONObject().put(user, customer.getString("Name") + " <" + customer.getString("Mail") + ">")));
                    break;
                case "TicketCustOverview":
                    for (JSONObject ticket : tickets(user)) {
                        JSONObject row = new JSONObject();
                        for (String key : new String[] {"TicketID", "TicketNumber", "Subject", "State", "Priority", "Owner", "Created"}) {
                            row.put(key, ticket.getString(key));
                        }
                        out.put(row);
                    }
                    break;
                case "ArticleIndex":
                    JSONArray articles = ticket(user, in.getString("TicketID")).getJSONArray("Articles");
                    for (int i = 0; i < articles.length(); i++) {
                        out.put(articles.getJSONObject(i).getString("ArticleID"));
                    }
                    break;
                case "ArticleGet":
                    JSONObject article = article(user, in.getString("ArticleID"));
                    for (String key : new String[] {"From", "SenderType", "Created", "Body"}) {
                        out.put(key).put(article.getString(key));
                    }
                    break;
                case "QueueCustView":
                    JSONObject queues = data.getJSONObject("queues");
                    for (Iterator<String> ids = queues.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        out.put(new JSONObject().put("QueueID", id).put("QueueName", queues.getString(id)));
                    }
                    break;
                case "PrioritiesGet":
                    out.put(data.getJSONObject("priorities"));
                    break;
                case "ScreenActions":
                    out.put(create(user, customer, in));
                    break;
                case "TicketGet":
                    JSONObject ticket = ticket(user, in.getString("TicketID"));
                    out.put("TicketNumber").put(ticket.getString("TicketNumber")).put("Title").put(ticket.getString("Subject"))
                            .put("State").put(ticket.getString("State")).put("Priority").put(ticket.getString("Priority"));
                    break;
                case "AppVersionGet":
                    JSONObject version = data.getJSONObject("version");
                    out.put(new JSONObject().put("VersionCode", version.getString("VersionCode"))
                            .put("VersionName", version.getString("VersionName")).put("Url", version.getString("Url")));
                    break;
                default:
                    return failed("Unknown method " + form.get("Method"));
            }
            return new JSONObject().put("Result", "successful").put("Data", out);
        } catch (JSONException | RuntimeException e) {
            return failed(e.toString());
        }
    }

    private static JSONObject failed(String message) {
        Map<String, String> answer = new HashMap<>();
        answer.put("Result", "failed");
        answer.put("Message", message);
        return new JSONObject(answer);
    }

    private List<JSONObject> tickets(String user) throws JSONException {
        List<JSONObject> tickets = new ArrayList<>();
        JSONArray all = data.getJSONArray("tickets");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("CustomerUserID").equals(user)) {
                tickets.add(all.getJSONObject(i));
            }
        }
        return tickets;
    }

    private JSONObject ticket(String user, String ticketID) throws JSONException {
        for (JSONObject ticket : tickets(user)) {
            if (ticket.getString("TicketID").equals(ticketID)) {
                return ticket;
            }
        }
        throw new JSONException("No ticket " + ticketID + " of " + user);
    }

    private JSONObject article(String user, String articleID) throws JSONException {
        for (JSONObject ticket : tickets(user)) {
            JSONArray articles = ticket.getJSONArray("Articles");
            for (int i = 0; i < articles.length(); i++) {
                if (articles.getJSONObject(i).getString("ArticleID").equals(articleID)) {
                    return articles.getJSONObject(i);
                }
            }
        }
        throw new JSONException("No article " + articleID + " of " + user);
    }

    // A new ticket in the chosen queue, priority and state, with its first article and the attachments decoded
    private String create(String user, JSONObject customer, JSONObject in) throws JSONException {
        String queueID = in.getString("QueueID");
        if (!data.getJSONObject("queues").has(queueID)) {
            throw new JSONException("No queue " + queueID);
        }
        JSONArray all = data.getJSONArray("tickets");
        int ticketID = all.length() + 1;
        int articleID = 1;
        for (int i = 0; i < all.length(); i++) {
            articleID += all.getJSONObject(i).getJSONArray("Articles").length();
        }
        JSONArray attachments = new JSONArray();
        for (int i = 1; i <= in.optInt("Attachment"); i++) {
            attachments.put(new JSONObject().put("Filename", in.getString("Filename" + i))
                    .put("ContentType", in.getString("ContentType" + i))
                    .put("Content", Base64.getDecoder().decode(in.getString("Content" + i))));
        }
        Date now = new Date();
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        JSONObject article = new JSONObject().put("ArticleID", String.valueOf(articleID))
                .put("From", "\"" + customer.getString("Name") + "\" <" + customer.getString("Mail") + ">")
                .put("SenderType", "customer").put("Created", created).put("Body", in.getString("Body"))
                .put("Attachments", attachments);
        all.put(new JSONObject().put("TicketID", String.valueOf(ticketID))
                .put("TicketNumber", new SimpleDateFormat("yyyyMMdd").format(now) + String.format("1%07d", ticketID))
                .put("CustomerUserID", user).put("CustomerID", in.getString("CustomerID")).put("QueueID", queueID)
                .put("Subject", in.getString("Subject"))
                .put("State", data.getJSONObject("states").getString(in.getString("StateID")))
                .put("Priority", data.getJSONObject("priorities").getString(in.getString("PriorityID")))
                .put("Owner", "root@localhost").put("Created", created).put("Articles", new JSONArray().put(article)));
        return String.valueOf(ticketID);
    }
}
