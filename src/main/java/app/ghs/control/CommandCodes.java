/*
 * Holds the two-byte command codes as shared static arrays; the second byte of every code is zero.
 */
package app.ghs.control;

public class CommandCodes {

    /**
     * Arrays are mutable, so writing an element changes the code for every user of the constant.
     */
    public static final byte[] pairableQuery = {9, 0};
    public static final byte[] getSystemInfo = {10, 0};
    public static final byte[] getConfigInfo = {11, 0};
    public static final byte[] getCurrentTime = {12, 0};
    public static final byte[] setCurrentTime = {13, 0};
    public static final byte[] getRecordCount = {14, 0};
    public static final byte[] getStoredRecords = {15, 0};
    public static final byte[] deleteStoredRecords = {16, 0};
    public static final byte[] startUnsolicited = {17, 0};

}
