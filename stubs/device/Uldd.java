/*
 * An accept thread starts one thread per client, and each client thread reads framed commands and
 * passes them to the synchronized handle, so every client shares one set of install, download and
 * log-sending state. Each status command does one step of its job per call, and it answers -1
 * until its starting command (install, download or send_install_log) has been called.
 * send_install_log answers -1 until an install or uninstall has succeeded, because only those
 * write to the log. close stops new connections only: client threads keep running until their peer
 * disconnects.
 */
package device;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for the terminal's uldd daemon. It listens on SOCKETDIR/uldd, serves each connection
 * on its own thread, and answers the length-framed commands that CtLoader sends, one step per
 * status poll: installs go into SOCKETDIR/apps, downloads come from the download folder into
 * SOCKETDIR/received, and the install log is sent to SOCKETDIR/MODE.log.
 */
public class Uldd implements Closeable {
    private final File                socketDir;
    private final File                downloadDir;
    private final File                appsDir;
    private final File                receivedDir;
    private final ServerSocketChannel server;
    private final StringBuilder       installLog = new StringBuilder();

    /** The last value of prop_ppp_enable_handle. */
    public volatile String pppEnable;

    private File    installFile;
    private long    installSent;
    private boolean installDone;

    private File[]  downloadFiles;
    private int     downloadIndex;
    private long    downloadOffset;
    private long    downloadMoved;
    private long    downloadStart;
    private String  downloadInf;

    private byte[]  sendLog;
    private int     sendLogSent;
    private String  sendMode;
    private boolean sendLogCancelled;

