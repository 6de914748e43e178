// Stand-in for a bank POS terminal speaking "Protocol 17" over TCP, for the tests and the start: it checks the
// payment frame (STX payload ETX LRC), ACKs it and answers approved ("00") or refused ("01").
// It moves no money and is not a real terminal.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PosTerminalStub {
    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    private final ServerSocket server;
    private final List<Long> payments = new CopyOnWriteArrayList<>();

    private PosTerminalStub(ServerSocket server) { this.server = server; }

    public static PosTerminalStub start() throws IOException {
        PosTerminalStub s = new PosTerminalStub(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        Thread t = new Thread(s::acceptLoop, "pos-terminal-stub");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() { try { server.close(); } catch (IOException ignored) { } }

    /** Approved amounts in cents, in arrival order. */
    public List<Long> payments() { return new ArrayList<>(payments); }

    static int lrc(byte[] payload) {
        int l = 0x7D;
        for (byte b : payload) l ^= b & 0xFF;
        return l ^ ETX;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException ignored) { }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        int c;
        while ((c = in.read()) != STX) if (c < 0) return;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while ((c = in.read()) != ETX) { if (c < 0) return; buf.write(c); }
        int got = in.read();
        byte[] payload = buf.toByteArray();
        if (got != lrc(payload)) { out.write(NAK); out.flush(); return; }
        out.write(ACK);
        out.flush();
        String p = new String(payload, StandardCharsets.US_ASCII);
        boolean ok = p.length() == 167 && p.startsWith("0P", 8) && p.substring(23, 31).matches("\\d{8}")
                && Long.parseLong(p.substring(23, 31)) > 0;
        String term = p.length() >= 8 ? p.substring(0, 8) : String.format("%-8s", p);
        String amount = ok ? p.substring(23, 31) : "00000000";
        String body = term + "0E" + (ok ? "00" : "01") + amount + " ".repeat(20);
        byte[] bb = body.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(STX);
        reply.write(bb);
        reply.write(ETX);
        reply.write(lrc(bb));
        if (ok) payments.add(Long.parseLong(amount));
        out.write(reply.toByteArray());
        out.flush();
        try { in.read(); } catch (IOException ignored) { } // client's ACK, EOF or timeout tolerated
    }
}
