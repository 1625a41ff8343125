package us.quadenia.slp.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import us.quadenia.slp.FixedSLPMessage;
import us.quadenia.slp.SLPMessage;
import us.quadenia.slp.ScopeList;
import us.quadenia.slp.ServiceLocationAttribute;
import us.quadenia.slp.ServiceType;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.UDPListener;
import us.quadenia.slp.URLEntry;
import us.quadenia.slp.sa.ServiceAgent;

/**
 * The user agent's jobs, answered by a service agent in the same JVM, and the requester's rules.
 */
public class UserAgentTest {
    /**
     * A and B use the default naming authority, C the acme one.
     */
    private static final String LPR = "service:printer:lpr", ACME = "service:printer.acme:lpr";
    private static final String A = LPR + "://a:515", B = LPR + "://b:515", C = ACME + "://c:515";
    private static UserAgent _ua;
    // A second member of the SLP group on port 427 (MulticastSocket shares the port): it sees the
    // requests the user agent multicasts.
    private static MulticastSocket _group;

    @BeforeClass
    public static void start() throws Exception {
        // An extra loopback-range address, so the user agent opens a listener for it.
        assertEquals(0, new ProcessBuilder("ip", "addr", "add", "127.1.0.1/32", "dev", "lo").start().waitFor());
        // The service agent is obtained and filled before the user agent is made, so the URLs are
        // already there for the first query.
        ServiceAgent sa = ServiceAgent.getServiceAgent();
        for (String url : new String[] {A, B, C}) {
            Vector attributes = new Vector();
            attributes.add(new ServiceLocationAttribute("color", new Vector(Arrays.asList("red"))));
            sa.register(new ServiceURL(url, 300), attributes, false);
        }
        _group = new MulticastSocket(427);
        _group.joinGroup(InetAddress.getByName("239.255.255.253"));
        _ua = UserAgent.getUserAgent();
    }

