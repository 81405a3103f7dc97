/*
 * Acts as a client for a local daemon reached over a reserved-namespace local socket, driving
 * install, uninstall, download, log-sending and property jobs with space-separated text commands
 * framed by a two-byte length. Each public start method wraps its request in a SocketSyncInf and
 * hands it to socketSync on a new thread. Because socketSync is synchronized, jobs run one at a
 * time over one socket, one 1024-byte buffer and the shared stream fields. A job pings until the
 * daemon answers, sends its start command, then polls the matching status command every 80 ms,
 * parses each reply into a status object and forwards it to the registered callback until the
 * running flag reads 0 or -1. Cancellation works through volatile flags that the polling loops
 * check, and the install job holds a wake lock through a binder service found by reflection.
 */
package CTOS;

import android.binder.aidl.ICaLoaderRemote;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import libcore.io.IoUtils;
import libcore.io.Streams;

public class CtLoader 
{
    private static final String TAG       = "CtLoader API";
    private static final String _VERSION  = "0.0.11";
    
    /**
     * Holds both the two-byte length header and the body for writes and reads, so no command or
     * reply may exceed 1024 bytes; writeCommand and readReply are reached only through the
     * synchronized transact, so only one exchange uses the buffer at a time.
     */
    private final byte[] buf = new byte[1024];
    /**
     * These three are null whenever disconnected; connect treats a non-null socket as already open
     * and reuses it, which is why disconnect clears all three together.
     */
    private LocalSocket  mSocket;
    private InputStream  mIn;
    private OutputStream mOut;
    
    /**
     * Number of pings waitForConnection(int) tries, each under a 200 ms read timeout, before a job
     * reports "Connect service unsuccessfully".
     */
    private final int   pingRetryTimes       = 5;
    /**
     * Set by downloadCancel from any thread and read by the download polling loop, hence volatile;
     * downloadThread resets it to false when it begins, so a cancel requested before the job
     * starts is discarded.
     */
    private volatile boolean downloadCancel  = false;
    /**
     * Same pattern as downloadCancel, for the log-sending job: set by sendInstallLogToComCancel
     * and reset to false when sendInstallLogToComThread begins.
     */
    private volatile boolean sendInstallLogToComCancel = false;

    
    private static final boolean LOCAL_DEBUG = false;
    
    /**
     * Both callbacks are optional; each private forwarding method below skips a null callback and
     * logs, rather than rethrows, any exception it throws, so a failing listener cannot end a
     * polling loop.
     */
    private LoaderCallBack   loader_callback;
    private LoaderExCallBack loader_ex_callback;
    /**
     * Written by the uninstall worker thread and read without a lock by the uninstall status
     * poller on another thread; uninstallStart resets it before starting either.
     */
    CtLoaderUninstallStatus  uninstallStatus = new CtLoaderUninstallStatus();

    /**
     * Filled lazily by getCaLoaderRemoteService and kept for the object's lifetime; while it stays
     * null, wake lock requests are skipped.
     */
    private ICaLoaderRemote mICaLoaderRemoteService = null;
    
    /**
     * The string values are the daemon's reply tokens passed through unchanged. On failure the
     * install and download reports pass isRunning 0 with the error text in the progress argument,
     * and the install report also sets ret to -1.
     */
    public interface LoaderCallBack  {
        public void onUpdateInstallStatus  (int isRunning, String stage, String CAPType, String progress, int ret, CtLoaderSecurityModuleInstallStatus smis);
        public void onUpdateUninstallStatus(int isRunning, String progress, int ret);
        public void onUpdateDownloadStatus (int isRunning, String progress, String speed, String downloadProgress, String downloadTime, int downloadFileNum, String[] downloadFilePath);
    }
    
    /**
     * Registered through setLoaderExCallback independently of LoaderCallBack; only the log-sending
     * job reports through it.
     */
    public interface LoaderExCallBack  {
        public void onUpdateSendInstallLogToComStatus(int sendLogRunning, String sendLogStage, String sendLogType, int logTotalSize, int logTransferredSize, String sendLogInf, int sendLogRet);
    }

