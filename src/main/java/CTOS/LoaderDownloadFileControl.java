/*
 * Mutable pair of a counter that starts at zero and an initially empty StringBuilder.
 */
package CTOS;

class LoaderDownloadFileControl {
    int           currentDownloadFileNum  = 0;
    StringBuilder currentDownloadFilePath = new StringBuilder();
}
