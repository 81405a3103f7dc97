package device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's local sockets: a Robolectric shadow of android.net.LocalSocket, whose
 * native calls do nothing on this machine. It connects a Unix-domain socket with the JDK. A
 * RESERVED name NAME is DIR/NAME, DIR being the system property socket.dir (by default
 * /dev/socket, as on the device). A read that waits longer than setSoTimeout's milliseconds
 * throws SocketTimeoutException; 0 waits for ever.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private Selector      selector;
    private int           timeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        String dir = System.getProperty("socket.dir", "/dev/socket");
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Paths.get(dir, endpoint.getName())));
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                int n;
                while ((n = channel.read(bb)) == 0) {
                    if (selector.select(timeout) == 0 && timeout > 0) {
                        throw new SocketTimeoutException("read timed out");
                    }
                    selector.selectedKeys().clear();
                }
                return n;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                while (bb.hasRemaining()) {
                    channel.write(bb);
                }
            }
        };
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeout = n;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
            selector.close();
        }
    }
}