    /**
     * Releasing the wake lock here also makes the first binder lookup happen at construction, and
     * disconnect leaves the socket fields null so the first job connects afresh.
     */
    public CtLoader() {
        Log.d(TAG, "version : " + _VERSION);
        pmWakeLock(false);
        disconnect();
    }

    public void setLoaderCallback(LoaderCallBack loadercb) {
        loader_callback = loadercb;
    }

    public void setLoaderExCallback(LoaderExCallBack loaderexcb) {
        loader_ex_callback = loaderexcb;
    }

    /**
     * Called on the worker thread running the job, not on the thread that called installStart, so
     * implementations receive updates on a background thread.
     */
    private void onUpdateInstallStatus(int isRunning, String stage, String CAPType, String progress, int ret, CtLoaderSecurityModuleInstallStatus smis) {
        if(loader_callback != null) {
            try {
                loader_callback.onUpdateInstallStatus(isRunning, stage, CAPType, progress, ret, smis);
            }catch (Exception ex) {
                Slog.e(TAG, "Module CALLBACK onUpdateInstallStatus failed: "+ex);
            }
        }
    }

    private void onUpdateUninstallStatus(int isRunning, String progress, int ret) {
        if(loader_callback != null) {
            try {
                loader_callback.onUpdateUninstallStatus(isRunning, progress, ret);
            }catch (Exception ex) {
                Slog.e(TAG, "Module CALLBACK onUpdateUninstallStatus failed: "+ex);
            }
        }
    }

    private void onUpdateDownloadStatus(int isRunning, String progress, String speed, String downloadProgress, String downloadTime, int downloadFileNum, String[] downloadFilePath) {
        if(loader_callback != null) {
            try {
                loader_callback.onUpdateDownloadStatus(isRunning, progress, speed, downloadProgress, downloadTime, downloadFileNum, downloadFilePath);
            }catch (Exception ex) {
                Slog.e(TAG, "Module CALLBACK onUpdateDownloadStatus failed: "+ex);
            }
        }
    }

    private void onUpdateSendInstallLogToComStatus(int sendLogRunning, String sendLogStage, String sendLogType, int logTotalSize, int logTransferredSize, String sendLogInf, int sendLogRet) {
        if(loader_ex_callback != null) {
            try {
                loader_ex_callback.onUpdateSendInstallLogToComStatus(sendLogRunning, sendLogStage, sendLogType, logTotalSize, logTransferredSize, sendLogInf, sendLogRet);
            }catch (Exception ex) {
                Slog.e(TAG, "Module CALLBACK onUpdateSendInstallLogToComStatus failed: "+ex);
            }
        }
    }
    
    /**
     * Returns 0 before the job has run; the outcome arrives only through onUpdateInstallStatus. If
     * another job holds the socketSync lock, the new thread waits until it finishes.
     */
    public int installStart(final String filePath) {
        // Create a new thread for installStart
        new Thread(new Runnable() {
            public void run(){
                SocketSyncInf inf = new SocketSyncInf();
                inf.funcName      = "install";
                inf.str           = filePath;
                socketSync(inf);
            }
        }).start();

        return 0;
    }
    
    /**
     * The running flag is set to 1 before either thread starts; otherwise the status poller could
     * read 0 and exit before the uninstall request is sent.
     */
    public int uninstallStart(final String packageName) {
        // Create a new thread for uninstallStart
        uninstallStatusInit(uninstallStatus);
        uninstallStatus.uninstallIsRunning = 1;
        new Thread(new Runnable() {
            public void run(){
                SocketSyncInf inf = new SocketSyncInf();
                inf.funcName      = "uninstall";
                inf.str           = packageName;
                socketSync(inf);
            }
        }).start();
        
        // This poller reads the shared status object outside the socketSync lock, so it keeps
        // reporting while the uninstall thread blocks on the daemon's reply.
        new Thread(new Runnable() {
            public void run() {
                uninstallStatusThread();
            }
        }).start();
        
        return 0;
    }
    
    /**
     * Returns 0 at once; progress, downloaded paths and the final result all come through
     * onUpdateDownloadStatus.
     */
    public int downloadStart() {
        // Create a new thread for downloadStart
        new Thread(new Runnable() {
            public void run(){
                SocketSyncInf inf = new SocketSyncInf();
                inf.funcName      = "download";
                socketSync(inf);
            }
        }).start();
        return 0;
    }

