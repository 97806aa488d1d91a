/*
 * Stand-in for the app's back-end server: a small working replacement with its own data in
 * memory (users, circles, memberships, sharing policies, invitations, chats, locations) and
 * member pictures. Plain JDK (com.sun.net.httpserver); it pushes nothing.
 *
 * Every endpoint is a form POST (application/x-www-form-urlencoded) to <baseUrl><Name>, answered
 * with a JSON object. GET <baseUrl>image/<user_id> gives that user's picture (a PNG); it is the
 * "image_path" of each user.
 *
 * Endpoints of the account screens and the location service, and what they send:
 *   SignUp          first_name, last_name, email, password, contact_no, device_id
 *                   -> response "success", user_exists "no", user_id, name, first_name,
 *                      last_name, contact_no, email, password, device_id, image_path, latitude,
 *                      longitude, user_type_id "1", policyID "1", circle_id, circle_name
 *                      (his new first circle, which he admins with sharing on);
 *                      a number already taken -> response "fail", user_exists "yes" only.
 *   UpdateProfile   user_id, first_name, last_name, email -> response "success" / "fail"
 *   LocationUpdated user_id, latitude, longitude         -> response "success" / "fail"
 *
 * Contact numbers are matched by their digits only ("+1 555-010-0001" = "+15550100001").
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class BackendServer {

    static class User {
        int id;
        String first, last, contact, email, password, device = "", lat = "0.0", lng = "0.0";
    }

    static class Circle {
        int id;
        String name;
        /** user id -> {user_type_id (1 admin, 2 member), policyID (1 on, 2 off)} */
        final Map<Integer, int[]> members = new LinkedHashMap<>();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Circle> circles = new LinkedHashMap<>();
    /** {circle_id, sender_id, receiver_id} */
    final List<int[]> invitations = new ArrayList<>();
    final List<String> chats = new ArrayList<>();
    final Map<String, Map<String, String>> posts = new HashMap<>();
    int nextUser = 1, nextCircle = 1;

    private HttpServer server;
    private ExecutorService pool;

    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/PhoneLocator/", b::handle);
        b.pool = Executors.newCachedThreadPool();
        b.server.setExecutor(b.pool);
        b.server.start();
        return b;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/PhoneLocator/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.baseUrl());
    }

    /** Seeds a user with his first circle (he is its admin, sharing on), as SignUp does. */
    public synchronized int addUser(String first, String last, String contactNo, String email, String password) {
        User u = new User();
        u.id = nextUser++;
        u.first = first; u.last = last; u.contact = contactNo; u.email = email; u.password = password;
        users.put(u.id, u);
        newCircle(first + "'s circle", u.id);
        return u.id;
    }

    /** The form parameters last posted to an endpoint (e.g. "Login", "response"), or null. */
    public synchronized Map<String, String> lastPost(String endpoint) {
        Map<String, String> p = posts.get(endpoint);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/PhoneLocator/".length());
            if (name.startsWith("image/")) {
                send(ex, "image/png", png(name.substring(6)));
                return;
            }
            Map<String, String> p = form(ex);
            String answer;
            synchronized (this) {
                posts.put(name, p);
                answer = answer(name, p);
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                send(ex, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Form fields, decoded in the charset the request names, else ISO-8859-1 (what
     *  UrlEncodedFormEntity(List) encodes in without naming it). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset cs = StandardCharsets.ISO_8859_1;
        if (type != null && type.toLowerCase().contains("charset=")) {
            cs = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).trim());
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
        }
        return p;
    }

    /** A small solid-colour PNG, its colour taken from the user id. */
    private static byte[] png(String id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((Math.floorMod(id.hashCode(), 12)) / 12f, 0.6f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- endpoints

    private String answer(String name, Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        switch (name) {
            case "Verify": {
                User u = byContact(p.get("contact_no"));
                r.put("user_exists", u == null ? "no" : "yes");
                r.put("user_id", u == null ? "" : "" + u.id);
                r.put("name", u == null ? "" : u.first);
                r.put("device_id", u == null ? "" : u.device);
                r.put("password", u == null ? "" : u.password);
                r.put("email", u == null ? "" : u.email);
                r.put("image_path", u == null ? "" : image(u.id));
                break;
            }
            case "SignUp": {
                if (byContact(p.get("contact_no")) != null) {
                    r.put("response", "fail");
                    r.put("user_exists", "yes");
                    break;
                }
                int id = addUser(p.get("first_name"), p.get("last_name"), p.get("contact_no"),
                        p.get("email"), p.get("password"));
                User u = users.get(id);
                u.device = p.getOrDefault("device_id", "");
                Circle c = circlesOf(id).get(0);
                r.put("response", "success");
                r.put("user_exists", "no");
                r.put("user_id", "" + id);
                r.put("name", u.first);
                r.put("first_name", u.first);
                r.put("last_name", u.last);
                r.put("contact_no", u.contact);
                r.put("email", u.email);
                r.put("password", u.password);
                r.put("device_id", u.device);
                r.put("image_path", image(id));
                r.put("latitude", u.lat);
                r.put("longitude", u.lng);
                r.put("user_type_id", "1");
                r.put("policyID", "1");
                r.put("circle_id", "" + c.id);
                r.put("circle_name", c.name);
                break;
            }
            case "Login": {
                User u = users.get(num(p.get("userIdForDetails")));
                if (u != null) {
                    if (p.get("newdeviceId") != null) u.device = p.get("newdeviceId");
                    for (Circle c : circlesOf(u.id)) r.put("" + c.id, List.of(members(c)));
                }
                break;
            }
            case "sendEmail": {
                boolean found = false;
                for (User u : users.values())
                    found |= u.email != null && u.email.equals(p.get("email"));
                r.put("response", found ? "success" : "fail");
                break;
            }
            case "UpdateProfile": {
                User u = users.get(num(p.get("user_id")));
                if (u != null) {
                    u.first = p.getOrDefault("first_name", u.first);
                    u.last = p.getOrDefault("last_name", u.last);
                    u.email = p.getOrDefault("email", u.email);
                }
                r.put("response", u == null ? "fail" : "success");
                break;
            }
            case "LocationUpdated": {
                User u = users.get(num(p.get("user_id")));
                if (u != null) {
                    u.lat = p.getOrDefault("latitude", u.lat);
                    u.lng = p.getOrDefault("longitude", u.lng);
                }
                r.put("response", u == null ? "fail" : "success");
                break;
            }
            case "NewCircle": {
                User u = users.get(num(p.get("user_id")));
                r.put("response", u == null ? "fail" : "success");
                r.put("new_circle_id", u == null ? "" : "" + newCircle(p.get("circle_name"), u.id).id);
                break;
            }
            case "InviteFriend": {
                Circle c = circles.get(num(p.get("circle_id")));
                User to = byContact(p.get("reciever_contact_no"));
                boolean ok = c != null && to != null && !c.members.containsKey(to.id);
                if (ok) invitations.add(new int[] {c.id, admin(c), to.id});
                r.put("success", ok ? "1" : "0");
                r.put("user_exists", to == null ? "no" : "yes");
                break;
            }
            case "AcceptInvitation": {
                Circle c = circles.get(num(p.get("circle_id")));
                int uid = num(p.get("request_receiver_id"));
                if (c == null || !users.containsKey(uid)) {
                    r.put("response", "fail");
                } else if (c.members.containsKey(uid)) {
                    r.put("response", "duplicate");
                } else {
                    c.members.put(uid, new int[] {2, 1});
                    invitations.removeIf(i -> i[0] == c.id && i[2] == uid);
                    r.put("response", "success");
                    r.put("" + c.id, List.of(members(c)));
                }
                break;
            }
            case "NewMember":
            case "RefreshLocation":
            case "Chat": {
                if (name.equals("Chat") && p.get("data") != null) chats.add(p.get("data"));
                boolean ok = !name.equals("RefreshLocation") || users.containsKey(num(p.get("userID")));
                r.put("response", ok ? "success" : "fail");
                break;
            }
            case "LeaveCircle":
                leave(p, r);
                break;
            case "RemoveMember": {
                Circle c = circles.get(num(p.get("circleID")));
                int uid = num(p.get("removingUserID"));
                boolean ok = c != null && admin(c) == num(p.get("circleAdminID")) && c.members.containsKey(uid);
                if (ok) remove(c, uid);
                r.put("response", ok ? "success" : "fail");
                break;
            }
            case "PolicyChange": {
                Circle c = circles.get(num(p.get("circleID")));
                int[] m = c == null ? null : c.members.get(num(p.get("userID")));
                int policy = num(p.get("policyID"));
                boolean ok = m != null && (policy == 1 || policy == 2);
                if (ok) m[1] = policy;
                r.put("response", ok ? "success" : "fail");
                break;
            }
            case "response": {
                boolean ok = true;
                User u = users.get(num(p.get("userID")));
                if (p.containsKey("requestForChangePassword")) {
                    ok = u != null && p.get("newPassword") != null;
                    if (ok) u.password = p.get("newPassword");
                } else if (p.containsKey("requestForDeletingAccount")) {
                    ok = u != null;
                    if (ok) deleteUser(u.id);
                } else if (!p.containsKey("requestForHelp")) {
                    ok = false;
                }
                r.put("response", ok ? "success" : "fail");
                break;
            }
            default:
                return null;
        }
        return json(r);
    }

    /** remove_circle | remove_me_from_circle | switch_admin (with newAdminID). */
    private void leave(Map<String, String> p, Map<String, Object> r) {
        Circle c = circles.get(num(p.get("circleID")));
        int uid = num(p.get("leaving_member_id"));
        boolean member = c != null && c.members.containsKey(uid);
        List<Object> others = new ArrayList<>();
        String res = "fail", sw = "no";
        if (member && "yes".equals(p.get("remove_circle"))) {
            for (int id : c.members.keySet()) if (id != uid) others.add("" + id);
            circles.remove(c.id);
            invitations.removeIf(i -> i[0] == c.id);
            res = "remove_circle";
        } else if (member && "yes".equals(p.get("switch_admin"))) {
            int[] m = c.members.get(num(p.get("newAdminID")));
            if (m != null && num(p.get("newAdminID")) != uid) {
                m[0] = 1;
                remove(c, uid);
                res = "success";
                sw = "yes";
            }
        } else if (member && "yes".equals(p.get("remove_me_from_circle"))) {
            remove(c, uid);
            res = "success";
        }
        if (res.equals("success")) for (int id : c.members.keySet()) others.add("" + id);
        r.put("response", res);
        r.put("circle_id", p.getOrDefault("circleID", ""));
        r.put("circleID", p.getOrDefault("circleID", ""));
        r.put("other_user_id", json(others));
        r.put("switch_admin", sw);
    }

    // ---------------------------------------------------------------- data

    private Circle newCircle(String name, int adminId) {
        Circle c = new Circle();
        c.id = nextCircle++;
        c.name = name;
        c.members.put(adminId, new int[] {1, 1});
        circles.put(c.id, c);
        return c;
    }

    /** Takes a user out of a circle; an empty circle goes, an admin-less one gets its first member as admin. */
    private void remove(Circle c, int uid) {
        c.members.remove(uid);
        if (c.members.isEmpty()) {
            circles.remove(c.id);
            invitations.removeIf(i -> i[0] == c.id);
        } else if (admin(c) < 0) {
            c.members.values().iterator().next()[0] = 1;
        }
    }

    private void deleteUser(int uid) {
        for (Circle c : circlesOf(uid)) remove(c, uid);
        invitations.removeIf(i -> i[1] == uid || i[2] == uid);
        users.remove(uid);
    }

    private List<Circle> circlesOf(int uid) {
        List<Circle> l = new ArrayList<>();
        for (Circle c : circles.values()) if (c.members.containsKey(uid)) l.add(c);
        return l;
    }

    private static int admin(Circle c) {
        for (Map.Entry<Integer, int[]> e : c.members.entrySet()) if (e.getValue()[0] == 1) return e.getKey();
        return -1;
    }

    /** The circle's members as the app reads them (Login, AcceptInvitation). */
    private List<Object> members(Circle c) {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : c.members.entrySet()) {
            User u = users.get(e.getKey());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", "" + u.id);
            m.put("first_name", u.first);
            m.put("last_name", u.last);
            m.put("circle_name", c.name);
            m.put("user_type_id", "" + e.getValue()[0]);
            m.put("contact_no", u.contact);
            m.put("type", e.getValue()[0] == 1 ? "admin" : "member");
            m.put("image_path", image(u.id));
            m.put("latitude", u.lat);
            m.put("longitude", u.lng);
            m.put("policyID", "" + e.getValue()[1]);
            m.put("device_id", u.device);
            l.add(m);
        }
        return l;
    }

    private User byContact(String no) {
        String d = digits(no);
        if (d.isEmpty()) return null;
        for (User u : users.values()) if (d.equals(digits(u.contact))) return u;
        return null;
    }

    private String image(int id) {
        return baseUrl() + "image/" + id;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** JSON text of a Map, List or (any other value as) string. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List) {
            b.append('[');
            for (Object x : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(json(x));
            return b.append(']').toString();
        }
        b.append('"');
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
