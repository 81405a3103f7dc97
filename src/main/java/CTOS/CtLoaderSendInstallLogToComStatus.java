/*
 * Its seven fields line up, in order, with the seven arguments the ex callback receives; all start
 * at zero or empty.
 */
package CTOS;

class CtLoaderSendInstallLogToComStatus {
    int    sendLogRunning     = 0;
    String sendLogStage       = "";
    String sendLogType        = "";
    int    logTotalSize       = 0;
    int    logTransferredSize = 0;
    String sendLogInf         = "";
    int    sendLogRet         = 0;
}
