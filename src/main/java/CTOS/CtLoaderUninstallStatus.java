package CTOS;

class CtLoaderUninstallStatus {
    // Written by the socket thread while the reporting thread loops on it.
    volatile int uninstallIsRunning = 0;
    String       uninstallInf       = "";
    int          uninstallRet       = 0;
}
