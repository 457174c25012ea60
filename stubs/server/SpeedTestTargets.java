/*
 * Stand-in for the speed-test server's targets (not the real server): GET /speedtest/download?bytes=N
 * streams N bytes, POST /speedtest/upload reads the body and answers how many bytes arrived, each at most
 * bytesPerSecond per connection when that is set, and on 127.0.0.1:5060 (the neutrality test's port in
 * rest_default_test_config) a UDP endpoint answers a SIP request with "SIP/2.0 200 OK" and the request's
 * header lines, and a TCP endpoint accepts connections, until close().
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpeedTestTargets {

    /** Bytes per second that one download or upload connection moves at most; 0 for no limit. */
    public static volatile long bytesPerSecond;

    private final List<Closeable> sockets = new ArrayList<>();
    private volatile boolean closed;

    public static SpeedTestTargets register(HttpServer http) {
        final byte[] data = new byte[64 * 1024];
        new Random().nextBytes(data);
        http.createContext("/speedtest/download", ex -> {
            String query = ex.getRequestURI().getQuery();
            long left = Long.parseLong(query.replaceAll(".*bytes=(\\d+).*", "$1"));
            ex.sendResponseHeaders(200, left == 0 ? -1 : left);
            long start = System.nanoTime(), moved = 0;
            try (OutputStream out = ex.getResponseBody()) {
                for (int n; left > 0; left -= n) {
                    out.write(data, 0, n = (int) Math.min(left, data.length));
                    pace(start, moved += n);
                }
            } catch (Exception clientLeft) {
                ex.close();
            }
        });
        http.createContext("/speedtest/upload", ex -> {
            long received = 0, start = System.nanoTime();
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(buffer)) > 0; ) pace(start, received += n);
            }
            byte[] answer = String.valueOf(received).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        SpeedTestTargets targets = new SpeedTestTargets();
        targets.daemon(() -> {
            try (DatagramSocket udp = targets.open(new DatagramSocket(new InetSocketAddress("127.0.0.1", 5060)))) {
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                while (true) {
                    udp.receive(p);
                    String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    byte[] reply = ("SIP/2.0 200 OK\r\n" + request.substring(request.indexOf('\n') + 1)).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    p.setLength(4096);
                }
            }
        });
        targets.daemon(() -> {
            try (ServerSocket tcp = targets.open(new ServerSocket(5060, 50, java.net.InetAddress.getByName("127.0.0.1")))) {
                while (true) tcp.accept().close();
            }
        });
        return targets;
    }

    /** Waits until moved bytes since start are within bytesPerSecond. */
    private static void pace(long start, long moved) throws IOException {
        long wait = bytesPerSecond > 0 ? start + moved * 1000000000L / bytesPerSecond - System.nanoTime() : 0;
        try {
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Closes the UDP and TCP endpoints; their threads end. */
    public synchronized void close() {
        closed = true;
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized <T extends Closeable> T open(T socket) throws IOException {
        if (closed) socket.close();
        sockets.add(socket);
        return socket;
    }

    interface Endpoint {
        void serve() throws Exception;
    }

    /** While another stand-in of this machine holds the port, it serves; this one tries again until closed. */
    private void daemon(Endpoint endpoint) {
        Thread t = new Thread(() -> {
            while (!closed) {
                try {
                    endpoint.serve();
                } catch (Exception portTaken) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
