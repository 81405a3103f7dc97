/*
 * Pair of strings, both empty by default, with no behaviour of its own.
 */
package CTOS;

class SocketSyncInf {
    String funcName = "";
    String str      = "";
}
