/*
 * Checks the SLP building blocks directly, with no agent running: scope list parsing and
 * comparison, service type naming authorities, attribute list writing and reading, the message
 * codec with its extension chain and its refusal of bad input, DA selection by uncovered scopes,
 * and how DAFinder reacts to DAAdverts. The helpers code and parse turn a thrown
 * ServiceLocationException into its error code, with 0 for success, so each assertion can name the
 * error a given input must produce. daAdvert builds a DAAdvert and parses its header, so DAFinder
 * is handed a message with its header already parsed.
 */
package us.quadenia.slp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

import us.quadenia.slp.misc.DAAddress;

/**
 * The rules the agents rest on: scope lists, service types, attributes, the message codec, DA
 * selection and DA discovery.
 */
public class SLPRulesTest {
    /**
     * Gives 0 when the text parses as a scope list, and the exception's error code when it does
     * not.
     */
    private static int code(String scopes) {
        try {
            new ScopeList(scopes);
            return 0;
        } catch (ServiceLocationException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void scopeListsIgnoreCaseAndRejectReservedCharacters() throws Exception {
        // Spaces around items are dropped but case is kept: " Sales, DEFAULT " prints as
        // "Sales,DEFAULT".
        ScopeList scopes = new ScopeList(" Sales, DEFAULT ");
        assertEquals("Sales,DEFAULT", scopes.toString());
        // Scope matching ignores case, so "default" is shared with "DEFAULT"; an empty list, on
        // the next line, shares nothing.
        assertTrue(scopes.shareScopes(new ScopeList("default")));
        assertFalse(scopes.shareScopes(new ScopeList("")));
        // The intersection of {Sales, DEFAULT} with {SALES, x} holds only the sales scope,
        // compared without case.
        assertEquals(new ScopeList("sales"), scopes.intersect(new ScopeList("SALES,x")));
        // Equality ignores order and case but needs the same members, so a one-item subset is not
        // equal.
        assertEquals(new ScopeList("default,sales"), scopes);
        assertNotEquals(new ScopeList("sales"), scopes);
        // "(" and "*" are reserved in scopes and make the constructor fail with PARSE_ERROR.
        assertEquals(ServiceLocationException.PARSE_ERROR, code("a(b"));
        assertEquals(ServiceLocationException.PARSE_ERROR, code("a*"));
    }

    @Test
    public void serviceTypesKnowTheirNamingAuthorityAndIgnoreCase() {
        // The type is the URL up to "://", and the naming authority is what follows the dot in
        // "printer.acme"; with no dot the type has the default authority.
        ServiceType acme = new ServiceURL("service:printer.acme:lpr://host:515", 60).getServiceType();
        assertEquals("service:printer.acme:lpr", acme.toString());
        assertEquals("acme", acme.getNamingAuthority());
        assertFalse(acme.isNADefault());
        assertTrue(new ServiceType("service:printer:lpr").isNADefault());
        // Types that differ only in case are equal and hash alike, which hash-based collections of
        // types need.
        assertEquals(new ServiceType("SERVICE:Printer.ACME:lpr"), acme);
        assertEquals(new ServiceType("SERVICE:Printer.ACME:lpr").hashCode(), acme.hashCode());
    }

    @Test
    public void attributeListsAreWrittenAndReadBack() {
        Vector attributes = new Vector();
        attributes.add(new ServiceLocationAttribute("color", new Vector(Arrays.asList("red", "blue"))));
        // null values make duplex a keyword attribute, written with no "=" and no parentheses.
        attributes.add(new ServiceLocationAttribute("duplex", null));
        String list = new Service(new ServiceURL("service:x://h", 1), attributes, false).getAttributeList();
        assertEquals("(color=red,blue),duplex", list);
        // Reading back splits only on commas outside parentheses, so "(color=red,blue),duplex"
        // gives two attributes, the first with two values.
        Vector read = ServiceLocationAttribute.readAttributeList(list);
        assertEquals(2, read.size());
        assertEquals("color", ((ServiceLocationAttribute) read.get(0)).getId());
        assertEquals(Arrays.asList("red", "blue"), ((ServiceLocationAttribute) read.get(0)).getValues());
        assertEquals("duplex", read.get(1).toString());
    }

    @Test
    public void messagesRoundTripWithTheirExtensions() throws Exception {
        Vector entries = new Vector();
        entries.add(new URLEntry(300, "service:printer:lpr://h:515", null));
        // The reply is written into the buffer and then its header and body are parsed from those
        // bytes, so the checks cover writing and reading; function 2 is SrvRply.
        FixedSLPMessage reply = FixedSLPMessage.SrvRply(0x1234, "en", 0, entries);
        reply.parseSLPHeader();
        reply.parseSLPMessageBody();
        assertEquals(2, reply.getFunctionId());
        assertEquals(0x1234, reply.getXID());
        URLEntry entry = (URLEntry) reply.getURLEntries().get(0);
        assertEquals("service:printer:lpr://h:515 300", entry.getURL() + " " + entry.getLifetime());

        VariableSizeSLPMessage reg = VariableSizeSLPMessage.SrvReg(1, "en", true, entry, "service:printer:lpr",
                                                                   "DEFAULT", "", null);
        // Each extension is appended at the end, so the length before an addExtension call is the
        // offset at which the new extension starts.
        int first = reg._len;
        reg.addExtension(AgentInfoExtension.createExtension("info"));
        int second = reg._len;
        reg.addExtension(new MeshFwdExtension((byte) 1, 5L, new AcceptID(0L, "service:directory-agent://h")));
        // Header bytes 2 to 4 hold the whole length and bytes 7 to 9 the offset of the first
        // extension; each extension holds the offset of the next in its own bytes 2 to 4, so here
        // the chain runs first, then second, then 0, which ends it.
        assertEquals(reg._len, int3(reg._buf, 2));
        assertEquals(first, int3(reg._buf, 7));
        assertEquals(second, int3(reg._buf, first + 2));
        assertEquals(0, int3(reg._buf, second + 2));
        // The only flag set in the header's flags word is 0x4000, the fresh bit of an SLPv2
        // header, after SrvReg was called with true.
        assertEquals(0x4000, ((reg._buf[5] & 0xff) << 8) | (reg._buf[6] & 0xff));
    }

    /**
     * Reads a 24-bit big-endian number, the width of the header's length and of extension offsets.
     */
    private static int int3(byte[] b, int at) {
        return ((b[at] & 0xff) << 16) | ((b[at + 1] & 0xff) << 8) | (b[at + 2] & 0xff);
    }

    /**
     * Copies the raw bytes into an empty message and sets _len to their count, so the parser sees
     * exactly these bytes; body decides whether the body is parsed after the header.
     */
    private static int parse(byte[] bytes, boolean body) {
        FixedSLPMessage msg = FixedSLPMessage.getEmptyMessage();
        System.arraycopy(bytes, 0, msg._buf, 0, bytes.length);
        msg._len = bytes.length;
        try {
            msg.parseSLPHeader();
            if (body) {
                msg.parseSLPMessageBody();
            }
            return 0;
        } catch (ServiceLocationException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void badMessagesAreRefused() throws Exception {
        // A well-formed 16-byte SrvRqst header except for version 1, so the version alone gives
        // PARSE_ERROR. The next header claims 99 bytes but has 16, which gives BUFFER_OVERFLOW.
        // The third is a 17-byte SrvRply whose body is one byte, too short even for its 2-byte
        // error code.
        assertEquals(ServiceLocationException.PARSE_ERROR, parse(new byte[] {1, 1, 0, 0, 16, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'e', 'n'}, false));
        assertEquals(ServiceLocationException.BUFFER_OVERFLOW, parse(new byte[] {2, 1, 0, 0, 99, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'e', 'n'}, false));
        assertEquals(ServiceLocationException.PARSE_ERROR, parse(new byte[] {2, 2, 0, 0, 17, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'e', 'n', 0}, true));

        Vector entries = new Vector();
        // Both builders refuse a 1500-character URL: SrvRply does it by returning null, while
        // SrvTypeRply throws BUFFER_OVERFLOW.
        char[] url = new char[1500];
        Arrays.fill(url, 'x');
        entries.add(new URLEntry(1, new String(url), null));
        assertNull(FixedSLPMessage.SrvRply(1, "en", 0, entries));
        try {
            FixedSLPMessage.SrvTypeRply(1, "en", 0, new String(url));
            fail();
        } catch (ServiceLocationException e) {
            assertEquals(ServiceLocationException.BUFFER_OVERFLOW, e.getErrorCode());
        }
    }

    /**
     * Only the address and the scopes matter to the selector test; the other DAInfo arguments are
     * fixed.
     */
    private static DAInfo da(String address, String scopes) throws Exception {
        return new DAInfo(new DAAddress(InetAddress.getByName(address)), new ScopeList(scopes), "", 1);
    }

    @Test
    public void selectorSkipsDAsWhoseScopesAreCovered() throws Exception {
        Vector das = new Vector(Arrays.asList(da("127.0.0.2", "a"), da("127.0.0.3", "a"), da("127.0.0.4", "a,b"),
                                              da("127.0.0.5", "c")));
        // The selector must cover a and b, and it returns the first DA, in list order, that serves
        // a scope not yet covered.
        DASelector selector = new DASelector(das.elements(), new ScopeList("a,b"));
        assertEquals("127.0.0.2", selector.getNextDA().getDAAddress().getAddress().getHostAddress());
        selector.updateUncoveredScopes(new ScopeList("A"));
        assertEquals("127.0.0.4", selector.getNextDA().getDAAddress().getAddress().getHostAddress());
        selector.updateUncoveredScopes(new ScopeList("b"));
        assertNull(selector.getNextDA());
    }

    /**
     * Writes a DAAdvert body in SLPv2 order: error code (2 bytes), boot timestamp (4 bytes), URL,
     * scope list, attribute list, SPI list and a zero auth-block count. It then calls finish and
     * parses the header, so the finder gets a message with its header already read.
     */
    private static FixedSLPMessage daAdvert(int error, long boot, String scopes) throws Exception {
        FixedSLPMessage msg = FixedSLPMessage.getEmptyMessage();
        msg.putHeader(8, 0, "en", 0);
        msg.put(error, 2);
        msg.put(boot, 4);
        msg.putString("service:directory-agent://127.0.0.2");
        msg.putString(scopes);
        msg.putString("mesh-enhanced");
        msg.putString("");
        msg.put(0, 1);
        msg.finish();
        msg.parseSLPHeader();
        return msg;
    }

    @Test
    public void finderKeepsDAsOfSharedScopesAndSeesReboots() throws Exception {
        final Vector calls = new Vector();
        // Records only daFound and daReboot calls; daFound returns true because Vector.add does.
        SLPAgent agent = new SLPAgent() {
                public Runnable getSLPMessageHandler(SLPMessage msg) {
                    return null;
                }

                public java.net.DatagramSocket createSocket() {
                    return null;
                }

                public boolean daFound(DAAddress da) {
                    return calls.add("found " + da);
                }

                public void daDown(DAAddress da) {
                }

                public void daReboot(DAAddress da) {
                    calls.add("reboot " + da);
                }

                public Locale getLocale() {
                    return Locale.ENGLISH;
                }
            };
        // A finder for the DEFAULT scope; every advert below comes from the same DA URL.
        DAFinder finder = new DAFinder(agent, new ScopeList("DEFAULT"), InetAddress.getByName("127.0.0.1"), 9);
        // Two adverts are ignored: one whose scope is not shared with DEFAULT, and one with a
        // non-zero error code (4). The first good advert gives "found", the repeat with the same
        // boot time gives nothing, and a larger boot time (10 to 20) gives a reboot.
        finder.DAAdvertReceived(daAdvert(0, 10, "other"));
        finder.DAAdvertReceived(daAdvert(4, 10, "default"));
        finder.DAAdvertReceived(daAdvert(0, 10, "default"));
        finder.DAAdvertReceived(daAdvert(0, 10, "default"));
        finder.DAAdvertReceived(daAdvert(0, 20, "default"));
        assertEquals(Arrays.asList("found service:directory-agent://127.0.0.2", "reboot service:directory-agent://127.0.0.2"), calls);
        DAInfo info = (DAInfo) finder.getDAInfoList().nextElement();
        // The attribute list "mesh-enhanced" sets the mesh flag, and the reboot stored the new
        // timestamp.
        assertTrue(info.isMeshEnhanced());
        assertEquals(20, info.getBootTimestamp());
        // A DA reported as not responding is dropped from the finder's list.
        finder.DADoNotRespond(info);
        assertNull(finder.getDAInfo(info.getDAAddress()));
    }
}
