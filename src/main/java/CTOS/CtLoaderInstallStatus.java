/*
 * Package-private field holder for install state; every field starts at zero or an empty string.
 */
package CTOS;

class CtLoaderInstallStatus {
    int    installIsRunning = 0;
    String installStage     = "";
    String installCAPType   = "";
    String installInf       = "";
    int    installRet       = 0;
}
