/*
 * Stand-in for a car behind a WiFi K+DCAN adapter (a test device, not part of the app or of pl.pw.edek).
 *
 * Listens on 127.0.0.1:<port> and speaks the DCAN telegrams that ObdDCanProtocol frames: format byte
 * (0x80 | body length, or 0x80 followed by a length byte after source for bodies over 63 bytes; format
 * 0xC0 | length marks a functional request), target, source, body, then the sum of all bytes mod 256.
 * The adapter has no handshake: telegrams flow as soon as the socket is open. Each request addressed to a
 * hosted ECU (or functional, answered by every hosted ECU) gets a reply from that ECU to the tester,
 * computed from the request; nothing is canned.
 *
 *   java stubs/car/CarStandIn.java <port> --ecu <addr>[:uds] ... [options]
 *     --ecu 12          host an ECU (hex address); KWP by default (answers 1A/18, refuses 19),
 *     --ecu 12:uds      or UDS (answers 19, refuses 1A/18, so EcuDetector falls back to 22 F1 50)
 *     --faults 12:4A3B,2AAF   fault memory (hex codes; KWP records use 2 bytes, UDS records 3, padded with 00)
 *     --ident 12:<hex>  ident bytes after 5A 80 (KWP 1A 80) or after 62 F1 50 (UDS 22 F1 50)
 *     --data 12:22F190=<hex>  data bytes for requests whose service+parameters start with this hex;
 *                       <hex>,<hex>,... gives them out in turn, one per request, starting over after the last
 *                       (a value that changes while the screen reads it, e.g. speed or rpm)
 *     --len 80          default number of data bytes added by read services
 *     --echo            echo each request back first, as a K-line cable does (the library drops echoes)
 *     --pending 31      answer this service with 7F <sid> 78 (response pending) before the real reply
 *     --verbose         print each telegram in and out
 * Read services (1A 21 22 23 2C 2F 30 31 33) append deterministic bytes derived from the request: max(--len,
 * 4 per parameter byte, 4 per parameter byte of the ECU's last 2C block definition), 23 as many as its
 * last byte asks for; the body stays within 255 bytes. Other known services (10 11 14 2E 32 3B 3D 3E) echo
 * their parameters; any other service gets 7F <sid> 11.
 * Port 0 picks a free port. On startup it prints "listening on 127.0.0.1:<port>".
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarStandIn {

    static final Map<Integer, Ecu> ECUS = new LinkedHashMap<>();
    static int dataLen = 80;
    static boolean echo;
    static boolean verbose;
    static int pendingSid = -1;

    static class Ecu {
        final int addr;
        final boolean uds;
        final List<byte[]> faults = new ArrayList<>();
        final Map<String, Deque<byte[]>> data = new LinkedHashMap<>();
        /** data length for block reads, from the size of the last 2C (block define) request */
        int blockLen;

        Ecu(int addr, boolean uds) {
            this.addr = addr;
            this.uds = uds;
        }

        /** The reply body (service id first) to a request body. */
        synchronized byte[] answer(byte[] req) {
            int sid = req[0] & 0xFF;
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(sid + 0x40);
            switch (sid) {
                case 0x18: // KWP read DTC by status: count, then per fault code hi, code lo, status
                    if (uds) return negative(sid, 0x11);
                    r.write(faults.size());
                    for (byte[] f : faults) {
                        r.write(f, 0, 2);
                        r.write(0x24);
                    }
                    return r.toByteArray();
                case 0x19: // UDS read DTC information; 02 = by status mask: 02, availability mask, 3-byte code + status
                    if (!uds) return negative(sid, 0x11);
                    if (req.length < 2 || req[1] != 0x02) return positive(r, req, req.length, true);
                    r.write(0x02);
                    r.write(0xFF);
                    for (byte[] f : faults) {
                        r.write(f, 0, 3);
                        r.write(0x0C);
                    }
                    return r.toByteArray();
                case 0x14: // clear diagnostic information
                    faults.clear();
                    return positive(r, req, req.length, false);
                case 0x1A: // KWP read ECU identification
                    if (uds) return negative(sid, 0x11);
                    return positive(r, req, req.length, true);
                case 0x23: // read memory by address: 63 + as many bytes as the last parameter asks for
                    return positive(r, req, 0, true);
                case 0x2C: // define block: UDS (sub-function 01..03 + DID) echoes 3 bytes; KWP echoes the local id and may return data
                    blockLen = 4 * (req.length - 1);
                    if (req.length > 1 && (req[1] & 0xFF) <= 3) return positive(r, req, Math.min(4, req.length), false);
                    return positive(r, req, Math.min(2, req.length), true);
                case 0x21: case 0x22: case 0x2F: case 0x30: case 0x31: case 0x33:
                    return positive(r, req, req.length, true);
                case 0x10: case 0x11: case 0x2E: case 0x32: case 0x3B: case 0x3D: case 0x3E:
                    return positive(r, req, req.length, false);
                default:
                    return negative(sid, 0x11);
            }
        }

        /** Echoes req[1..echoTo) after the response id, then read data if asked for. */
        byte[] positive(ByteArrayOutputStream r, byte[] req, int echoTo, boolean read) {
            if (echoTo > 1) r.write(req, 1, echoTo - 1);
            if (read) {
                byte[] d = dataFor(req);
                r.write(d, 0, Math.min(d.length, 255 - r.size()));
            }
            return r.toByteArray();
        }

        byte[] dataFor(byte[] req) {
            String key = hex(req);
            Deque<byte[]> best = null;
            int bestLen = -1;
            for (Map.Entry<String, Deque<byte[]>> e : data.entrySet()) {
                if (key.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                    best = e.getValue();
                    bestLen = e.getKey().length();
                }
            }
            if (best != null) {
                best.add(best.poll());
                return best.getLast();
            }
            int n = Math.max(Math.max(dataLen, 4 * (req.length - 1)), blockLen);
            if ((req[0] & 0xFF) == 0x23 && req.length > 1 && req[req.length - 1] != 0) n = req[req.length - 1] & 0xFF;
            return derive(req, n);
        }
    }

    /** Deterministic bytes from the request's service and parameters (FNV-1a seed, then an LCG). */
    static byte[] derive(byte[] key, int n) {
        int h = 0x811C9DC5;
        for (byte b : key) h = (h ^ (b & 0xFF)) * 0x01000193;
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++) {
            h = h * 1103515245 + 12345;
            d[i] = (byte) (h >>> 23);
        }
        return d;
    }

    static byte[] negative(int sid, int code) {
        return new byte[]{0x7F, (byte) sid, (byte) code};
    }

    /** Frames a body the way TelegramFormatterCan does and appends the sum checksum. */
    static byte[] frame(int target, int source, byte[] body) {
        int hl = body.length > 63 ? 4 : 3;
        byte[] t = new byte[hl + body.length + 1];
        t[0] = (byte) (hl == 4 ? 0x80 : 0x80 | body.length);
        t[1] = (byte) target;
        t[2] = (byte) source;
        if (hl == 4) t[3] = (byte) body.length;
        System.arraycopy(body, 0, t, hl, body.length);
        t[t.length - 1] = sum(t, t.length - 1);
        return t;
    }

    static byte sum(byte[] b, int len) {
        byte s = 0;
        for (int i = 0; i < len; i++) s += b[i];
        return s;
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[3];
                in.readFully(head);
                int len = head[0] & 0x3F;
                int hl = 3;
                if (len == 0) {
                    len = in.readUnsignedByte();
                    hl = 4;
                }
                byte[] t = Arrays.copyOf(head, hl + len + 1);
                if (hl == 4) t[3] = (byte) len;
                in.readFully(t, hl, len + 1);
                log("> ", t);
                if (sum(t, t.length - 1) != t[t.length - 1]) {
                    System.out.println("bad checksum, ignored");
                    continue;
                }
                if (echo) out.write(t);
                if (len == 0) continue;
                byte[] req = Arrays.copyOfRange(t, hl, hl + len);
                boolean functional = (t[0] & 0xC0) == 0xC0;
                for (Ecu ecu : ECUS.values()) {
                    if (!functional && ecu.addr != (t[1] & 0xFF)) continue;
                    if ((req[0] & 0xFF) == pendingSid) {
                        send(out, frame(t[2], ecu.addr, negative(pendingSid, 0x78)));
                        Thread.sleep(100);
                    }
                    send(out, frame(t[2], ecu.addr, ecu.answer(req)));
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException | InterruptedException e) {
            System.out.println("connection ended: " + e);
        }
    }

    static void send(OutputStream out, byte[] t) throws IOException {
        log("< ", t);
        out.write(t);
        out.flush();
    }

    static void log(String dir, byte[] t) {
        if (verbose) System.out.println(dir + hex(t));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex: " + hex);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static Ecu ecu(String addr) {
        Ecu e = ECUS.get(Integer.parseInt(addr, 16));
        if (e == null) throw new IllegalArgumentException("ECU " + addr + " not given with --ecu");
        return e;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java CarStandIn.java <port> --ecu 12[:uds] [--faults 12:4A3B,2AAF] [--ident 12:HEX]"
                    + " [--data 12:22F190=HEX[,HEX...]] [--len N] [--echo] [--pending SID] [--verbose]");
            System.exit(2);
        }
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--ecu")) {
                String[] p = args[++i].split(":");
                int addr = Integer.parseInt(p[0], 16);
                ECUS.put(addr, new Ecu(addr, p.length > 1 && p[1].equalsIgnoreCase("uds")));
            }
        }
        for (int i = 1; i < args.length; i++) {
            String[] p;
            switch (args[i]) {
                case "--ecu": i++; break;
                case "--faults":
                    p = args[++i].split(":", 2);
                    for (String code : p[1].split(",")) {
                        if (!code.isEmpty()) ecu(p[0]).faults.add(Arrays.copyOf(bytes(code), 3));
                    }
                    break;
                case "--ident":
                    p = args[++i].split(":", 2);
                    ecu(p[0]).data.put(ecu(p[0]).uds ? "22F150" : "1A80", new ArrayDeque<>(List.of(bytes(p[1]))));
                    break;
                case "--data":
                    p = args[++i].split("[:=]", 3);
                    Deque<byte[]> values = new ArrayDeque<>();
                    for (String v : p[2].split(",")) values.add(bytes(v));
                    ecu(p[0]).data.put(p[1].toUpperCase(), values);
                    break;
                case "--len": dataLen = Integer.parseInt(args[++i]); break;
                case "--echo": echo = true; break;
                case "--pending": pendingSid = Integer.parseInt(args[++i], 16); break;
                case "--verbose": verbose = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> serve(s), "car-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }
}
