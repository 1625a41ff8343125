/*
 * Exercises the single service agent from getServiceAgent in two ways: through its methods, and as
 * a peer on the network, sending SLP requests from an ordinary UDP socket to port 427 and parsing
 * the replies. start runs once for the class. It hooks a handler onto the "us.quadenia.slp" logger
 * so tests can look for messages in _log, sets the SA attribute property before the agent is
 * obtained, and registers two printer URLs that later tests query. All tests share the agent, its
 * registrations and the socket, so a registration made in one test stays visible to the others.
 */
package us.quadenia.slp.sa;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import us.quadenia.slp.FixedSLPMessage;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.URLEntry;
import us.quadenia.slp.misc.DAAddress;

/**
 * The service agent's jobs, through <code>getServiceAgent()</code> and requests on the wire.
 */
public class ServiceAgentTest {
    /**
     * Gathers every message logged under us.quadenia.slp for the whole run; answersAfterReset
     * clears it to see only what follows daFound.
     */
    private static final Vector _log = new Vector();
    private static ServiceAgent _sa;
    private static DatagramSocket _socket;

    @BeforeClass
    public static void start() throws Exception {
        Logger.getLogger("us.quadenia.slp").addHandler(new Handler() {
                public void publish(LogRecord record) {
                    _log.add(record.getMessage());
                }

                public void flush() {
                }

                public void close() {
                }
            });
        // Set before getServiceAgent so it is in place when the agent is made;
        // answersServiceAgentRequestsWithSAAdvert expects this list back in the SAAdvert.
        System.setProperty("net.slp.SAAttributes", "(owner=test)");
        _sa = ServiceAgent.getServiceAgent();
        _sa.register(new ServiceURL("service:printer:lpr://p1:515", 60), null, false);
        _sa.register(new ServiceURL("service:printer.acme:lpr://p2:515", 60), null, false);
        _socket = new DatagramSocket();
        // A one-second timeout makes receive return null for a missing reply instead of waiting
        // for ever.
        _socket.setSoTimeout(1000);
    }

    /**
     * Sends a request to the agent, by multicast or to 127.0.0.1, and returns the parsed reply
     * or <code>null</code> when none comes.
     */
    private static FixedSLPMessage ask(int functionId, boolean multicast, String prList, String what) throws Exception {
        FixedSLPMessage request = FixedSLPMessage.Rqst(functionId, 7, "en", multicast, prList, what, "DEFAULT", "");
        request.sendSLPMessage(_socket, InetAddress.getByName(multicast ? "239.255.255.253" : "127.0.0.1"), 427);
        return receive();
    }

    /**
     * A timeout means no reply came; otherwise both header and body are parsed before the reply is
     * returned.
     */
    private static FixedSLPMessage receive() throws Exception {
        FixedSLPMessage reply = FixedSLPMessage.getEmptyMessage();
        try {
            reply.receiveSLPMessage(_socket);
        } catch (SocketTimeoutException e) {
            return null;
        }
        reply.parseSLPHeader();
        reply.parseSLPMessageBody();
        return reply;
    }

    /**
     * Each URL becomes "url lifetime" and the list is sorted, so the order of the enumeration does
     * not matter.
     */
    private static Vector urls(Enumeration e) {
        Vector urls = new Vector();
        while (e.hasMoreElements()) {
            ServiceURL url = (ServiceURL) e.nextElement();
            urls.add(url + " " + url.getLifetime());
        }
        Collections.sort(urls);
        return urls;
    }