    /** Reads an enumeration to its end: the texts sorted, with each URL's lifetime checked. */
    private static List<String> list(Enumeration e) {
        List<String> texts = new ArrayList<>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            // The URLs were registered for 300 seconds, so the time left must be at most 300 and,
            // allowing 30 seconds for the run so far, above 270; type strings are not checked.
            assertTrue(o + " lifetime", !(o instanceof ServiceURL) || ((ServiceURL) o).getLifetime() > 270
                       && ((ServiceURL) o).getLifetime() <= 300);
            texts.add(o.toString());
        }
        Collections.sort(texts);
        return texts;
    }

    private static UDPListener listener() {
        // listeners() must hold exactly one listener, which the first test shows is bound to
        // 127.1.0.1.
        Enumeration e = _ua.listeners();
        UDPListener listener = (UDPListener) e.nextElement();
        assertFalse(e.hasMoreElements());
        return listener;
    }

    /** The next SrvRqst for the type that reaches the group, or null when none comes in 200 ms. */
    private static SLPMessage request(String type) throws Exception {
        // The 200 ms timeout applies to each receive, so null means 200 ms of silence rather than
        // 200 ms in all; messages of other functions or types are skipped.
        _group.setSoTimeout(200);
        while (true) {
            FixedSLPMessage msg = FixedSLPMessage.getEmptyMessage();
            try {
                msg.receiveSLPMessage(_group);
            } catch (SocketTimeoutException e) {
                return null;
            }
            msg.parseSLPHeader();
            if (msg.getFunctionId() == 1) {
                msg.parseSLPMessageBody();
                if (msg.getServiceType().equals(type)) {
                    return msg;
                }
            }
        }
    }

    /** Answers the request with one SrvRply that holds the URL twice. */
    private static void reply(SLPMessage rqst, String url) throws Exception {
        // The reply goes from the group socket (port 427) back to the address and port the request
        // came from, with the request's XID.
        URLEntry entry = new URLEntry(300, url, null);
        FixedSLPMessage.SrvRply(rqst.getXID(), "en", 0, new Vector(Arrays.asList(entry, entry)))
            .sendSLPMessage(_group, rqst.getInetAddress(), rqst.getPortNumber());
    }

    @Test
    public void startOpensAListenerPerAddressAndTheLocalOne() throws Exception {
        assertNotNull(_ua.getLocalUDPListener());
        // The listener from listeners() is bound to the added address, apart from the local
        // listener.
        assertEquals(InetAddress.getByName("127.1.0.1"), listener().getSocket().getLocalAddress());
    }

    @Test(timeout = 5000)
    public void findServicesGivesEachURLOfTheType() throws Exception {
        // With the last two arguments null, both default-authority printer URLs are found; the
        // String form with the scope "default" finds C.
        assertEquals(Arrays.asList(A, B), list(_ua.findServices(new ServiceType(LPR), null, null)));
        assertEquals(Arrays.asList(C), list(_ua.findServices(ACME, new ScopeList("default"), "")));
        // Service agents do not answer AttrRqst.
        assertFalse(_ua.findAttributes(new ServiceURL(A, 300), null, null).hasMoreElements());
        // A null type is refused with IllegalArgumentException.
        try {
            _ua.findServices((ServiceType) null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test(timeout = 5000)
    public void findServiceTypesByNamingAuthority() throws Exception {
        // "*" gives both types and "" only the default authority's; sorted, the acme type comes
        // first because "." sorts before ":".
        assertEquals(Arrays.asList(ACME, LPR), list(_ua.findServiceTypes("*", null)));
        assertEquals(Arrays.asList(LPR), list(_ua.findServiceTypes("", null)));
        // Scopes may also be given as a Vector of strings.
        assertEquals(Arrays.asList(ACME), list(_ua.findServiceTypes("acme", new Vector(Arrays.asList("DEFAULT")))));
    }

    @Test(timeout = 5000)
    public void findWorksAfterResetLocatorAndStartSocket() throws Exception {
        _ua.resetLocator();
        // A DAAdvert that comes while the agent has no DAFinder is dropped, and nothing fails.
        final Vector uncaught = new Vector();
        // The handler catches a failure in the listener thread, which the test could not see
        // otherwise; it stays installed for the rest of the run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    uncaught.add(e);
                }
            });
        byte[] daAdvert = {2, 8, 0, 0, 16, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'e', 'n'};
        _group.send(new DatagramPacket(daAdvert, daAdvert.length, InetAddress.getByName("127.1.0.1"),
                                       listener().getSocket().getLocalPort()));
        // Gives the listener thread time to take the packet.
        Thread.sleep(200);
        assertEquals("[]", uncaught.toString());
        assertEquals(Arrays.asList(C), list(_ua.findServices(new ServiceType(ACME), null, null)));
        UDPListener old = listener();
        // startSocket closes the old listener's socket and replaces the listener, and finding
        // still works through the new one.
        _ua.startSocket();
        assertTrue(old.getSocket().isClosed());
        assertNotSame(old, listener());
        assertEquals(Arrays.asList(C), list(_ua.findServices(new ServiceType(ACME), null, null)));
    }

    @Test(timeout = 5000)
    public void convergenceResendsWithThePRListUntilARoundBringsNothingNew() throws Exception {
        // No answer: one round, a request from each of the two sockets.
        list(_ua.findServices(new ServiceType("service:none"), null, null));
        // Nothing registers service:none, so there is one request from each of the two sockets
        // with an empty PR list and then silence: a round that brings nothing starts no second
        // round.
        assertEquals("", request("service:none").getPRList());
        assertEquals("", request("service:none").getPRList());
        assertEquals(null, request("service:none"));
        // The service agent answers each socket, from the address it was sent to, in the first
        // round only: a second round names both, then the request ends.
        list(_ua.findServices(new ServiceType(LPR), null, null));
        // list has already drained the search, so all its requests wait in the group socket's
        // buffer; they are read here until 200 ms pass with none.
        List<String> prLists = new ArrayList<>();
        for (SLPMessage msg; (msg = request(LPR)) != null;) {
            assertTrue(msg.isRequestMulticast());
            // Sorting the PR items makes the order in which responders arrived irrelevant.
            String[] pr = msg.getPRList().split(",");
            Arrays.sort(pr);
            prLists.add(String.join(",", pr));
        }
        String both = "127.0.0.1,127.1.0.1";
        // Two rounds of two requests each. The second round names both responders, the service
        // agent stays silent for it, and with nothing new the search ends.
        assertEquals(4, prLists.size());
        // The second request of the first round may already name the first responder.
        assertEquals("", prLists.get(0));
        assertEquals(Arrays.asList(both, both), prLists.subList(2, 4));
    }

    @Test(timeout = 5000)
    public void repeatedRepliesGiveOneResultAndLateOnesNone() throws Exception {
        // findServices returns before its replies are in, so the test can read the request and
        // answer it while the enumeration is still open.
        Enumeration found = _ua.findServices(new ServiceType("service:fake"), null, null);
        SLPMessage rqst = request("service:fake");
        reply(rqst, "service:fake://x");
        reply(rqst, "service:fake://x");
        assertEquals(Arrays.asList("service:fake://x"), list(found));
        // A reply that comes after the enumeration has ended adds nothing to it.
        reply(rqst, "service:fake://y");
        Thread.sleep(200);
        assertFalse(found.hasMoreElements());
    }
}
