// Stand-in for the bug report server: the program's own server is not available; this one only
// receives what the bug report tool sends and stores it.
package bugreportserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1, reads each report up to the EOT byte (0x04) or the end of the stream,
 * stores it as report-N.txt in the given directory (N going on after the reports already there)
 * and answers "received" followed by EOT.
 * Usage: java bugreportserver.BugReportServer [port] [directory]
 */
public class BugReportServer implements Runnable {

    private final ServerSocket serverSocket;
    private final File directory;
    private int count = 0;

    public BugReportServer(int port, File directory) throws IOException {
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.directory = directory;
        directory.mkdirs();
        // numbering goes on after the reports already stored there
        String[] names = directory.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].matches("report-\\d+\\.txt")) {
                count = Math.max(count, Integer.parseInt(names[i].substring(7, names[i].length() - 4)));
            }
        }
    }

    /** The port the server listens on (useful when started with port 0). */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts reports until the server socket is closed. */
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                receive(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("bug report server: " + e);
                }
            }
        }
    }

    private void receive(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != 0x04) {
            report.write(b);
        }
        File file;
        synchronized (this) {
            count++;
            file = new File(directory, "report-" + count + ".txt");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            report.writeTo(out);
        }
        if (!socket.isOutputShutdown() && !socket.isClosed()) {
            OutputStream out = socket.getOutputStream();
            out.write("received".getBytes("UTF-8"));
            out.write(0x04);
            out.flush();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 43434;
        File dir = new File(args.length > 1 ? args[1] : "bugreports");
        BugReportServer server = new BugReportServer(port, dir);
        System.out.println("bug report server on 127.0.0.1:" + server.getPort() + ", storing in " + dir.getAbsolutePath());
        server.run();
    }
}
