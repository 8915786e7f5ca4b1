package app.ghs.control;

/**
 * Two-byte commands: the first byte is the code, the second is always zero. The arrays are public
 * and mutable, so writing into one changes it for every user.
 */
public class CommandCodes {

    public static final byte[] commandCode9 = {9, 0};
    public static final byte[] commandCode10 = {10, 0};
    public static final byte[] commandCode11 = {11, 0};
    public static final byte[] commandCode12 = {12, 0};
    public static final byte[] commandCode13 = {13, 0};
    public static final byte[] commandCode14 = {14, 0};
    public static final byte[] commandCode15 = {15, 0};
    public static final byte[] commandCode16 = {16, 0};
    public static final byte[] commandCode17 = {17, 0};

}