    /**
     * Returns 0 at once; progress is reported only through the LoaderExCallBack registered with
     * setLoaderExCallback.
     */
    public int sendInstallLogToComStart(final String sendMode) {
        // Create a new thread for sendInstallLogToComStart
        new Thread(new Runnable() {
            public void run(){
                SocketSyncInf inf = new SocketSyncInf();
                inf.funcName      = "send_install_log";
                inf.str           = sendMode;
                socketSync(inf);
            }
        }).start();

        return 0;
    }

    /**
     * Unlike the other starters this runs on the caller's thread, so it blocks behind any job
     * holding the lock, and it returns 0 whatever the daemon replied.
     */
    public int setPppEnableProp(final String isEnable) {
        // Runs synchronously on the calling thread
        SocketSyncInf inf = new SocketSyncInf();
        inf.funcName      = "prop_ppp_enable_handle";
        inf.str           = isEnable;
        // setPppEnablePropSocket skips the ping handshake; transact opens the socket on demand,
        // and the connection is left open for the next job.
        socketSync(inf);

        return 0;
    }

    /**
     * Dispatches on the command name under this object's lock, so jobs started together run one
     * after another over the single socket; an unknown name throws on the worker thread.
     */
    private synchronized void socketSync(SocketSyncInf inf) {
        String funcName = inf.funcName;
        
        if     (funcName.equals("install"))                    installThread(inf.str);
        else if(funcName.equals("uninstall"))                  uninstallThread(inf.str);
        else if(funcName.equals("download"))                   downloadThread();
        else if(funcName.equals("send_install_log"))           sendInstallLogToComThread(inf.str);
        else if(funcName.equals("prop_ppp_enable_handle"))     setPppEnablePropSocket(inf.str);
        else {
            Slog.e(TAG, "Invaild funcName in socketThreadSync:"+funcName);
            throw new IllegalArgumentException("Invaild funcName in socketThreadSync:"+funcName);
        }
    }
    
    /**
     * Holds the wake lock for the whole install and releases it on each exit path, after
     * disconnecting.
     */
    private void installThread(String filePath) {
        
        pmWakeLock(true);
        // Connection failure ends the job with isRunning 0, ret -1 and an empty security-module
        // status object.
        if(!waitForConnection(pingRetryTimes)) {
            CtLoaderSecurityModuleInstallStatus smis = new CtLoaderSecurityModuleInstallStatus();
            onUpdateInstallStatus(0,"","","Connect service unsuccessfully",-1,smis);
            disconnect();
            pmWakeLock(false);
            return;
        }

        if(installStartSocket(filePath) != 0) {
            CtLoaderSecurityModuleInstallStatus smis = new CtLoaderSecurityModuleInstallStatus();
            onUpdateInstallStatus(0,"","","installStartSocket failed -1.",-1,smis);
            disconnect();
            pmWakeLock(false);
            return;
        }
        
        // Polls until the running flag reads 0 (finished) or -1 (transport or reply-format
        // failure); any other value is forwarded as progress before an 80 ms pause.
        while(true) {
            CtLoaderInstallStatus is = new CtLoaderInstallStatus();
            CtLoaderSecurityModuleInstallStatus smis = new CtLoaderSecurityModuleInstallStatus();

            getInstallStatusSocket(is,smis);
            
            if(is.installIsRunning == 0) {
                break;
            }else if(is.installIsRunning == -1){
                onUpdateInstallStatus(0,"","","getInstallStatusSocket failed -1.",-1,smis);
                break;
            }

            onUpdateInstallStatus(is.installIsRunning, is.installStage, is.installCAPType, is.installInf, is.installRet, smis);
            SystemClock.sleep(80);
        }
        
        // One more query after the loop makes the final report carry the daemon's finished state.
        // If this query fails, the error report is sent and then this object's values are reported
        // as well.
        CtLoaderInstallStatus is = new CtLoaderInstallStatus();
        CtLoaderSecurityModuleInstallStatus smis = new CtLoaderSecurityModuleInstallStatus();
        getInstallStatusSocket(is,smis);
        if(is.installIsRunning == -1){
            onUpdateInstallStatus(0,"","","getInstallStatusSocket failed -1.",-1,smis);
        }
        
        onUpdateInstallStatus(is.installIsRunning, is.installStage, is.installCAPType, is.installInf, is.installRet, smis);
        disconnect();
        pmWakeLock(false);
    }
    
