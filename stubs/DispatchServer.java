/*
 * Stand-in for the dispatch server. The real one commands the cabs and is not rebuilt here: this one
 * only listens on a TCP port of this machine, prints each line that the app sends and keeps it for
 * whoever reads it (the tests). Run by hand: java stubs/DispatchServer.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DispatchServer implements Closeable {

    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    public DispatchServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::listen, "dispatch-server");
        listener.setDaemon(true);
        listener.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void listen() {
        while (!server.isClosed()) {
            try (Socket cab = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(cab.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(line);
                    received.add(line);
                }
            } catch (IOException closed) {
                // the server was closed, or the cab hung up
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Dispatch server stand-in listening on " + new DispatchServer(Integer.parseInt(args[0])).port());
        Thread.currentThread().join();
    }
}
