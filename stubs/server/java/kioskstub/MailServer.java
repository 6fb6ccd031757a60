/*
 * Accepts SMTP connections on the executor and runs each session as its own task, switching to TLS
 * on STARTTLS. Each message body is stored under a fresh number in KioskData's "mails" map,
 * preceded by its MAIL FROM and RCPT TO lines.
 */
package kioskstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the mail server that viewer.share.SendShareEmail sends the share mails through
 * (SMTP on localhost, STARTTLS required, then the XOAUTH2 token line). It takes every message and
 * keeps it for tests (KioskServer.getMails()); nothing is delivered.
 */
final class MailServer {

    private static final String HOST = "mail.kiosk-server.example";

    private final SSLContext mSslContext;
    private final ServerSocket mServerSocket;
    private final ExecutorService mExecutor;

    MailServer(SSLContext sslContext, InetAddress address, int port, ExecutorService executor) throws IOException {
        mSslContext = sslContext;
        mExecutor = executor;
        mServerSocket = new ServerSocket(port, 10, address);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        });
    }

    ServerSocket getServerSocket() {
        return mServerSocket;
    }

    private void acceptConnections() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            converse(socket);
                        } catch (IOException e) {
                            System.err.println("MailServer: " + e);
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                System.err.println("MailServer: " + e);
                            }
                        }
                    }
                });
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) {
                    System.err.println("MailServer: " + e);
                }
            }
        }
    }

    private void converse(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        boolean secure = false;
        boolean authenticated = false;
        StringBuilder envelope = new StringBuilder();
        reply(out, "220 " + HOST + " ESMTP kiosk stand-in");
        String line;
        while ((line = readLine(in)) != null) {
            String command = line.toUpperCase(Locale.ROOT);
            if (command.startsWith("EHLO")) {
                reply(out, "250-" + HOST + "\r\n" + (secure ? "250-AUTH XOAUTH2\r\n" : "250-STARTTLS\r\n") + "250 8BITMIME");
            } else if (command.startsWith("HELO")) {
                reply(out, "250 " + HOST);
            } else if (command.equals("STARTTLS") && !secure) {
                reply(out, "220 2.0.0 ready to start TLS");
                SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                sslSocket.setUseClientMode(false);
                sslSocket.startHandshake();
                in = sslSocket.getInputStream();
                out = sslSocket.getOutputStream();
                secure = true;
            } else if (command.startsWith("AUTH ") || (!authenticated && line.matches("[A-Za-z0-9+/=]*"))) {
                // AUTH XOAUTH2 <token>, or the token line alone; any token is taken
                authenticated = true;
                reply(out, "235 2.7.0 accepted");
            } else if (command.startsWith("MAIL FROM:")) {
                envelope.setLength(0);
                envelope.append(line).append("\r\n");
                reply(out, "250 2.1.0 ok");
            } else if (command.startsWith("RCPT TO:")) {
                envelope.append(line).append("\r\n");
                reply(out, "250 2.1.5 ok");
            } else if (command.equals("DATA")) {
                reply(out, "354 end data with <CR><LF>.<CR><LF>");
                StringBuilder message = new StringBuilder(envelope).append("\r\n");
                while ((line = readLine(in)) != null && !line.equals(".")) {
                    message.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                }
                KioskData.map("mails").put(String.valueOf(KioskData.nextNumber()), message.toString());
                reply(out, "250 2.0.0 queued");
            } else if (command.equals("RSET") || command.equals("NOOP")) {
                envelope.setLength(0);
                reply(out, "250 2.0.0 ok");
            } else if (command.equals("QUIT")) {
                reply(out, "221 2.0.0 bye");
                return;
            } else {
                reply(out, "502 5.5.2 command not recognized");
            }
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    // reads byte by byte, so nothing is buffered past the STARTTLS line
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
