/*
 * Runs each of CtLoader's four jobs once against a uldd daemon in a temporary socket folder and
 * the registered caloader binder service, then prints one final report per job. The callbacks put
 * only reports whose running flag is 0 into a blocking queue. The test thread starts a job and
 * then waits on that queue before starting the next, so the jobs run one at a time. The order
 * matters: uninstall removes what the install put in place, and the daemon refuses to send an
 * install log while its log is still empty.
 */
package CTOS;

import android.binder.aidl.ICaLoaderRemote;

import device.CaLoaderService;
import device.Uldd;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The example: plays the system (the uldd stand-in on a temporary socket.dir, downloading from
 * download.dir, and the caloader service), then uses CtLoader as an app would and prints each
 * job's final report. Run it with
 * mvn -B test -Dtest=CtLoaderExample -Dinstall.file=PATH -Ddownload.dir=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class CtLoaderExample {
    /**
     * Filled by the callbacks and drained by print; a blocking, thread-safe queue lets print wait
     * for a report that comes from whichever thread invokes the callback.
     */
    private final BlockingQueue<String> finals = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        File socketDir = Files.createTempDirectory("uldd").toFile();
        // Must be set before the loader connects, because the local socket shadow resolves the
        // daemon's socket name under socket.dir at connect time.
        System.setProperty("socket.dir", socketDir.getPath());
        Uldd uldd = new Uldd(socketDir, new File(System.getProperty("download.dir")));
        // Registers the service with Robolectric's service manager, so a lookup of
        // android.binder.caloader finds it and pmWakeLock calls reach its wake lock.
        ShadowServiceManager.addBinderService("android.binder.caloader", ICaLoaderRemote.class,
                new CaLoaderService(RuntimeEnvironment.getApplication()));

        CtLoader loader = new CtLoader();
        loader.setLoaderCallback(new CtLoader.LoaderCallBack() {
            public void onUpdateInstallStatus(int isRunning, String stage, String CAPType, String progress, int ret, CtLoaderSecurityModuleInstallStatus smis) {
                // Running 0 marks a job's last report; progress reports are dropped, so print sees
                // one line for each job.
                if (isRunning == 0) {
                    finals.add("install: " + stage + " " + CAPType + " " + progress + ", ret " + ret + ", " + smis.transferredSize + " of " + smis.transferTotalSize + " bytes");
                }
            }

            public void onUpdateUninstallStatus(int isRunning, String progress, int ret) {
                if (isRunning == 0) {
                    finals.add("uninstall: " + progress + ", ret " + ret);
                }
            }

            public void onUpdateDownloadStatus(int isRunning, String progress, String speed, String downloadProgress, String downloadTime, int downloadFileNum, String[] downloadFilePath) {
                if (isRunning == 0) {
                    finals.add("download: " + progress + ", " + downloadFileNum + " files " + Arrays.toString(downloadFilePath) + ", " + speed + " in " + downloadTime);
                }
            }
        });
        loader.setLoaderExCallback((running, stage, type, total, transferred, inf, ret) -> {
            if (running == 0) {
                finals.add("send install log: " + stage + " " + type + " " + inf + ", ret " + ret + ", " + transferred + " of " + total + " bytes");
            }
        });

        String path = System.getProperty("install.file");
        String name = new File(path).getName();
        loader.installStart(path);
        print();
        // Uninstall takes the file name without its last extension, so app.apk becomes app; a name
        // without a dot is passed unchanged.
        loader.uninstallStart(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        print();
        loader.downloadStart();
        print();
        loader.sendInstallLogToComStart("COM1");
        print();
        // setPppEnableProp returns its result directly instead of through a callback, and
        // uldd.pppEnable shows the value the daemon received.
        System.out.println("setPppEnableProp(\"1\"): " + loader.setPppEnableProp("1") + ", the daemon holds " + uldd.pppEnable);
        uldd.close();
    }

    private void print() throws InterruptedException {
        // Waits up to 60 seconds for the job's final report; if none arrives, poll returns null
        // and null is printed.
        System.out.println(finals.poll(60, TimeUnit.SECONDS));
    }
}
