/*
 * Package-private field holder whose fields start at zero or empty, except downloadFilePath, which
 * starts null.
 */
package CTOS;

class CtLoaderDownloadStatus {
    int      downloadIsRunning = 0;
    String   downloadSpeed     = "";
    String   downloadProgress  = "";
    String   downloadTime      = "";
    String   downloadInf       = "";
    int      downloadFileNum   = 0;
    String[] downloadFilePath;
}
