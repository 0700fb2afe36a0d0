// Stand-in for the PLC device (not the real device): a Modbus TCP server on 127.0.0.1 in front of a PlcDevice.
package plc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts any number of clients at once (the app opens one socket per job) and answers each
 * request in one write. Run alone: {@code java -cp <classes> plc.PlcStandIn <port> <deviceCode>};
 * in a test: {@code new PlcStandIn(new PlcDevice(code)).start(0)} returns the port it got.
 */
public class PlcStandIn {
    public final PlcDevice device;
    /** Prints each request and reply (on when run alone). */
    public boolean verbose;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    public PlcStandIn(PlcDevice device) {
        this.device = device;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    synchronized (this) {
                        clients.add(client);
                    }
                    Thread t = new Thread(() -> serve(client), "plc-client");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        }, "plc-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Closes the server socket and every client connection. */
    public synchronized void stop() {
        List<AutoCloseable> all = new ArrayList<>(clients);
        if (server != null) all.add(server);
        for (AutoCloseable c : all) {
            try {
                c.close();
            } catch (Exception ignored) {
                // closing anyway
            }
        }
        clients.clear();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[6];
                in.readFully(head);
                byte[] adu = new byte[6 + ((head[4] & 0xFF) << 8 | (head[5] & 0xFF))];
                System.arraycopy(head, 0, adu, 0, 6);
                in.readFully(adu, 6, adu.length - 6);
                byte[] reply = device.handleTcp(adu);
                if (verbose) System.out.println(hex(adu) + " -> " + (reply == null ? "(none)" : hex(reply)));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // client left or stop() closed it
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java plc.PlcStandIn <port> <deviceCode>   e.g. 5020 30501 (DVP), 10402 (AH), 23321 (AS), 40101 (Modbus)");
            System.exit(2);
        }
        PlcStandIn standIn = new PlcStandIn(new PlcDevice(Integer.parseInt(args[1])));
        standIn.verbose = true;
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("PLC stand-in, device code " + args[1] + ", type code 0x"
                + Integer.toHexString(standIn.device.typeCode) + ", listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
