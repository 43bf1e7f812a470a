/*
 * Stand-in for the talk.example server (http://talk.example/tm2.php), which this project cannot have.
 * It speaks the binary protocol that TalkCanvas.run() posts (see ../shared/protocol.md) over users,
 * sections, groups with their members and stored messages, all kept in memory while it runs.
 * Start: java stubs/TalkServer.java PORT, then run the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TalkServer {
    static final class User { String password, email, icq; }
    static final class Group { int id, section, defStatus; String name; Map<String, Integer> members = new HashMap<>(); }
    static final class Message { int id, group, type, parent, time; String author, to, subject; byte[] text; }

    /** Little-endian reader of a request body. */
    static final class In {
        final byte[] b; int p;
        In(byte[] b) { this.b = b; }
        int u8() { return b[p++] & 0xFF; }
        int u16() { return u8() | u8() << 8; }
        int u32() { return u16() | u16() << 16; }
        String s8() { int n = u8(); String s = new String(b, p, n, StandardCharsets.UTF_8); p += n; return s; }
        byte[] s16() { int n = u16(); byte[] r = Arrays.copyOfRange(b, p, p + n); p += n; return r; }
    }

    /** Little-endian writer of an answer. */
    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void u16(int v) { u8(v & 0xFF); u8(v >> 8 & 0xFF); }
        void u32(int v) { u16(v & 0xFFFF); u16(v >>> 16); }
        void s8(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); u8(b.length); write(b, 0, b.length); }
        void s16(byte[] b) { u16(b.length); write(b, 0, b.length); }
    }

    final Map<String, User> users = new HashMap<>();
    final Map<Integer, String> sections = new TreeMap<>(Map.of(0, "General"));
    final List<Group> groups = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    HttpServer http;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Talk server stand-in on 127.0.0.1:" + args[0] + "/tm2.php");
    }

    public static TalkServer start(int port) throws IOException {
        TalkServer talk = new TalkServer();
        HttpServer http = talk.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/tm2.php", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes(), answer;
            synchronized (talk) { answer = talk.answer(request); }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        return talk;
    }

    int status(int group, String login) {
        for (Group g : groups) if (g.id == group) return g.members.getOrDefault(login, 0);
        return 0;
    }

    Message message(int id) {
        for (Message m : messages) if (m.id == id) return m;
        return null;
    }

    /** A discussion's replies with an id above {@code from}, oldest first. */
    List<Message> replies(int discussion, int from) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.type == 10 && m.parent == discussion && m.id > from) list.add(m);
        return list;
    }

    static void write(Out out, List<Message> replies) {
        for (Message m : replies) { out.u32(m.id); out.s8(m.author); out.u32(m.time); out.s16(m.text); }
    }

    byte[] answer(byte[] body) {
        In in = new In(body);
        Out out = new Out();
        char op = (char) in.u8();
        if (op == 'R') {
            String login = in.s8();
            User u = new User();
            u.password = in.s8(); u.email = in.s8(); u.icq = in.s8();
            out.u8(users.putIfAbsent(login, u) == null ? 0 : 1);
            out.u8('%');
            return out.toByteArray();
        }
        int section = op == 'S' || op == 'G' ? in.u8() : 0;
        String login = in.s8(), password = in.s8();
        User user = users.get(login);
        if (user == null || !user.password.equals(password)) {
            if (op != 'E') return new byte[0];
            out.u8(1);
        } else if (op == 'E') {
            List<Group> mine = new ArrayList<>();
            for (Group g : groups) if (g.members.containsKey(login)) mine.add(g);
            out.u8(0); out.u8(mine.size());
            for (Group g : mine) { out.u16(g.id); out.s8(g.name); }
        } else if (op == 'N') {
            Group g = new Group();
            g.id = groups.size() + 1; g.section = in.u8(); g.name = in.s8(); g.defStatus = in.u8();
            g.members.put(login, 2);
            groups.add(g);
            out.u8(0); out.u16(g.id);
        } else if (op == 'S') {
            out.u8(sections.size());
            sections.forEach((id, name) -> { out.u8(id); out.s8(name); });
        } else if (op == 'G') {
            List<Group> list = new ArrayList<>();
            for (Group g : groups) if (g.section == section) list.add(g);
            out.u8(list.size());
            for (Group g : list) { out.u16(g.id); out.s8(g.name); }
        } else if (op == 'J') {
            for (int n = in.u8(); n > 0; n--) {
                int id = in.u16();
                for (Group g : groups) if (g.id == id) g.members.putIfAbsent(login, g.defStatus);
            }
        } else if (op == 'L') {
            int id = in.u16();
            for (Group g : groups) if (g.id == id) g.members.remove(login);
        } else if (op == 'C') {
            int lastId = in.u32();
            Set<Integer> held = new HashSet<>();
            for (int k = in.u8(); k > 0; k--) held.add(in.u32());
            List<Message> list = new ArrayList<>();
            for (Message m : messages) {
                if (m.id <= lastId || list.size() == 255) continue;
                boolean readable = m.group == 0 ? m.to.equals(login)
                    : status(m.group, login) >= 1 || (m.type == 10 && held.contains(m.parent));
                if (readable) list.add(m);
            }
            out.u32(list.isEmpty() ? lastId : list.get(list.size() - 1).id);
            out.u8(list.size());
            for (Message m : list) {
                out.u32(m.id); out.u16(m.group);
                if (m.group != 0) { out.u8(m.type); if (m.type == 10) out.u32(m.parent); }
                out.s8(m.author); out.s8(m.subject); out.u32(m.time);
                out.s16(m.group == 0 || m.type == 0 ? m.text : new byte[0]);
            }
        } else if (op == 'D') {
            Message m = new Message();
            m.author = login; m.group = in.u16(); m.subject = ""; m.to = "";
            if (m.group != 0) { m.type = in.u8(); if (m.type == 10) m.parent = in.u32(); }
            if (m.group == 0) m.to = in.s8();
            if (m.group == 0 || m.type != 10) m.subject = in.s8();
            m.text = in.s16();
            Message parent = message(m.parent);
            boolean allowed = m.group == 0 ? users.containsKey(m.to) : status(m.group, login) == 2
                && (m.type != 10 || (parent != null && parent.type == 2 && parent.group == m.group));
            if (allowed) {
                m.id = messages.size() + 1; m.time = (int) (System.currentTimeMillis() / 60000);
                messages.add(m);
            }
            out.u8(allowed ? 0 : 1);
        } else if (op == 'U') {
            int type = in.u8();
            Message m = message(in.u32());
            if (type != 2) out.s16(m.text);
            else {
                int from = in.u32();
                List<Message> list = replies(m.id, from);
                out.u8(list.size() + (from == 0 ? 1 : 0));
                if (from == 0) out.s16(m.text);
                write(out, list);
            }
        } else if (op == 'O') {
            int group = in.u16(), type = in.u8();
            List<Message> list = new ArrayList<>();
            for (Message m : messages) if (m.group == group && m.type == type && list.size() < 255) list.add(m);
            out.u8(list.size());
            for (Message m : list) { out.u32(m.id); out.s8(m.subject); }
        } else if (op == 'K') {
            for (int n = in.u8(); n > 0; n--) {
                Message m = message(in.u32());
                out.s8(m.author); out.s8(m.subject); out.u32(m.time); out.s16(m.text);
                if (m.type == 2) { List<Message> list = replies(m.id, 0); out.u16(list.size()); write(out, list); }
            }
        }
        out.u8('%');
        return out.toByteArray();
    }
}
