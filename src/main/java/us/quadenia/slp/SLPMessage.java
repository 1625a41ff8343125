/*
 * Writes and reads SLPv2 messages in _buf, with every integer big-endian. To build one, call
 * putHeader, then the put methods for the body, then finish, which stores _len in the header's
 * three-byte length field; addExtension appends after that. Receiving fills _buf and _len from a
 * datagram or a TCP stream. parseSLPHeader has to run before parseSLPMessageBody, since it sets
 * _functionId and the read position and limit that the body parse continues from.
 */
package us.quadenia.slp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * An SLP v2 message (RFC 2608) in a byte buffer: the builders write one, the parse methods read
 * one. Subclasses decide whether the buffer may grow.
 */
public abstract class SLPMessage {
    protected byte[] _buf;
    protected int _len;
    /**
     * The read position while parsing.
     */
    private int _pos;
    /**
     * The end of parsing: the header parse sets it to the message's declared length, so trailing
     * bytes are never read.
     */
    private int _limit;
    /**
     * Offset of the three-byte next-extension field that the next addExtension fills in; 7 is the
     * header's own field, after the version, function id, length and flags.
     */
    private int _extPtr;
    private InetAddress _address;
    private int _port;

    private int _functionId;
    private int _flags;
    private int _xid;
    private int _errorCode;
    private long _bootTimestamp;
    private String _prList = "";
    private String _serviceType = "";
    private String _scopeList = "";
    private String _namingAuthority = "";
    private String _url = "";
    private String _attrList = "";
    private String _typeList = "";
    private Vector _urlEntries = new Vector();

    /**
     * Makes room for <code>size</code> bytes in the buffer.
     *
     * @throws ServiceLocationException BUFFER_OVERFLOW if the buffer can't hold them.
     */
    protected abstract void ensureCapacity(int size) throws ServiceLocationException;

    // --------------------------------------------------------------------------
    // Writing
    // --------------------------------------------------------------------------
    private void set(int at, long value, int bytes) {
        // Big-endian, lowest byte last: 0x1234 in 3 bytes gives 00 12 34, and bits above the width
        // are dropped.
        for (int i = bytes - 1; i >= 0; i--, value >>= 8) {
            _buf[at + i] = (byte) value;
        }
    }

    protected void put(long value, int bytes) throws ServiceLocationException {
        // ensureCapacity runs first, so a write that fails leaves _len and the buffer unchanged.
        ensureCapacity(_len + bytes);
        set(_len, value, bytes);
        _len += bytes;
    }

    protected void putBytes(byte[] bytes) throws ServiceLocationException {
        ensureCapacity(_len + bytes.length);
        System.arraycopy(bytes, 0, _buf, _len, bytes.length);
        _len += bytes.length;
    }

    protected void putString(String s) throws ServiceLocationException {
        // null is written as an empty string: a zero length and no bytes.
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        put(bytes.length, 2);
        putBytes(bytes);
    }

    /**
     * A URL entry: a reserved byte, a two-byte lifetime, the URL string, and an auth block count
     * of zero.
     */
    protected void putURLEntry(URLEntry entry) throws ServiceLocationException {
        put(0, 1);
        put(entry.getLifetime(), 2);
        putString(entry.getURL());
        put(0, 1);
    }

    /**
     * Starts a message: writes the header with a length of zero.
     */
    protected void putHeader(int functionId, int xid, String lang, int flags) throws ServiceLocationException {
        // Resetting _len lets a pooled message be rebuilt from scratch; the extension pointer
        // starts at the header's own next-extension field.
        _len = 0;
        _extPtr = 7;
        put(2, 1);
        put(functionId, 1);
        // Three zero bytes hold the length until finish writes it.
        put(0, 3);
        put(flags, 2);
        // The next-extension offset stays zero until addExtension links an extension.
        put(0, 3);
        put(xid, 2);
        // The language tag ends the header, so the header is 14 bytes plus the tag's UTF-8 length:
        // 16 for "en".
        putString(lang);
    }

    /**
     * Writes the message's length into its header.
     */
    protected void finish() {
        set(2, _len, 3);
    }

