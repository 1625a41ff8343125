// A small stand-in SLP v2 directory agent (RFC 2608) for trying and testing the library; it is
// not a full DA. It has its own codec and uses only the JDK. Run it as
//     java stubs/DirectoryAgent.java [address] [attributes]
// The port is 427 unless the system property net.slp.port says otherwise.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Stand-in SLP directory agent: answers DA discovery, keeps registrations, answers look-ups. */
public class DirectoryAgent {
    private static final String GROUP = "239.255.255.253";
    private static final String DA_TYPE = "service:directory-agent";
    private static final String SCOPES = "DEFAULT";
    private static final String[] NAMES = {"Function0", "SrvRqst", "SrvRply", "SrvReg", "SrvDeReg",
        "SrvAck", "AttrRqst", "AttrRply", "DAAdvert", "SrvTypeRqst", "SrvTypeRply"};

    private final InetAddress _address;
    private final String _attributes;
    private final int _port;
    private final String _url;
    private final int _bootTime = (int) (System.currentTimeMillis() / 1000);
    private final Map<String, Reg> _regs = new LinkedHashMap<>();
    private DatagramSocket _unicast;

    /** One registration, keyed by URL. */
    private record Reg(String url, int lifetime, long received, String type, String scopes, String attrs) {
        int remaining() {
            return lifetime - (int) ((System.currentTimeMillis() - received) / 1000);
        }
    }

    /** Creates a DA for the given address, DAAdvert attribute list and port. */
    public DirectoryAgent(InetAddress address, String attributes, int port) {
        _address = address;
        _attributes = attributes;
        _port = port;
        _url = "service:directory-agent://" + address.getHostAddress();
    }