    @Test
    public void startsOnTheConfiguredInterface() throws Exception {
        // The agent logs its own URL when it is created, here on 127.0.0.1.
        assertTrue(_log.contains("(SA) agent created: service:service-agent://127.0.0.1"));
        // A TTL out of range: no interface opens the socket, so no agent is made.
        System.setProperty("net.slp.multicastTTL", "256");
        // The constructor is called through reflection because getServiceAgent hands back the
        // existing agent; its ServiceLocationException arrives wrapped in
        // InvocationTargetException.
        Constructor<ServiceAgent> constructor = ServiceAgent.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        try {
            constructor.newInstance();
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof ServiceLocationException);
        } finally {
            // Cleared in finally so the out-of-range TTL cannot reach any agent made later.
            System.clearProperty("net.slp.multicastTTL");
        }
    }

    @Test
    public void getServicesGivesRegisteredURLsWithRemainingLifetime() throws Exception {
        _sa.register(new ServiceURL("service:scanner:net://a", 60), null, false);
        _sa.register(new ServiceURL("service:scanner:net://b", 60), null, true);
        // With a lifetime of 1 second, old has expired after the 1.1-second sleep and is not
        // returned.
        _sa.register(new ServiceURL("service:scanner:net://old", 1), null, false);
        Thread.sleep(1100);
        // Scope and type match despite case. a, registered with false, shows its lifetime counting
        // down (50 to 59), while b, registered with true, still shows the full 60.
        Vector urls = urls(_sa.getServices("default", "SERVICE:scanner:net", ""));
        assertEquals(2, urls.size());
        assertTrue(urls.get(0).toString().matches("service:scanner:net://a 5[0-9]"));
        assertEquals("service:scanner:net://b 60", urls.get(1));
        // No registration is in the scope "other".
        assertTrue(urls(_sa.getServices("other", "service:scanner:net", "")).isEmpty());
    }

    @Test
    public void deregisteredServiceIsGone() throws Exception {
        ServiceURL url = new ServiceURL("service:fax:tcp://x", 60);
        _sa.register(url, null, false);
        // Deregistration is checked three ways: locally, by a unicast SrvRqst (answered with an
        // empty URL list, not with silence), and by a SrvTypeRqst for all types.
        _sa.deregister(url);
        assertTrue(urls(_sa.getServices("DEFAULT", "service:fax:tcp", "")).isEmpty());
        assertEquals(0, ask(1, false, "", "service:fax:tcp").getURLEntries().size());
        assertFalse(ask(9, false, "", "*").getTypeList().contains("fax"));
    }

    @Test
    public void answersServiceRequests() throws Exception {
        FixedSLPMessage reply = ask(1, true, "", "service:printer:lpr");
        assertEquals(2, reply.getFunctionId());
        assertEquals(7, reply.getXID());
        assertEquals("service:printer:lpr://p1:515", ((URLEntry) reply.getURLEntries().get(0)).getURL());
        assertNull(ask(1, true, "10.9.9.9,127.0.0.1", "service:printer:lpr"));

        // A SrvRqst header that claims 17 bytes, has one body byte and carries XID 9. The agent
        // still answers, with error code 2 (PARSE_ERROR in SLPv2) and the same XID, so the
        // requester can match the reply.
        byte[] truncated = {2, 1, 0, 0, 17, 0, 0, 0, 0, 0, 0, 9, 0, 2, 'e', 'n', 0};
        _socket.send(new DatagramPacket(truncated, truncated.length, InetAddress.getByName("127.0.0.1"), 427));
        reply = receive();
        assertEquals(9, reply.getXID());
        assertEquals(2, reply.getErrorCode());
    }

    @Test
    public void answersServiceTypeRequestsWithoutEmptyItems() throws Exception {
        // Commas around the list let contains(",x,") match whole items, first and last included,
        // and ",," would show an empty item.
        String all = "," + ask(9, false, "", "*").getTypeList() + ",";
        // An empty naming authority asks only for types of the default authority, so the acme type
        // is left out.
        String iana = "," + ask(9, false, "", "").getTypeList() + ",";
        assertTrue(all.contains(",service:printer:lpr,") && all.contains(",service:printer.acme:lpr,"));
        assertTrue(iana.contains(",service:printer:lpr,") && !iana.contains("acme"));
        assertFalse(all.contains(",,") || iana.contains(",,"));
        // The authority is matched ignoring case, and the reply holds just the one acme type.
        assertEquals("service:printer.acme:lpr", ask(9, false, "", "ACME").getTypeList());
    }

    @Test
    public void answersServiceAgentRequestsWithSAAdvert() throws Exception {
        // A SrvRqst for service:service-agent gets a SAAdvert (function 11) with the agent's URL,
        // its scopes and the attributes set in start.
        FixedSLPMessage reply = ask(1, false, "", "service:service-agent");
        assertEquals(11, reply.getFunctionId());
        assertEquals("service:service-agent://127.0.0.1", reply.getURL());
        assertEquals("DEFAULT", reply.getScopeList());
        assertEquals("(owner=test)", reply.getAttributeList());
    }

    @Test
    public void answersAfterReset() throws Exception {
        // Two resets in a row; the thread count at the end shows that the first registerer's
        // thread did not survive the second reset.
        _sa.resetAdvertiser();
        _sa.resetAdvertiser();
        // One entry, because p1 is the only service:printer:lpr URL that start registers.
        assertEquals(1, ask(1, true, "", "service:printer:lpr").getURLEntries().size());
        // Only the last DARegisterer's thread goes on registering, and a DA found wakes it.
        Thread.sleep(100);
        _log.clear();
        _sa.daFound(new DAAddress(InetAddress.getByName("127.0.0.9")));
        Thread.sleep(100);
        assertTrue(_log.contains("(SA) list of DAs:"));
        int registrationThreads = 0;
        // Counts registerServices frames across every live thread's stack; a count of two would
        // mean an earlier registerer is still running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                registrationThreads += frame.getMethodName().equals("registerServices") ? 1 : 0;
            }
        }
        assertEquals(1, registrationThreads);
    }
}
