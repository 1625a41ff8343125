/*
 * Keeps a shared pool of fixed-size messages whose buffer is net.slp.MTU bytes (1400 by default),
 * a size read when the message is created. The builders take a message from the pool, write the
 * header and body through SLPMessage's put methods, and finish by storing the length. A write past
 * the buffer end throws BUFFER_OVERFLOW instead of growing the buffer, so a message never exceeds
 * the MTU. Callers recycle each message when done with it, and the pool is guarded by its own lock
 * so several threads can share it.
 */
package us.quadenia.slp;

import java.util.Vector;

import us.quadenia.slp.misc.SLPLogger;

/**
 * A UDP message: a buffer of MTU bytes, taken from a pool with <code>getEmptyMessage</code> and
 * given back with <code>recicleMsg</code>.
 */
public class FixedSLPMessage extends SLPMessage {
    private static final Vector _pool = new Vector();

    private FixedSLPMessage() {
        _buf = new byte[SLPConfig.getSLPConfig().getMTU()];
    }

    protected void ensureCapacity(int size) throws ServiceLocationException {
        // It only checks, the buffer never grows. size is the total length needed: _len 1398 plus
        // a two-byte field is 1400, which still fits the default MTU.
        if (size > _buf.length) {
            throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW, null);
        }
    }

    /**
     * @return a message from the pool, or a new one.
     */
    public static FixedSLPMessage getEmptyMessage() {
        synchronized (_pool) {
            // Takes the most recently recycled message, so pooled messages are reused last in,
            // first out.
            return _pool.isEmpty() ? new FixedSLPMessage() : (FixedSLPMessage) _pool.remove(_pool.size() - 1);
        }
    }

    /**
     * Gives the message back to the pool.
     */
    public void recicleMsg() {
        synchronized (_pool) {
            // The contains check turns a second recycle of the same message into a no-op, so one
            // message is never handed out twice; it costs a linear scan of the pool. Only _len is
            // reset, and parsed fields stay.
            if (!_pool.contains(this)) {
                _len = 0;
                _pool.addElement(this);
            }
        }
    }

    /**
     * A SrvRply with the given <code>URLEntry</code>s (or none).
     *
     * @return the reply, or <code>null</code> if it does not fit the MTU.
     */
    public static FixedSLPMessage SrvRply(int xid, String lang, int error, Vector urlEntries) {
        FixedSLPMessage msg = getEmptyMessage();
        try {
            // Function 2 is SrvRply, with no flags.
            msg.putHeader(2, xid, lang, 0);
            msg.put(error, 2);
            // A null list is written as a count of zero, the same as an empty one.
            msg.put(urlEntries == null ? 0 : urlEntries.size(), 2);
            for (int i = 0; urlEntries != null && i < urlEntries.size(); i++) {
                msg.putURLEntry((URLEntry) urlEntries.elementAt(i));
            }
            msg.finish();
            return msg;
        } catch (ServiceLocationException e) {
            SLPLogger.severe("SrvRply does not fit the MTU", e);
            msg.recicleMsg();
            return null;
        }
    }

    /**
     * A SrvTypeRply with a comma-separated list of service types.
     */
    public static FixedSLPMessage SrvTypeRply(int xid, String lang, int error, String types) throws ServiceLocationException {
        FixedSLPMessage msg = getEmptyMessage();
        // Function 10 is SrvTypeRply; the types go out as one length-prefixed string.
        msg.putHeader(10, xid, lang, 0);
        msg.put(error, 2);
        msg.putString(types);
        msg.finish();
        return msg;
    }

    /**
     * An SAAdvert.
     *
     * @param authBlocks the authentication blocks; none are sent.
     */
    public static FixedSLPMessage SAAdvert(int xid, String lang, String url, String scopes, String attrs, Vector authBlocks) throws ServiceLocationException {
        FixedSLPMessage msg = getEmptyMessage();
        // Function 11 is SAAdvert: URL, scopes and attributes as length-prefixed strings.
        msg.putHeader(11, xid, lang, 0);
        msg.putString(url);
        msg.putString(scopes);
        msg.putString(attrs);
        // The auth block count is written as zero whatever authBlocks holds.
        msg.put(0, 1);
        msg.finish();
        return msg;
    }

    /**
     * A request: SrvRqst (1) or AttrRqst (6), whose <code>what</code> is the service type or URL
     * and <code>extra</code> the predicate or tag list, or SrvTypeRqst (9), whose
     * <code>what</code> is the naming authority ("*" for all).
     */
    public static FixedSLPMessage Rqst(int functionId, int xid, String lang, boolean multicast, String prList,
                                       String what, String scopes, String extra) throws ServiceLocationException {
        FixedSLPMessage msg = getEmptyMessage();
        // 0x2000 is the request-multicast flag that isRequestMulticast reads back.
        msg.putHeader(functionId, xid, lang, multicast ? 0x2000 : 0);
        msg.putString(prList);
        // For SrvTypeRqst, "*" is sent as the length 0xffff with no string after it, and
        // parseSLPMessageBody turns that back into "*".
        if (functionId == 9 && what.equals("*")) {
            msg.put(0xffff, 2);
        } else {
            msg.putString(what);
        }
        msg.putString(scopes);
        // SrvRqst and AttrRqst go on with the predicate or tag list and an empty SPI string;
        // SrvTypeRqst ends after the scopes.
        if (functionId != 9) {
            msg.putString(extra);
            msg.putString("");
        }
        msg.finish();
        return msg;
    }
}
