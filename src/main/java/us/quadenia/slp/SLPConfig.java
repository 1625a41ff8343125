/*
 * Reads every setting from net.slp.* system properties on each call, so a changed property takes
 * effect on the next read; getSLPConfig hands out the one shared instance. Numbers are parsed with
 * Integer.parseInt, so a malformed value throws NumberFormatException to the caller. The multicast
 * and broadcast addresses are fixed and are not read from properties.
 */
package us.quadenia.slp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import us.quadenia.slp.misc.StringVector;

/**
 * The SLP settings, read from Java system properties (named as in RFC 2614 where it names them).
 */
public class SLPConfig {
    private static SLPConfig _slpConfig = new SLPConfig();

    public static SLPConfig getSLPConfig() {
        return _slpConfig;
    }

    private static String get(String name, String def) {
        return System.getProperty("net.slp." + name, def);
    }

    private static int getInt(String name, int def) {
        // Whitespace around the number is ignored, so net.slp.MTU=" 1500 " gives 1500.
        return Integer.parseInt(get(name, String.valueOf(def)).trim());
    }

    private static InetAddress getAddress(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // Both addresses passed in are numeric literals, which InetAddress resolves without a
            // name lookup.
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return getInt("port", 427);
    }

    public boolean isBroadcastOnly() {
        // Boolean.parseBoolean gives true only for "true" in any case; any other value, such as
        // "yes", is false, even where the default is true.
        return Boolean.parseBoolean(get("isBroadcastOnly", "false"));
    }

    public InetAddress getMulticastAddress() {
        return getAddress("239.255.255.253");
    }

    public InetAddress getBroadcastAddress() {
        return getAddress("255.255.255.255");
    }

    /**
     * @return a new vector of the interfaces in <code>net.slp.interfaces</code>.
     */
    public StringVector getInterfaces() {
        StringVector interfaces = new StringVector();
        // An empty property gives an empty vector, and blank items between commas are skipped.
        for (String s : get("interfaces", "").split(",")) {
            if (s.trim().length() > 0) {
                interfaces.addElement(s.trim());
            }
        }
        return interfaces;
    }

    public int getMulticastTTL() {
        return getInt("multicastTTL", 255);
    }

    public int getMTU() {
        return getInt("MTU", 1400);
    }

    public Locale getLocale() {
        // Only the language is taken from net.slp.locale; the result is a Locale with no country.
        return new Locale(get("locale", "en"));
    }

    public ScopeList getScopes() throws ServiceLocationException {
        return new ScopeList(getScopeString());
    }

    public String getScopeString() {
        return get("useScopes", "DEFAULT");
    }

    public boolean getAnswerBroadcast() {
        return Boolean.parseBoolean(get("answerBroadcast", "true"));
    }

    public boolean getRegisterWhithDA() {
        return Boolean.parseBoolean(get("registerWithDA", "true"));
    }

    /**
     * @return the bound, in ms, of the random wait before registering with a rebooted DA.
     */
    public int getRandomWaitBound() {
        return getInt("randomWaitBound", 1000);
    }

    public String getAgentInfo() {
        return get("agentInfo", "");
    }

    public int getUnicastRequestTimeout() {
        return getInt("unicastRequestTimeout", 5000);
    }

    public String getSAAttributes() {
        return get("SAAttributes", "");
    }

    /**
     * @return the wait of each multicast round, in ms.
     */
    public int[] getMulticastTimeouts() {
        // The default is three rounds of 1, 2 and 3 s, which DAFinder sums to 6000 ms. A blank
        // item throws NumberFormatException.
        String[] items = get("multicastTimeouts", "1000,2000,3000").split(",");
        int[] timeouts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            timeouts[i] = Integer.parseInt(items[i].trim());
        }
        return timeouts;
    }
}
