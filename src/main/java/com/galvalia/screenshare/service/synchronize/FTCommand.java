/*
 * Frames commands for a byte stream. The header is a 4-byte big-endian command ID, then a 4-byte
 * big-endian body length, then the body bytes. decode reads only that 8-byte header; the caller
 * must read bodySize more bytes on its own. The constants are the command IDs used in the header.
 */
package com.galvalia.screenshare.service.synchronize;

public class FTCommand {
    /**
     * ping, to test if the socket connected
     */
    public static final int COMMAND_PING = 0x98765555;  // send  "0x98 76 55 55"
    public static final int COMMAND_PING_RES = 0x98765666;  // response "0x98 76 56 66"
    
    public static final int COMMAND_SEND_FILE_REQ = 0x98765431;  // "0x98 76 54 31"
    public static final int COMMAND_SEND_FILE_RES = 0x98765432;  // "0x98 76 54 32"
    public static final int COMMAND_SEND_FILE_ALLOW = 0x98765438;  // "0x98 76 54 38"
    
    public int commandID = 0x0;
    public int bodySize = 0;
    
    /**
     * For example, encode(COMMAND_PING, null) returns 8 bytes: 98 76 55 55 00 00 00 00.
     */
    public static byte[] encode(int command, String body) throws ArraySizeTooLargeException {
        if (body == null) {
            body = "";
        }
        // Uses the platform default charset, so bodySize counts bytes rather than characters, and
        // non-ASCII text takes more than one byte per character.
        byte[] bodyBytes = body.getBytes();
        int bodySize = bodyBytes.length;
        // Bodies up to exactly 1048576 bytes are allowed; one byte more throws.
        if (bodySize > 1024*1024) {
            String err = "ArraySizeTooLargeException: want " + bodySize;
            throw new ArraySizeTooLargeException(err);
        }
        byte[] cmd = new byte[8 + bodySize];
        byte[] commandBytes = intToBytes(command);
        
        System.arraycopy(commandBytes, 0, cmd, 0, 4);
        byte[] bodySizeBytes = intToBytes(bodySize);
        System.arraycopy(bodySizeBytes, 0, cmd, 4, 4);
        if (bodySize > 0) {
            System.arraycopy(bodyBytes, 0, cmd, 8, bodySize);
        }
        
        return cmd;
    }

    /**
     * Returns null when fewer than 8 bytes are given. The decoded bodySize is passed through
     * without any check against the limit.
     */
    public static FTCommand decode(byte[] command) {
        FTCommand cmd = null;
        if (command.length >= 8) {
            cmd = new FTCommand();
            cmd.commandID = bytesToInt(command, 0);
            cmd.bodySize = bytesToInt(command, 4);
        }
        return cmd;
    }
    
    /**
     * @param num
     * @return bytes
     */
    private static byte[] intToBytes(int num) {
        // Most significant byte first; 0x98765431 becomes 98 76 54 31.
        byte[] bytesRet = new byte[4];
        bytesRet[0] = (byte)((num >> 24) & ((0xff)));
        bytesRet[1] = (byte)((num >> 16) & ((0xff)));
        bytesRet[2] = (byte)((num >> 8) & ((0xff)));
        bytesRet[3] = (byte)((num) & ((0xff)));
        return bytesRet;
    }

    /**
     * @param bytes
     * @param startPos
     * @return int
     */
    private static int bytesToInt(byte[] bytes, int startPos) {
        // The & 0xff stops sign extension of negative bytes. The parts never overlap, so += acts
        // like bitwise OR, and 98 76 55 55 comes back as 0x98765555, a negative int.
        int retInt = (bytes[startPos] & 0xff ) << 24;
        retInt += (bytes[startPos + 1] & 0xff ) << 16;
        retInt += (bytes[startPos + 2] & 0xff ) << 8;
        retInt += (bytes[startPos + 3] & 0xff );
        
        return retInt;
    }
}
