/*
 * Encodes the extension data as a one-byte fwdId, an eight-byte version timestamp, an accept-id
 * count, then the accept id's eight-byte timestamp, two-byte URL length and UTF-8 URL.
 * SLPMessage.addExtension then writes the id and the next-extension offset in front of it. For the
 * URL "a" the data is 1+8+1+8+2+1 = 21 bytes.
 */
package us.quadenia.slp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The mesh-forwarding extension of RFC 3528.
 */
public class MeshFwdExtension extends SLPExtension {
    public static final int ID = 0x0006;

    /**
     * @param fwdId     1 for RqstFwd.
     * @param timestamp the version timestamp.
     */
    public MeshFwdExtension(byte fwdId, long timestamp, AcceptID acceptID) {
        super(ID, encode(fwdId, timestamp, acceptID));
    }

    private static byte[] encode(byte fwdId, long timestamp, AcceptID acceptID) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] url = acceptID.getDAURL().getBytes(StandardCharsets.UTF_8);
            out.writeByte(fwdId);
            out.writeLong(timestamp);
            // The count is always one: only the accept id that was given is written.
            out.writeByte(1);
            out.writeLong(acceptID.getTimestamp());
            out.writeShort(url.length);
            out.write(url);
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so the checked exception is only
            // rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