    /** Runs the DA: {@code [address] [attributes]}. */
    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        new DirectoryAgent(address, args.length > 1 ? args[1] : "", Integer.getInteger("net.slp.port", 427)).start();
    }

    /** Binds the sockets, starts their threads and multicasts one unsolicited DAAdvert. */
    public void start() throws IOException {
        ServerSocket server = new ServerSocket(_port, 50, _address);
        _unicast = new DatagramSocket(null);
        _unicast.setReuseAddress(true);
        _unicast.bind(new InetSocketAddress(_address, _port));
        InetAddress group = InetAddress.getByName(GROUP);
        MulticastSocket multicast = new MulticastSocket(null);
        multicast.setReuseAddress(true);
        multicast.bind(new InetSocketAddress(group, _port));
        multicast.joinGroup(new InetSocketAddress(group, 0), null);
        new Thread(() -> receive(_unicast, false)).start();
        new Thread(() -> receive(multicast, true)).start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    log("accept failed: " + e);
                }
            }
        }).start();
        // This is the only DAAdvert sent unasked; an SLP directory agent keeps multicasting
        // unsolicited DAAdverts at intervals, which this agent never does.
        byte[] advert = message(8, 0, "en", daAdvert());
        _unicast.send(new DatagramPacket(advert, advert.length, group, _port));
        log("DirectoryAgent listening on " + _address.getHostAddress() + ":" + _port);
    }

    private void receive(DatagramSocket socket, boolean multicast) {
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] reply = handle(buf, packet.getLength(), multicast);
                if (reply != null) {
                    _unicast.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                log("udp failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] head = new byte[5];
                in.readFully(head);
                int length = (head[2] & 255) << 16 | (head[3] & 255) << 8 | head[4] & 255;
                byte[] data = Arrays.copyOf(head, Math.max(length, 5));
                in.readFully(data, 5, data.length - 5);
                byte[] reply = handle(data, data.length, false);
                if (reply != null) {
                    socket.getOutputStream().write(reply);
                }
            }
        } catch (EOFException e) {
            // The client closed the connection.
        } catch (IOException e) {
            log("tcp failed: " + e);
        }
    }

    /** Takes one message; returns the reply to send, or null for none. */
    private synchronized byte[] handle(byte[] buf, int length, boolean multicast) {
        Msg m;
        try {
            m = new Msg(buf, length);
        } catch (RuntimeException e) {
            log("dropped malformed message (" + length + " bytes)");
            return null;
        }
        String name = m._function < NAMES.length ? NAMES[m._function] : "Function" + m._function;
        _regs.values().removeIf(r -> r.remaining() <= 0);
        try {
            String ext = m.extensions();
            if (multicast && m._function != 1 || !List.of(1, 3, 4, 6, 9).contains(m._function)) {
                log(name + (multicast ? " multicast" : "") + " ignored " + ext);
                return null;
            }
            return switch (m._function) {
                case 1 -> srvRqst(m, multicast, ext);
                case 3 -> srvReg(m, ext);
                case 4 -> srvDeReg(m, ext);
                case 6 -> attrRqst(m, ext);
                default -> srvTypeRqst(m, ext);
            };
        } catch (RuntimeException e) {
            log(name + " parse error" + (multicast ? " (dropped)" : ""));
            return multicast ? null : errorReply(m);
        }
    }

    private byte[] srvRqst(Msg m, boolean multicast, String ext) {
        String pr = m.str();
        String type = m.str();
        String scopes = m.str();
        // The predicate and the SPI are read and dropped, so every registration of the type in a
        // shared scope is returned. An SLP directory agent returns only services whose attributes
        // satisfy the predicate.
        m.str();
        m.str();
        log("SrvRqst " + type + " scopes=" + scopes + " pr=" + pr + (multicast ? " multicast " : " ") + ext);
        if (type.equalsIgnoreCase(DA_TYPE)) {
            return items(pr).contains(_address.getHostAddress()) ? null : m.reply(8, daAdvert());
        }
        if (multicast) {
            return null;
        }
        List<Reg> found = _regs.values().stream()
            .filter(r -> r.type().equalsIgnoreCase(type) && overlap(r.scopes(), scopes)).toList();
        Out body = new Out().u(2, 0).u(2, found.size());
        for (Reg r : found) {
            body.u(1, 0).u(2, r.remaining()).str(r.url()).u(1, 0);
        }
        return m.reply(2, body);
    }

    private byte[] srvReg(Msg m, String ext) {
        m.u(1);
        int lifetime = m.u(2);
        String url = m.str();
        m.skipAuths();
        String type = m.str();
        String scopes = m.str();
        String attrs = m.str();
        m.skipAuths();
        log("SrvReg " + url + " lifetime=" + lifetime + " scopes=" + scopes + " " + ext);
        // Registrations are stored whatever scopes they name; an SLP directory agent refuses
        // scopes it does not serve with SCOPE_NOT_SUPPORTED.
        _regs.put(url, new Reg(url, lifetime, System.currentTimeMillis(), type, scopes, attrs));
        return m.reply(5, new Out().u(2, 0));
    }

    private byte[] srvDeReg(Msg m, String ext) {
        String scopes = m.str();
        m.u(3);
        String url = m.str();
        m.skipAuths();
        // The tag list is read and ignored, and the whole URL is removed. In SLP, a non-empty tag
        // list deregisters only those attributes and leaves the service registered.
        m.str();
        log("SrvDeReg " + url + " scopes=" + scopes + " " + ext);
        _regs.remove(url);
        return m.reply(5, new Out().u(2, 0));
    }

    private byte[] attrRqst(Msg m, String ext) {
        m.str();
        String target = m.str();
        // The scopes are only logged, so attributes of registrations in any scope are returned; an
        // SLP directory agent answers only for the scopes the request names.
        String scopes = m.str();
        String tags = m.str();
        m.str();
        log("AttrRqst " + target + " scopes=" + scopes + " tags=" + tags + " " + ext);
        List<String> wanted = items(tags.toLowerCase());
        boolean all = wanted.isEmpty() || wanted.contains("*");
        Set<String> out = new LinkedHashSet<>();
        for (Reg r : _regs.values()) {
            if (r.url().equals(target) || r.type().equalsIgnoreCase(target)) {
                for (String item : items(r.attrs())) {
                    if (all || wanted.contains(attrId(item).toLowerCase())) {
                        out.add(item);
                    }
                }
            }
        }
        return m.reply(7, new Out().u(2, 0).str(String.join(",", out)).u(1, 0));
    }

    private byte[] srvTypeRqst(Msg m, String ext) {
        m.str();
        int n = m.u(2);
        String authority = n == 0xFFFF ? "*" : m.str(n);
        // Here too the scopes only go to the log, so types registered in any scope are listed.
        String scopes = m.str();
        log("SrvTypeRqst authority=" + authority + " scopes=" + scopes + " " + ext);
        Set<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Reg r : _regs.values()) {
            if (!r.type().isEmpty() && (authority.equals("*") || authority.equalsIgnoreCase(authority(r.type())))) {
                types.add(r.type());
            }
        }
        return m.reply(10, new Out().u(2, 0).str(String.join(",", types)));
    }

    private Out daAdvert() {
        return new Out().u(2, 0).u(4, _bootTime).str(_url).str(SCOPES).str(_attributes).str("").u(1, 0);
    }

    private static byte[] errorReply(Msg m) {
        return switch (m._function) {
            case 1 -> m.reply(2, new Out().u(2, 2).u(2, 0));
            case 3, 4 -> m.reply(5, new Out().u(2, 2));
            case 6 -> m.reply(7, new Out().u(2, 2).u(2, 0).u(1, 0));
            case 9 -> m.reply(10, new Out().u(2, 2).u(2, 0));
            default -> null;
        };
    }

    /** Splits a comma list into trimmed non-empty items, keeping commas inside parentheses. */
    private static List<String> items(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth <= 0) {
                String item = list.substring(start, i).trim();
                if (!item.isEmpty()) {
                    out.add(item);
                }
                start = i + 1;
            }
        }
        return out;
    }

    private static boolean overlap(String a, String b) {
        return items(a).stream().anyMatch(x -> items(b).stream().anyMatch(x::equalsIgnoreCase));
    }

    private static String attrId(String item) {
        if (!item.startsWith("(")) {
            return item;
        }
        int end = item.indexOf('=');
        return (end < 0 ? item.substring(1).replace(")", "") : item.substring(1, end)).trim();
    }

    private static String authority(String type) {
        String s = type.regionMatches(true, 0, "service:", 0, 8) ? type.substring(8) : type;
        int colon = s.indexOf(':');
        s = colon < 0 ? s : s.substring(0, colon);
        int dot = s.indexOf('.');
        return dot < 0 ? "" : s.substring(dot + 1);
    }

    private static byte[] message(int function, int xid, String lang, Out body) {
        byte[] tag = lang.getBytes(StandardCharsets.UTF_8);
        byte[] b = body.toByteArray();
        Out out = new Out().u(1, 2).u(1, function).u(3, 14 + tag.length + b.length).u(2, 0).u(3, 0);
        out.u(2, xid).u(2, tag.length).writeBytes(tag);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Message builder. */
    private static final class Out extends ByteArrayOutputStream {
        Out u(int bytes, long value) {
            for (int i = bytes - 1; i >= 0; i--) {
                write((int) (value >>> (8 * i)));
            }
            return this;
        }

        Out str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            u(2, b.length).writeBytes(b);
            return this;
        }
    }

    /** A received message: parsed header plus a read cursor over the body. */
    private static final class Msg {
        private final byte[] _data;
        private int _pos = 1;
        private final int _function;
        private final int _declared;
        private final int _extOffset;
        private final int _xid;
        private final String _lang;

        Msg(byte[] buf, int length) {
            if (length < 14 || buf[0] != 2) {
                throw new IllegalArgumentException("bad header");
            }
            _data = Arrays.copyOf(buf, length);
            _function = u(1);
            _declared = u(3);
            u(2);
            _extOffset = u(3);
            _xid = u(2);
            _lang = str();
        }

        int u(int bytes) {
            int v = 0;
            for (int i = 0; i < bytes; i++) {
                v = v << 8 | _data[_pos++] & 255;
            }
            return v;
        }

        String str() {
            return str(u(2));
        }

        String str(int n) {
            String s = new String(_data, _pos, n, StandardCharsets.UTF_8);
            _pos += n;
            return s;
        }

        /** Skips a count byte and that many auth blocks (each with its own length). */
        void skipAuths() {
            for (int n = u(1); n > 0; n--) {
                int start = _pos;
                u(2);
                _pos = start + u(2);
            }
        }

        /** Walks the extension chain, e.g. {@code extensions=[0x0006 mesh-fwd]}. */
        String extensions() {
            if (_declared != _data.length) {
                throw new IllegalArgumentException("bad length");
            }
            List<String> list = new ArrayList<>();
            for (int off = _extOffset, last = 0; off != 0; ) {
                if (off <= last || off + 5 > _data.length) {
                    throw new IllegalArgumentException("bad extension offset");
                }
                int id = (_data[off] & 255) << 8 | _data[off + 1] & 255;
                list.add(String.format("0x%04X", id) + (id == 6 ? " mesh-fwd" : id == 0x8000 ? " agent-info" : ""));
                last = off;
                off = (_data[off + 2] & 255) << 16 | (_data[off + 3] & 255) << 8 | _data[off + 4] & 255;
            }
            return "extensions=" + list;
        }

        byte[] reply(int function, Out body) {
            return message(function, _xid, _lang, body);
        }
    }
}
