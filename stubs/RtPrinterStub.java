// Stand-in for an RT fiscal printer speaking the XonXoff text protocol over TCP, for the tests and the start:
// it parses sale lines and the closing payment, records the receipt and prints it to System.out.
// It is not a real fiscal device and issues no fiscal documents.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtPrinterStub {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"(\\d+)\\*(\\d+)H1R|=([13])T");

    public static class Receipt {
        public final List<String> lines;
        public final long totalCents;
        public final String payment;

        Receipt(List<String> lines, long totalCents, String payment) {
            this.lines = List.copyOf(lines);
            this.totalCents = totalCents;
            this.payment = payment;
        }

        @Override public String toString() {
            return String.join("\n", lines) + String.format("\nTOTALE %d.%02d\n%s", totalCents / 100, totalCents % 100, payment);
        }
    }

    private final ServerSocket server;
    private final List<Receipt> receipts = new CopyOnWriteArrayList<>();

    private RtPrinterStub(ServerSocket server) { this.server = server; }

    public static RtPrinterStub start() throws IOException {
        RtPrinterStub s = new RtPrinterStub(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        Thread t = new Thread(s::acceptLoop, "rt-printer-stub");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() { try { server.close(); } catch (IOException ignored) { } }

    public List<Receipt> receipts() { return new ArrayList<>(receipts); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                parse(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) { }
        }
    }

    private void parse(String text) {
        List<String> lines = new ArrayList<>();
        long total = 0;
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(4) == null) {
                long qta = Long.parseLong(m.group(2)), cents = Long.parseLong(m.group(3));
                lines.add(String.format("%s %d x %d.%02d", m.group(1), qta, cents / 100, cents % 100));
                total += qta * cents;
            } else {
                Receipt r = new Receipt(lines, total, m.group(4).equals("1") ? "contanti" : "elettronico");
                receipts.add(r);
                System.out.println("[RtPrinterStub] scontrino\n" + r);
                lines.clear();
                total = 0;
            }
        }
    }
}
