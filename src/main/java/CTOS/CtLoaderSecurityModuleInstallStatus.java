/*
 * Public field holder handed to install callbacks; the example prints transferredSize and
 * transferTotalSize from it as byte counts.
 */
package CTOS;

public class CtLoaderSecurityModuleInstallStatus {
    public int    transferTotalSize = 0;
    public int    transferredSize   = 0;
    public int    totalProgress     = 0;
    public int    CAPProgress       = 0;
    public String curMCI            = "";
    public String curCAP            = "";
}