    public Uldd(File socketDir, File downloadDir) throws IOException {
        this.socketDir   = socketDir;
        this.downloadDir = downloadDir;
        appsDir          = new File(socketDir, "apps");
        receivedDir      = new File(socketDir, "received");
        appsDir.mkdirs();
        receivedDir.mkdirs();
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(new File(socketDir, "uldd").toPath()));
        new Thread(this::accept, "uldd").start();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                new Thread(() -> serve(client), "uldd client").start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    /** Framing both ways: a 2-byte little-endian length, then that many bytes of text. */
    private void serve(SocketChannel client) {
        try (client) {
            DataInputStream in  = new DataInputStream(Channels.newInputStream(client));
            OutputStream    out = Channels.newOutputStream(client);
            while (true) {
                int    len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] cmd = new byte[len];
                in.readFully(cmd);
                byte[] reply = handle(new String(cmd)).getBytes();
                out.write(new byte[] {(byte) reply.length, (byte) (reply.length >> 8)});
                out.write(reply);
            }
        } catch (IOException gone) {
            // the client closed the connection
        }
    }

    private synchronized String handle(String cmd) throws IOException {
        String[] t   = cmd.split(" ");
        String   arg = t.length > 1 ? t[1] : "";
        switch (t[0]) {
            case "ping":
                return "0";
            case "install":
                installFile = new File(arg);
                installSent = 0;
                installDone = false;
                return installFile.isFile() && installFile.canRead() ? "0" : "-1";
            case "install_status":
                return installStatus();
            case "uninstall_apk":
                for (File app : appsDir.listFiles()) {
                    if (baseName(app.getName()).equals(arg) && app.delete()) {
                        installLog.append("uninstall ").append(arg).append(" Success\n");
                        return "0 Success";
                    }
                }
                return "-1 NotInstalled";
            case "download":
                return downloadStart();
            case "download_status":
                return downloadStatus();
            case "download_cancel":
                if ("Downloading".equals(downloadInf)) {
                    downloadInf = "Cancelled";
                }
                return "0";
            case "send_install_log":
                if (installLog.length() == 0) {
                    return "-1";
                }
                sendLog          = installLog.toString().getBytes();
                sendLogSent      = 0;
                sendMode         = arg;
                sendLogCancelled = false;
                return "0";
            case "send_install_log_status":
                return sendInstallLogStatus();
            case "send_install_log_cancel":
                sendLogCancelled = sendLog != null && sendLogSent < sendLog.length;
                return "0";
            case "prop_ppp_enable_handle":
                pppEnable = arg;
                return "0";
            default:
                return "-1";
        }
    }

    private String installStatus() throws IOException {
        if (installFile == null || !installFile.isFile()) {
            return "-1";
        }
        String name = installFile.getName();
        String type = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        long   size = installFile.length();
        if (installSent < size) {
            installSent = Math.min(size, installSent + 1024);
            long pct = installSent * 100 / size;
            return "1 Transfer " + type + " Installing 0 " + size + " " + installSent + " " + pct + " " + pct + " " + name + " " + name;
        }
        if (!installDone) {
            Files.copy(installFile.toPath(), new File(appsDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            installLog.append("install ").append(name).append(" Success\n");
            installDone = true;
        }
        return "0 Finish " + type + " Success 0 " + size + " " + size + " 100 100 " + name + " " + name;
    }

    private String downloadStart() {
        File[] files = downloadDir == null ? null : downloadDir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return "-1";
        }
        Arrays.sort(files);
        downloadFiles  = files;
        downloadIndex  = 0;
        downloadOffset = 0;
        downloadMoved  = 0;
        downloadStart  = System.currentTimeMillis();
        downloadInf    = "Downloading";
        return "0";
    }

    /** Moves the next 1024 bytes of the current file; a completed file's path ends the reply. */
    private String downloadStatus() throws IOException {
        if (downloadFiles == null) {
            return "-1";
        }
        String inf     = downloadInf;
        int    running = 0;
        String newPath = "";
        if (inf.equals("Downloading")) {
            running = 1;
            File   src   = downloadFiles[downloadIndex];
            File   dst   = new File(receivedDir, src.getName());
            byte[] chunk = new byte[1024];
            try (RandomAccessFile in = new RandomAccessFile(src, "r");
                 FileOutputStream out = new FileOutputStream(dst, downloadOffset > 0)) {
                in.seek(downloadOffset);
                int n = Math.max(0, in.read(chunk));
                out.write(chunk, 0, n);
                downloadOffset += n;
                downloadMoved  += n;
            }
            if (downloadOffset >= src.length()) {
                downloadIndex++;
                downloadOffset = 0;
                newPath        = " " + dst.getPath();
                if (downloadIndex == downloadFiles.length) {
                    downloadInf = "Success";
                }
            }
        }
        String progress = !newPath.isEmpty() ? "0%"
                : downloadIndex == downloadFiles.length ? "100%"
                : downloadOffset * 100 / Math.max(1, downloadFiles[downloadIndex].length()) + "%";
        long   ms       = Math.max(1, System.currentTimeMillis() - downloadStart);
        return running + " " + downloadMoved * 1000 / ms + "B/s " + progress + " " + ms / 1000 + "s " + inf + " "
                + downloadIndex + " " + (newPath.isEmpty() ? 0 : 1) + newPath;
    }

    /** Appends the next 64 bytes of the log to SOCKETDIR/MODE.log. */
    private String sendInstallLogStatus() throws IOException {
        if (sendLog == null) {
            return "-1";
        }
        String head = " " + sendMode + " " + sendLog.length + " ";
        if (sendLogCancelled) {
            return "0 Cancel" + head + sendLogSent + " Cancelled -1";
        }
        if (sendLogSent < sendLog.length) {
            int n = Math.min(64, sendLog.length - sendLogSent);
            try (FileOutputStream out = new FileOutputStream(new File(socketDir, sendMode + ".log"), true)) {
                out.write(sendLog, sendLogSent, n);
            }
            sendLogSent += n;
            return "1 Send" + head + sendLogSent + " Sending 0";
        }
        return "0 Finish" + head + sendLog.length + " Success 0";
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
