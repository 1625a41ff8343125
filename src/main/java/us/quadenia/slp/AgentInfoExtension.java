/*
 * Builds the agent-info extension's data as a two-byte big-endian length followed by the UTF-8
 * bytes of the info string. The constructor is private, so createExtension is the only way to get
 * one, and it checks the length first.
 */
package us.quadenia.slp;

import java.nio.charset.StandardCharsets;

/**
 * The agent-info extension: the agent's <code>net.slp.agentInfo</code> as one string, with an id
 * from the private range.
 */
public class AgentInfoExtension extends SLPExtension {
    public static final int ID = 0x8000;

    private AgentInfoExtension(byte[] data) {
        super(ID, data);
    }

    /**
     * @throws ServiceLocationException PARSE_ERROR if the info is longer than a string can be.
     */
    public static AgentInfoExtension createExtension(String info) throws ServiceLocationException {
        byte[] bytes = info.getBytes(StandardCharsets.UTF_8);
        // The length has to fit the two-byte prefix, so 65535 bytes is the most; the limit counts
        // UTF-8 bytes, not characters.
        if (bytes.length > 0xffff) {
            throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR, null);
        }
        byte[] data = new byte[bytes.length + 2];
        // High byte first: for a 300-byte info the prefix is 0x01, 0x2C.
        data[0] = (byte) (bytes.length >> 8);
        data[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        return new AgentInfoExtension(data);
    }
}