    /**
     * Appends an extension and links it from the header or the previous extension.
     */
    public void addExtension(SLPExtension extension) throws ServiceLocationException {
        set(_extPtr, _len, 3);
        // The new extension's own next-offset field sits two bytes in, after its id. An extension
        // added at _len 40 writes 40 into the previous pointer and sets _extPtr to 42.
        _extPtr = _len + 2;
        put(extension.getId(), 2);
        put(0, 3);
        putBytes(extension.getData());
        // Each extension starts at the current end, so extensions have to be added after the whole
        // body; this finish puts them into the header length.
        finish();
    }

    // --------------------------------------------------------------------------
    // Reading
    // --------------------------------------------------------------------------
    private int get(int bytes) throws ServiceLocationException {
        // Reads never pass _limit, so a truncated field gives PARSE_ERROR instead of reading stale
        // bytes left in the buffer.
        if (_pos + bytes > _limit) {
            throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR, null);
        }
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            // Bytes are assembled big-endian into an int. With 4 bytes the sign bit can be set,
            // which is why the boot timestamp is masked with 0xffffffffL.
            value = (value << 8) | (_buf[_pos++] & 0xff);
        }
        return value;
    }

    private String getString(int length) throws ServiceLocationException {
        if (_pos + length > _limit) {
            throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR, null);
        }
        _pos += length;
        return new String(_buf, _pos - length, length, StandardCharsets.UTF_8);
    }

    private String getString() throws ServiceLocationException {
        return getString(get(2));
    }

    private URLEntry getURLEntry() throws ServiceLocationException {
        get(1);
        int lifetime = get(2);
        URLEntry entry = new URLEntry(lifetime, getString(), null);
        // Auth blocks are skipped: after the two-byte block type, the two-byte length counts the
        // whole block including those four bytes, so four are subtracted before the rest is
        // skipped.
        for (int n = get(1); n > 0; n--) {
            get(2);
            getString(get(2) - 4);
        }
        return entry;
    }

    /**
     * Reads the header.
     *
     * @throws ServiceLocationException PARSE_ERROR on a bad header, BUFFER_OVERFLOW when the
     *         length says more than was received.
     */
    public void parseSLPHeader() throws ServiceLocationException {
        _pos = 0;
        _limit = _len;
        // _limit is _len at first so the header can be read. 14 is the header size with an empty
        // language tag, and the version byte has to be 2.
        if (_len < 14 || get(1) != 2) {
            throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR, null);
        }
        _functionId = get(1);
        int length = get(3);
        _flags = get(2);
        get(3);
        // The three bytes before the XID, the next-extension offset, are read and ignored, so
        // extensions in received messages are never parsed.
        _xid = get(2);
        // The language tag is read but not kept.
        getString();
        // A declared length larger than what arrived means a truncated message and is reported as
        // BUFFER_OVERFLOW, not PARSE_ERROR. A smaller one cuts off any trailing bytes.
        if (length > _len) {
            throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW, null);
        }
        _limit = length;
    }

    /**
     * Reads the body of a SrvRqst, SrvRply, SrvAck, AttrRply, DAAdvert, SrvTypeRqst, SrvTypeRply
     * or SAAdvert.
     *
     * @throws ServiceLocationException PARSE_ERROR on a truncated body.
     */
    public void parseSLPMessageBody() throws ServiceLocationException {
        // Only the URL entries are reset. The other fields keep whatever an earlier parse of this
        // message object set, so read only the getters that match the function id.
        _urlEntries = new Vector();
        switch (_functionId) {
            case 1: // SrvRqst
                _prList = getString();
                _serviceType = getString();
                _scopeList = getString();
                // The predicate and SPI strings of a SrvRqst are read past and not kept.
                getString();
                getString();
                break;
            case 2: // SrvRply
                _errorCode = get(2);
                // The entry count is read only when the error code is zero; an error reply ends
                // after the code.
                for (int n = _errorCode == 0 ? get(2) : 0; n > 0; n--) {
                    _urlEntries.addElement(getURLEntry());
                }
                break;
            case 8: // DAAdvert
                _errorCode = get(2);
                // Masked so the four-byte seconds value stays unsigned, since get returns a signed
                // int.
                _bootTimestamp = get(4) & 0xffffffffL;
                _url = getString();
                _scopeList = getString();
                _attrList = getString();
                // The SPI list is read past, and the auth blocks after it are not read.
                getString();
                break;
            case 9: // SrvTypeRqst
                _prList = getString();
                int length = get(2);
                // A length of 0xffff stands for all naming authorities, which is what Rqst writes
                // for "*".
                _namingAuthority = length == 0xffff ? "*" : getString(length);
                _scopeList = getString();
                break;
            case 11: // SAAdvert
                _url = getString();
                _scopeList = getString();
                _attrList = getString();
                break;
            default: // SrvAck, AttrRply and SrvTypeRply start with the error code
                // Only functions 7 and 10 keep a string after the code; any other id reads just
                // the code.
                _errorCode = get(2);
                if (_functionId == 7) {
                    _attrList = getString();
                } else if (_functionId == 10) {
                    _typeList = getString();
                }
        }
    }

    public int getFunctionId() {
        return _functionId;
    }

    public int getXID() {
        return _xid;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public boolean isRequestMulticast() {
        // 0x2000 is the request-multicast bit that Rqst sets in the flags.
        return (_flags & 0x2000) != 0;
    }

    public String getPRList() {
        return _prList;
    }

    public String getServiceType() {
        return _serviceType;
    }

    public String getScopeList() {
        return _scopeList;
    }

    /**
     * @return the naming authority of a SrvTypeRqst, "*" for all.
     */
    public String getNamingAuthority() {
        return _namingAuthority;
    }

    /**
     * @return the URL of a DAAdvert or SAAdvert.
     */
    public String getURL() {
        return _url;
    }

    /**
     * @return the attribute list of an AttrRply, DAAdvert or SAAdvert.
     */
    public String getAttributeList() {
        return _attrList;
    }

    /**
     * @return the service type list of a SrvTypeRply.
     */
    public String getTypeList() {
        return _typeList;
    }

    /**
     * @return the <code>URLEntry</code>s of a SrvRply.
     */
    public Vector getURLEntries() {
        return _urlEntries;
    }

    /**
     * @return the stateless boot timestamp of a DAAdvert, in seconds.
     */
    public long getBootTimestamp() {
        return _bootTimestamp;
    }

    /**
     * @return the sender's address.
     */
    public InetAddress getInetAddress() {
        return _address;
    }

    /**
     * @return the sender's port.
     */
    public int getPortNumber() {
        return _port;
    }

    // --------------------------------------------------------------------------
    // Sending and receiving
    // --------------------------------------------------------------------------
    public void sendSLPMessage(DatagramSocket socket, InetAddress address, int port) throws ServiceLocationException {
        try {
            // Only the first _len bytes are sent, so the written or received message goes out and
            // not the whole buffer.
            socket.send(new DatagramPacket(_buf, _len, address, port));
        } catch (IOException e) {
            throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR, e);
        }
    }

    public void sendSLPMessage(Socket socket) throws IOException {
        // No framing is added: the length field in the header tells the reader where the message
        // ends.
        socket.getOutputStream().write(_buf, 0, _len);
        socket.getOutputStream().flush();
    }

    /**
     * Receives one datagram and keeps its sender.
     */
    public void receiveSLPMessage(DatagramSocket socket) throws IOException {
        // The packet can fill the whole buffer. A longer datagram is cut at the buffer size, and
        // parseSLPHeader then sees its declared length exceed _len.
        DatagramPacket packet = new DatagramPacket(_buf, _buf.length);
        socket.receive(packet);
        _len = packet.getLength();
        _address = packet.getAddress();
        _port = packet.getPort();
    }

    /**
     * Reads one message from a TCP connection.
     */
    public void receiveSLPMessage(Socket socket) throws IOException, ServiceLocationException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        _len = 0;
        // The first five bytes hold the version, the function id and the three-byte length.
        ensureCapacity(5);
        in.readFully(_buf, 0, 5);
        // A declared length below 5 is raised to 5 so the second read never asks for a negative
        // count. Bytes 00 00 40 give 64, so 59 more bytes are read.
        int length = Math.max(((_buf[2] & 0xff) << 16) | ((_buf[3] & 0xff) << 8) | (_buf[4] & 0xff), 5);
        // For a FixedSLPMessage, a length past the MTU throws BUFFER_OVERFLOW before anything more
        // is read.
        ensureCapacity(length);
        in.readFully(_buf, 5, length - 5);
        // _len is set only once the whole message has arrived; readFully throws EOFException if
        // the stream ends early.
        _len = length;
        _address = socket.getInetAddress();
        _port = socket.getPort();
    }
}
