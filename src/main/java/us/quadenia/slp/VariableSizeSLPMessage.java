/*
 * Builds outgoing SrvReg and SrvDeReg messages in a buffer that grows as fields are written. The
 * two factories are the only way to get one; each writes the header, then its fields in the order
 * its message type needs, and then calls finish.
 */
package us.quadenia.slp;

import java.util.Arrays;
import java.util.Vector;

/**
 * A TCP message, whose buffer grows as it is written.
 */
public class VariableSizeSLPMessage extends SLPMessage {
    private VariableSizeSLPMessage() {
        _buf = new byte[256];
    }

    protected void ensureCapacity(int size) {
        if (size > _buf.length) {
            // Growth at least doubles the buffer: with 256 bytes, a need for 300 gives 512, and a
            // need for 1200 gives 1200.
            _buf = Arrays.copyOf(_buf, Math.max(size, _buf.length * 2));
        }
    }

    /**
     * A SrvReg.
     *
     * @param fresh      <code>true</code> for a new registration.
     * @param authBlocks the attribute authentication blocks; none are sent.
     */
    public static VariableSizeSLPMessage SrvReg(int xid, String lang, boolean fresh, URLEntry urlEntry, String type,
                                                String scopes, String attrs, Vector authBlocks) throws ServiceLocationException {
        VariableSizeSLPMessage msg = new VariableSizeSLPMessage();
        // The header value 0x4000 is set only for a fresh registration.
        msg.putHeader(3, xid, lang, fresh ? 0x4000 : 0);
        msg.putURLEntry(urlEntry);
        msg.putString(type);
        msg.putString(scopes);
        msg.putString(attrs);
        msg.put(0, 1);
        msg.finish();
        return msg;
    }

    /**
     * A SrvDeReg.
     */
    public static VariableSizeSLPMessage SrvDeReg(int xid, String lang, String scopes, URLEntry urlEntry, String tags)
        throws ServiceLocationException {
        VariableSizeSLPMessage msg = new VariableSizeSLPMessage();
        msg.putHeader(4, xid, lang, 0);
        // Unlike SrvReg, the scopes come before the URL entry here, because the message format
        // fixes the field order.
        msg.putString(scopes);
        msg.putURLEntry(urlEntry);
        msg.putString(tags);
        msg.finish();
        return msg;
    }
}
