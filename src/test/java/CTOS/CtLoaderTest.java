/*
 * Drives CtLoader through install, uninstall, download, log sending and the ppp property against a
 * Uldd daemon in a temporary folder and the caloader wake-lock service, then checks the reports
 * its callbacks give. Every callback passes its arguments to report. report records each call,
 * queues the final ones (running flag 0) for finalReport to wait on, and can cancel jobs from a
 * progress report. setUp points socket.dir at the temporary root before building the daemon and
 * the loader. The error tests then repoint socket.dir at a fresh folder that is either empty or
 * served by a scripted misbehavingDaemon.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.binder.aidl.ICaLoaderRemote;
import android.os.PowerManager;

import device.CaLoaderService;
import device.Uldd;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;

/** Each job through CtLoader's public calls, with the daemon and the caloader service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CtLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Every report, as its callback's arguments; install reports end with the wake lock's state. */
    private final List<Object[]>          reports = new CopyOnWriteArrayList<>();
    /**
     * Final reports only; finalReport takes them in arrival order, one for each job a test starts.
     */
    private final BlockingQueue<Object[]> finals  = new LinkedBlockingQueue<>();

    private File            source;
    private Uldd            uldd;
    private CaLoaderService service;
    private CtLoader        loader;
    /** Set, a progress report cancels the download and the log sending. */
    private volatile boolean cancelOnProgress;

    @Before
    public void setUp() throws Exception {
        // Must be set before the loader is built or used, because the socket shadow reads
        // socket.dir each time it connects.
        System.setProperty("socket.dir", tmp.getRoot().getPath());
        source  = tmp.newFolder("source");
        uldd    = new Uldd(tmp.getRoot(), source);
        service = new CaLoaderService(RuntimeEnvironment.getApplication());
        ShadowServiceManager.addBinderService("android.binder.caloader", ICaLoaderRemote.class, service);
        loader  = newLoader();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server socket ends Uldd's accept loop, so the next test can bind a fresh
        // daemon in its own folder.
        uldd.close();
    }

    private CtLoader newLoader() {
        CtLoader l = new CtLoader();
        l.setLoaderCallback(new CtLoader.LoaderCallBack() {
            public void onUpdateInstallStatus(int isRunning, String stage, String CAPType, String progress, int ret, CtLoaderSecurityModuleInstallStatus smis) {
                // Adds the wake lock's held state as a seventh element, so install tests can check
                // the lock was held while each report was given.
                report(isRunning, stage, CAPType, progress, ret, smis, wakeLock().isHeld());
            }

            public void onUpdateUninstallStatus(int isRunning, String progress, int ret) {
                report(isRunning, progress, ret);
            }

            public void onUpdateDownloadStatus(int isRunning, String progress, String speed, String downloadProgress, String downloadTime, int downloadFileNum, String[] downloadFilePath) {
                report(isRunning, progress, speed, downloadProgress, downloadTime, downloadFileNum, downloadFilePath);
            }
        });
        l.setLoaderExCallback((running, stage, type, total, transferred, inf, ret) -> report(running, stage, type, total, transferred, inf, ret));
        return l;
    }

    private void report(Object... args) {
        reports.add(args);
        // From the first progress report (flag 1) on, each report asks both jobs to cancel, so
        // whichever one is running stops early.
        if (cancelOnProgress && (int) args[0] == 1) {
            loader.downloadCancel();
            loader.sendInstallLogToComCancel();
        }
        // Only flag 0 ends a job, so only those reports reach finals.
        if ((int) args[0] == 0) {
            finals.add(args);
        }
    }

    private Object[] finalReport() throws InterruptedException {
        // Ten seconds bounds a hung job: a missing final report fails the test instead of blocking
        // it.
        Object[] last = finals.poll(10, TimeUnit.SECONDS);
        assertNotNull("no final report", last);
        return last;
    }

    private static PowerManager.WakeLock wakeLock() {
        // Returns the latest wake lock Robolectric saw created; the tests treat it as the caloader
        // service's, which setUp builds.
        return ShadowPowerManager.getLatestWakeLock();
    }

    private static void assertWakeLockReleased() throws InterruptedException {
        // The release may come after the final report, so this polls up to 100 times at 50 ms
        // each, five seconds in all, before asserting.
        for (int i = 0; i < 100 && wakeLock().isHeld(); i++) {
            Thread.sleep(50);
        }
        assertFalse(wakeLock().isHeld());
    }

    private File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        // The content is all zero bytes; only the size matters to the daemon's byte counts.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private Object[] install(String name, int size) throws Exception {
        loader.installStart(file(tmp.getRoot(), name, size).getPath());
        return finalReport();
    }

    @Test
    public void installReportsRisingProgressThenSuccessWhileHoldingTheWakeLock() throws Exception {
        Object[] last = install("app.apk", 3000);
        assertEquals(0, last[4]);
        assertEquals(3000, ((CtLoaderSecurityModuleInstallStatus) last[5]).transferredSize);
        int sent = 0;
        // Every report except the final one must show more bytes than the one before it and be
        // given while the wake lock is held.
        for (Object[] r : reports.subList(0, reports.size() - 1)) {
            int now = ((CtLoaderSecurityModuleInstallStatus) r[5]).transferredSize;
            assertTrue(now > sent);
            assertTrue((boolean) r[6]);
            sent = now;
        }
        // Uldd moves 1024 bytes per status poll, so 3000 bytes give progress at 1024, 2048 and
        // 3000, followed by the final report: three reports before it.
        assertEquals(3, reports.size() - 1);
        assertWakeLockReleased();
    }

    @Test
    public void uninstallOfAnInstalledAppSucceeds() throws Exception {
        // The daemon only uninstalls a name it has installed, so an install comes first; last[2]
        // is ret.
        install("app.apk", 10);
        loader.uninstallStart("app");
        Object[] last = finalReport();
        assertEquals(0, last[2]);
    }

    @Test
    public void downloadReportsEveryReceivedPathAndFinishedFilesAtFullProgress() throws Exception {
        file(source, "a.bin", 1500);
        file(source, "b.bin", 100);
        loader.downloadStart();
        Object[] last = finalReport();
        String received = new File(tmp.getRoot(), "received").getPath();
        // The daemon moves files in sorted name order into SOCKETDIR/received, so a.bin's path
        // comes before b.bin's.
        assertArrayEquals(new String[] {received + "/a.bin", received + "/b.bin"}, (String[]) last[6]);
        // On the daemon side, a.bin at 1500 bytes shows 68% after one poll and 0% when it
        // completes; b.bin shows 0% when it completes; the next poll, with nothing left, shows
        // 100%.
        assertTrue(reports.stream().anyMatch(r -> "100%".equals(r[3])));
    }

    @Test
    public void sendInstallLogToComWritesTheLogToThePort() throws Exception {
        install("app.apk", 10);
        loader.sendInstallLogToComStart("COM1");
        Object[] last = finalReport();
        // last[6] is ret and last[3] is the total size, which must equal the number of bytes the
        // daemon appended to COM1.log.
        assertEquals(0, last[6]);
        String sent = new String(Files.readAllBytes(new File(tmp.getRoot(), "COM1.log").toPath()));
        assertEquals(last[3], sent.length());
        assertTrue(sent.contains("app.apk"));
    }

    @Test
    public void setPppEnablePropReachesTheDaemon() {
        assertEquals(0, loader.setPppEnableProp("1"));
        assertEquals("1", uldd.pppEnable);
    }

    @Test
    public void newLoaderReleasesAWakeLockLeftHeld() {
        // The lock is held before any new loader exists; the test expects that building a loader
        // alone releases it.
        service.pmWakeLock(true);
        assertTrue(wakeLock().isHeld());
        newLoader();
        assertFalse(wakeLock().isHeld());
    }

    // Error paths

    /**
     * Starts a daemon in a new socket.dir that answers each command with replies.apply(command),
     * never answers when that is "", and closes the connection when it is null.
     */
    private void misbehavingDaemon(Function<String, String> replies) throws Exception {
        File dir = tmp.newFolder();
        System.setProperty("socket.dir", dir.getPath());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // Binds the socket name Uldd uses, so a loader using this socket.dir connects here.
        server.bind(UnixDomainSocketAddress.of(new File(dir, "uldd").toPath()));
        new Thread(() -> {
            try {
                while (true) {
                    try (SocketChannel client = server.accept()) {
                        DataInputStream in = new DataInputStream(Channels.newInputStream(client));
                        String reply;
                        do {
                            // Same framing as Uldd: a two-byte little-endian length, then the
                            // text; the replies used here stay short, so the high length byte is
                            // written as 0.
                            byte[] cmd = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                            in.readFully(cmd);
                            reply = replies.apply(new String(cmd));
                            // An empty reply sends nothing and leaves the loader's read waiting;
                            // null ends the loop, and try-with-resources closes the connection.
                            if (reply != null && !reply.isEmpty()) {
                                client.write(ByteBuffer.wrap(new byte[] {(byte) reply.length(), 0}));
                                client.write(ByteBuffer.wrap(reply.getBytes()));
                            }
                        } while (reply != null);
                    } catch (IOException dropped) {
                        // the loader closed the connection
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
    }

    private void assertInstallFails(String path, String inf) throws InterruptedException {
        loader.installStart(path);
        Object[] last = finalReport();
        assertEquals(inf, last[3]);
        // ret is -1 on each of these failure paths, and the wake lock must still end up released.
        assertEquals(-1, last[4]);
        assertWakeLockReleased();
    }

    @Test
    public void installReportsConnectFailureWithNoDaemonListening() throws Exception {
        // The new folder has no uldd socket in it, so connecting fails.
        System.setProperty("socket.dir", tmp.newFolder().getPath());
        assertInstallFails(file(tmp.getRoot(), "app.apk", 10).getPath(), "Connect service unsuccessfully");
    }

    @Test
    public void installReportsConnectFailureWhenPingsGoUnanswered() throws Exception {
        // No command gets a reply, ping included; the test expects the loader to give up with the
        // connect-failure message.
        misbehavingDaemon(cmd -> "");
        assertInstallFails(file(tmp.getRoot(), "app.apk", 10).getPath(), "Connect service unsuccessfully");
    }

    @Test
    public void installOfAMissingFileFailsToStart() throws Exception {
        // The daemon answers install with -1 for a path that is not a readable file, and the
        // loader is expected to report that as a failed start.
        assertInstallFails(new File(tmp.getRoot(), "missing.apk").getPath(), "installStartSocket failed -1.");
    }

    @Test
    public void installReportsFailureWhenTheDaemonDropsTheConnectionWhilePolled() throws Exception {
        // Every command gets 0 except install_status, which drops the connection: connecting and
        // starting succeed, and the first poll fails.
        misbehavingDaemon(cmd -> cmd.equals("install_status") ? null : "0");
        assertInstallFails(file(tmp.getRoot(), "app.apk", 10).getPath(), "getInstallStatusSocket failed -1.");
    }

    @Test
    public void uninstallOfANameNeverInstalledFails() throws Exception {
        // No file in the daemon's apps folder has that base name, so it replies -1 NotInstalled.
        loader.uninstallStart("never.installed");
        assertEquals(-1, finalReport()[2]);
    }

    @Test
    public void downloadCancelEndsTheDownloadEarly() throws Exception {
        file(source, "a.bin", 1500);
        file(source, "b.bin", 1500);
        file(source, "c.bin", 1500);
        cancelOnProgress = true;
        loader.downloadStart();
        // Three 1500-byte files take two polls each; cancelling from the first progress report
        // ends the download with fewer than three paths received.
        assertTrue(((String[]) finalReport()[6]).length < 3);
    }

    @Test
    public void sendInstallLogToComCancelEndsTheSendingEarly() throws Exception {
        // The daemon's log line is "install ", then the 68-character name, then " Success" and a
        // newline, 85 bytes in all. At 64 bytes per poll that takes two sends, so cancelling after
        // the first leaves 64 of 85 sent.
        install("an-app-with-a-name-long-enough-that-its-log-line-takes-two-sends.apk", 10);
        cancelOnProgress = true;
        loader.sendInstallLogToComStart("COM1");
        Object[] last = finalReport();
        assertTrue((int) last[4] < (int) last[3]);
    }
}