    /**
     * Fills the shared uninstallStatus with the daemon's reply, or with a connection error, then
     * clears the running flag, which lets uninstallStatusThread send its final report and stop.
     */
    private void uninstallThread(String packageName) {
        if(waitForConnection(pingRetryTimes)) {
            uninstallAPKSocket(packageName,uninstallStatus);
        }else {
            uninstallStatus.uninstallRet = -1;
            uninstallStatus.uninstallInf = "Connect service unsuccessfully";
        }
        uninstallStatus.uninstallIsRunning = 0;
        disconnect();
    }
    
    private void uninstallStatusThread() {
        
        // Reports every 80 ms while the flag is 1; the report after the loop carries the ret and
        // message that uninstallThread stored.
        while (uninstallStatus.uninstallIsRunning == 1) {
            onUpdateUninstallStatus(uninstallStatus.uninstallIsRunning,uninstallStatus.uninstallInf,uninstallStatus.uninstallRet);
            SystemClock.sleep(80);
        }
        onUpdateUninstallStatus(uninstallStatus.uninstallIsRunning,uninstallStatus.uninstallInf,uninstallStatus.uninstallRet);
    }
    
    private void uninstallStatusInit(CtLoaderUninstallStatus clus) {
        clus.uninstallIsRunning = 0;
        clus.uninstallInf       = "";
        clus.uninstallRet       = 0;
    }
    
    private void downloadThread() {
        downloadCancel          = false;
        // File count seen in the previous poll, used below to notice that exactly one more file
        // has finished.
        int previousDownloadFileNum = 0;
        
        // Unlike install, the download job takes no wake lock; on connection failure it reports a
        // file count of 0 and a null path array.
        if(!waitForConnection(pingRetryTimes)) {
            onUpdateDownloadStatus(0, "Connect service unsuccessfully", "", "", "", 0, null);
            disconnect();
            return;
        }

        if(downloadStartSocket() != 0) {
            onUpdateDownloadStatus(0, "downloadStartSocket failed -1.", "", "", "", 0, null);
            disconnect();
            return;
        }

        // The same control object goes to every poll, so file paths reported across polls
        // accumulate in it.
        LoaderDownloadFileControl downloadFileControl = new LoaderDownloadFileControl();
        
        while(true) {
            // Once cancel is requested, the cancel command is sent on every iteration until the
            // daemon reports the job stopped.
            if(downloadCancel) {
                downloadCancelSocket();
            }

            CtLoaderDownloadStatus ds = new CtLoaderDownloadStatus();
            getDownloadStatusSocket(ds, downloadFileControl);
            
            if(ds.downloadIsRunning == 0) {
                break;
            }else if(ds.downloadIsRunning == -1){
                // A failed status read also sends the cancel command before leaving the loop.
                onUpdateDownloadStatus(0, "getDownloadStatusSocket failed -1.", "", "", "", 0, null);
                downloadCancelSocket();
                break;
            }

            // When the finished-file count rises by exactly one while the daemon's progress reads
            // "0%", the report shows "100%" instead. For example, previous count 2 and a reply
            // with count 3 and "0%" is reported as "100%".
            if(ds.downloadProgress.compareTo("0%") == 0 && ds.downloadFileNum == previousDownloadFileNum + 1) {
                ds.downloadProgress = "100%";
            }
            previousDownloadFileNum = ds.downloadFileNum;
            
            onUpdateDownloadStatus(ds.downloadIsRunning, ds.downloadInf, ds.downloadSpeed, ds.downloadProgress, ds.downloadTime, ds.downloadFileNum, ds.downloadFilePath);
            SystemClock.sleep(80);
        }

        // Final query after the loop, with the same "100%" adjustment, so the last report carries
        // the daemon's end state and every path collected.
        CtLoaderDownloadStatus ds = new CtLoaderDownloadStatus();
        getDownloadStatusSocket(ds, downloadFileControl);
        if(ds.downloadIsRunning == -1){
            onUpdateDownloadStatus(0, "getDownloadStatusSocket failed -1.", "", "", "", 0, null);
            downloadCancelSocket();
        }

        if(ds.downloadProgress.compareTo("0%") == 0 && ds.downloadFileNum == previousDownloadFileNum + 1) {
            ds.downloadProgress = "100%";
        }
        previousDownloadFileNum = ds.downloadFileNum;
        
        onUpdateDownloadStatus(ds.downloadIsRunning, ds.downloadInf, ds.downloadSpeed, ds.downloadProgress, ds.downloadTime, ds.downloadFileNum, ds.downloadFilePath);
        disconnect();
    }

    public int downloadCancel() {
        // Cancel downloadThread
        downloadCancel = true;
        return 0;
    }

    private void sendInstallLogToComThread(String sendMode){
        sendInstallLogToComCancel = false;
        
        // Connection or start failure is reported as running 0, ret -1, with the message in the
        // sendLogInf argument.
        if(!waitForConnection(pingRetryTimes)) {
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "Connect service unsuccessfully", -1);
            disconnect();
            return;
        }

        if(sendInstallLogToComStartSocket(sendMode) != 0) {
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "sendInstallLogToComThread failed -1.", -1);
            disconnect();
            return;
        }
        
        while(true) {
            // As with download, the cancel command repeats on every poll until the daemon's
            // running flag drops to 0.
            if(sendInstallLogToComCancel) {
                sendInstallLogToComCancelSocket();
            }

            CtLoaderSendInstallLogToComStatus si = new CtLoaderSendInstallLogToComStatus();
            getSendInstallLogToComStatusSocket(si);
            
            if(si.sendLogRunning == 0) {
                break;
            }else if(si.sendLogRunning == -1){
                onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "getSendInstallLogToComStatusSocket failed -1.", -1);
                break;
            }

            onUpdateSendInstallLogToComStatus(si.sendLogRunning, si.sendLogStage, si.sendLogType, si.logTotalSize, si.logTransferredSize, si.sendLogInf, si.sendLogRet);
            SystemClock.sleep(80);
        }

        // Final query after the loop; on failure, the error report goes out and then this object's
        // values are reported too.
        CtLoaderSendInstallLogToComStatus si = new CtLoaderSendInstallLogToComStatus();
        getSendInstallLogToComStatusSocket(si);
        if(si.sendLogRunning == -1){
            onUpdateSendInstallLogToComStatus(0, "", "", 0, 0, "getSendInstallLogToComStatusSocket failed -1.", -1);
        }
        
        onUpdateSendInstallLogToComStatus(si.sendLogRunning, si.sendLogStage, si.sendLogType, si.logTotalSize, si.logTransferredSize, si.sendLogInf, si.sendLogRet);
        disconnect();
    }

    public int sendInstallLogToComCancel() {
        // Cancel sendInstallLogToComThread
        sendInstallLogToComCancel = true;
        return 0;
    }
    
    /**
     * Sends "install <path>" and returns the daemon's integer reply; 0 means the install began,
     * and any transport failure yields -1.
     */
    private int installStartSocket(String filePath) {
        StringBuilder sb = new StringBuilder("install");
        sb.append(' ');
        sb.append(filePath);
        return execute(sb.toString());
    }

    /**
     * Expects at least 11 space-separated tokens in fixed order: running flag, stage, type,
     * message, ret, total size, transferred size, total progress, per-item progress, then two text
     * fields. A transport failure gives the single token "-1", which parses, but reading the
     * second token throws, so the running flag becomes -1 with the format-error message.
     */
    private int getInstallStatusSocket(CtLoaderInstallStatus is, CtLoaderSecurityModuleInstallStatus smis) {
        String         s   = transact("install_status");
        String[]       res = s.split(" ");
        
        if(res == null) {
            is.installIsRunning = -1;
            is.installInf       = "getInstallStatusSocket failed (res == null).";
            Slog.e(TAG, "getInstallStatusSocket failed (res == null).");
            return -1;
        }

        Slog.e(TAG, "All:"+s);
        try {
            is.installIsRunning        = Integer.parseInt(res[0]);
            is.installStage            = res[1];
            is.installCAPType          = res[2];
            is.installInf              = res[3];
            is.installRet              = Integer.parseInt(res[4]);
            smis.transferTotalSize     = Integer.parseInt(res[5]);
            smis.transferredSize       = Integer.parseInt(res[6]);
            smis.totalProgress         = Integer.parseInt(res[7]);
            smis.CAPProgress           = Integer.parseInt(res[8]);
            smis.curMCI                = res[9];
            smis.curCAP                = res[10];
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            is.installIsRunning = -1;
            is.installInf       = "getInstallStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getInstallStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }
    
    /**
     * Sends "uninstall_apk <name>" and expects exactly two tokens, ret then message, for example
     * "0 Success". A transport failure yields the one-token reply "-1", which is reported as the
     * first format error with ret -1.
     */
    private int uninstallAPKSocket(String packageName, CtLoaderUninstallStatus clus) {
        StringBuilder sb = new StringBuilder("uninstall_apk");
        sb.append(' ');
        sb.append(packageName);
        
        String         s   = transact(sb.toString());
        String[]       res = s.split(" ");
        
        if(res == null || res.length != 2) {
            clus.uninstallRet = -1;
            clus.uninstallInf = "uninstallAPKSocket failed (reply format error)1.";
            return -1;
        }

        try {
            clus.uninstallRet = Integer.parseInt(res[0]);
            clus.uninstallInf = res[1];
        } catch (NumberFormatException e) {
            clus.uninstallRet = -1;
            clus.uninstallInf = "uninstallAPKSocket failed (reply format error)2.";
            Slog.e(TAG, "uninstallAPKSocket failed (reply format error).");
            return -1;
        }
        return 0;
    }
    
    private int downloadStartSocket() {
        return execute("download");
    }

    /**
     * Reply layout: running flag, speed, progress, time, message, file count, then a count n
     * followed by n new paths from token 7 on. New paths are appended to dfc, so downloadFilePath
     * lists every path seen so far. For example, "… 2 /a /b" then "… 1 /c" gives [/a, /b, /c] with
     * dfc's count at 3. While no path has arrived, the array holds one empty string.
     */
    private int getDownloadStatusSocket(CtLoaderDownloadStatus ds, LoaderDownloadFileControl dfc) {
        String         s   = transact("download_status");
        String[]       res = s.split(" ");

        if(res == null) {
            ds.downloadIsRunning = -1;
            ds.downloadInf       = "getDownloadStatusSocket failed (res == null).";
            Slog.e(TAG, "getDownloadStatusSocket failed (res == null).");
            return -1;
        }
        
        Slog.e(TAG, "All:"+s);
        try {
            ds.downloadIsRunning   = Integer.parseInt(res[0]);
            ds.downloadSpeed       = res[1];
            ds.downloadProgress    = res[2];
            ds.downloadTime        = res[3];
            ds.downloadInf         = res[4];
            ds.downloadFileNum     = Integer.parseInt(res[5]);

            int curFiles           = Integer.parseInt(res[6]);
            if(curFiles > 0) {
                dfc.currentDownloadFileNum += curFiles;
                for(int index = 0; index < curFiles; index++) {
                    dfc.currentDownloadFilePath.append(res[7+index]);
                    dfc.currentDownloadFilePath.append(' ');
                }
            }
            ds.downloadFilePath = dfc.currentDownloadFilePath.toString().split(" ");
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            ds.downloadIsRunning = -1;
            ds.downloadInf       = "getDownloadStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getDownloadStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }
    
    private int downloadCancelSocket() {
        return execute("download_cancel");
    }

    /**
     * Sends "send_install_log <mode>"; the mode is passed through as a single token.
     */
    private int sendInstallLogToComStartSocket(String sendMode) {
        StringBuilder sb = new StringBuilder("send_install_log");
        sb.append(' ');
        sb.append(sendMode);
        return execute(sb.toString());
    }
    
    /**
     * Expects seven tokens: running flag, stage, type, total size, transferred size, message, ret.
     * The sizes and flags must parse as int, and missing tokens set the running flag to -1.
     */
    private int getSendInstallLogToComStatusSocket(CtLoaderSendInstallLogToComStatus siltcs) {
        String         s   = transact("send_install_log_status");
        String[]       res = s.split(" ");
        
        if(res == null) {
            siltcs.sendLogRunning = -1;
            siltcs.sendLogInf     = "getSendInstallLogToComStatusSocket failed (res == null).";
            Slog.e(TAG, "getSendInstallLogToComStatusSocket failed (res == null).");
            return -1;
        }

        Slog.e(TAG, "All:"+s);
        try {
            siltcs.sendLogRunning      = Integer.parseInt(res[0]);
            siltcs.sendLogStage        = res[1];
            siltcs.sendLogType         = res[2];
            siltcs.logTotalSize        = Integer.parseInt(res[3]);
            siltcs.logTransferredSize  = Integer.parseInt(res[4]);
            siltcs.sendLogInf          = res[5];
            siltcs.sendLogRet          = Integer.parseInt(res[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            siltcs.sendLogRunning = -1;
            siltcs.sendLogInf     = "getSendInstallLogToComStatusSocket failed. (reply format error).";
            Slog.e(TAG, "getSendInstallLogToComStatusSocket failed. (reply format error).");
            return -1;
        }
        return 0;
    }
    
    private int sendInstallLogToComCancelSocket() {
        return execute("send_install_log_cancel");
    }
    
    /**
     * A reply of 0 counts as a successful ping; anything else, including -1 after a timeout,
     * counts as a failed attempt.
     */
    private int pingSocket() {
        return execute("ping");
    }

    private int setPppEnablePropSocket(String isEnable) {
        StringBuilder sb = new StringBuilder("prop_ppp_enable_handle");
        sb.append(' ');
        sb.append(isEnable);
        return execute(sb.toString());
    }
    
    /**
     * Every failure comes back as the string "-1", so execute yields -1, and the status parsers,
     * short of tokens, set -1 as the running flag.
     */
    private synchronized String transact(String cmd) {
        // Connects lazily; if no socket can be opened, the command is not written.
        if (!connect()) {
            Slog.e(TAG, "connection failed");
            return "-1";
        }
        // A failed write has already disconnected, so one reconnect and resend is attempted before
        // giving up.
        if (!writeCommand(cmd)) {
            Slog.e(TAG, "write command failed? reconnect!");
            if (!connect() || !writeCommand(cmd)) {
                return "-1";
            }
        }
        // readReply returns -1 when the read failed or the length was out of range, and in both
        // cases it has already dropped the connection.
        int replyLength = readReply();
        if (replyLength > 0) {
            // Decodes with the platform default charset, the same one writeCommand uses through
            // getBytes.
            return new String(buf, 0, replyLength);
        }
        return "-1";
    }

    /**
     * Only replies that are a single integer parse; text status lines and the "-1" failure string
     * both come out as -1.
     */
    private int execute(String cmd) {
        String res = transact(cmd);
        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Reuses an open socket; otherwise connects to the reserved-namespace address and caches both
     * streams. On failure it clears any partial state, so the next call starts over.
     */
    private boolean connect() {
        if (mSocket != null) {
            return true;
        }
        Slog.i(TAG, "connecting...");
        try {
            mSocket = new LocalSocket();

            LocalSocketAddress address = new LocalSocketAddress("uldd", LocalSocketAddress.Namespace.RESERVED);

            mSocket.connect(address);

            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
        } catch (IOException ex) {
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Closes whatever is open, ignoring close errors, and nulls all three fields so the next
     * connect opens a new socket; every job ends by calling it.
     */
    private void disconnect() {
        Slog.i(TAG, "disconnecting...");
        if (mSocket != null) {
            IoUtils.closeQuietly(mSocket);
        }
        if (mIn != null) {
            IoUtils.closeQuietly(mIn);
        }
        if (mOut != null) {
            IoUtils.closeQuietly(mOut);
        }
        mSocket = null;
        mIn = null;
        mOut = null;
    }

    /**
     * Blocks until exactly len bytes arrive. End of stream, an I/O error, or the 200 ms timeout
     * set while pinging all drop the connection and return false.
     */
    private boolean readFully(byte[] buffer, int len) {
        try {
            Streams.readFully(mIn, buffer, 0, len);
        }catch (IOException ioe) {
            Slog.e(TAG, "read exception");
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Reads the two-byte length, then that many bytes into buf from offset 0, overwriting the
     * header. For example, header bytes 0x2C and 0x01 give 44 + 256 = 300. A length outside
     * 1..1024 drops the connection, since the stream can no longer be framed.
     */
    private int readReply() {
        if (!readFully(buf, 2)) {
            return -1;
        }
        // Reply length is a 16-bit little-endian prefix
        int len = (0xff & buf[0]) | ((0xff & buf[1]) << 8);
        if (len < 1 || len > buf.length) {
            Slog.e(TAG, "invalid reply length (" + len + ")");
            disconnect();
            return -1;
        }
        if (!readFully(buf, len)) {
            return -1;
        }
        return len;
    }

    /**
     * Builds the header in the same low-byte-first order readReply expects, so a 300-byte command
     * is preceded by 0x2C then 0x01. Commands that encode to zero or more than 1024 bytes are
     * refused before anything is written.
     */
    private boolean writeCommand(String cmdString) {
        byte[] cmd = cmdString.getBytes();
        int len = cmd.length;
        if (len < 1 || len > buf.length) {
            return false;
        }
        buf[0] = (byte) (len & 0xff);
        buf[1] = (byte) ((len >> 8) & 0xff);
        try {
            mOut.write(buf, 0, 2);
            mOut.write(cmd, 0, len);
        } catch (IOException ex) {
            Slog.e(TAG, "write error");
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Pings every 500 ms with no attempt limit, returning only once the daemon answers with a
     * non-negative integer.
     */
    private void waitForConnection() {
        while(execute("ping") < 0) {
            SystemClock.sleep(500);
        }
    }

    /**
     * Each attempt connects if needed and sets a 200 ms read timeout so a silent daemon cannot
     * block the ping. A timed-out ping disconnects, so the next attempt opens a fresh socket. A
     * connect failure ends the wait at once instead of retrying.
     */
    private boolean waitForConnection(int times) {
        boolean isConnection = false;
        int index;

        for(index = 0; index < times; index++) {
            Slog.e(TAG, "ping...");
            try {
                if(!connect()) {
                    Slog.e(TAG, "connect fail.");
                    return false;
                }
                mSocket.setSoTimeout(200);
            } catch (IOException ioe) {
                Slog.e(TAG, "setSoTimeout fail.");
                return false;
            }
                    
            if(pingSocket() == 0) {
                isConnection = true;
                break;
            }
        }
        // Restores blocking reads for the job's later exchanges; when the last ping failed the
        // socket is already null and this step is skipped.
        try {
            if(mSocket != null) {
                mSocket.setSoTimeout(0);
            }
        } catch (IOException ioe) {
            Slog.e(TAG, "setSoTimeout 0 fail.");
            return false;
        }
        return isConnection;
    }

    /**
     * Does nothing when the binder service cannot be found, and only logs remote failures, so a
     * job proceeds without a wake lock in either case.
     */
    private void pmWakeLock(boolean isLock) {
        if(getCaLoaderRemoteService() == 0) {
            try {
                mICaLoaderRemoteService.pmWakeLock(isLock);
            }catch(RemoteException e) {
                Log.d(TAG,e.toString());
            }
        }
    }

    /**
     * Caches the proxy after the first successful lookup. ServiceManager is reached by reflection,
     * and since getService is static, invoke gets no receiver.
     */
    private int getCaLoaderRemoteService() {
        if(mICaLoaderRemoteService != null) {
            Log.d(TAG,"mICaLoaderRemoteService is exist");
            return 0;
        }

        // A failed lookup leaves the cached field null, so every later pmWakeLock call repeats the
        // reflective lookup.
        IBinder binder = null;
        try {
            Class            serviceManagerClass  = Class.forName("android.os.ServiceManager");
            Method           getService           = serviceManagerClass.getMethod("getService",String.class);
            binder = (IBinder) getService.invoke(null,"android.binder.caloader");
        }catch(Exception e) {
            Log.d(TAG,e.toString());
        }

        if(binder != null) {
            mICaLoaderRemoteService = ICaLoaderRemote.Stub.asInterface(binder);
            Log.d(TAG,"Create mICaLoaderRemoteService successfully");
            return 0;
        }else {
            Log.d(TAG,"Create mICaLoaderRemoteService unsuccessfully");
            return -1;
        }
    }
}
