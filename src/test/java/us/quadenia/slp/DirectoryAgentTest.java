package us.quadenia.slp;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.sa.ServiceAgent;
import us.quadenia.slp.ua.UserAgent;

/**
 * Both agents with the directory agent stand-in (stubs/DirectoryAgent.java) at 127.0.0.2, in the
 * order a DA's life takes: found, used, restarted, gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectoryAgentTest {
    /**
     * A 3 s lifetime keeps refreshes frequent enough for test a to see one.
     */
    private static final ServiceURL PRINTER = new ServiceURL("service:printer:lpr://p1:515", 3);
    /**
     * A 60 s lifetime, so no refresh falls within test d.
     */
    private static final ServiceURL LONG_LIVED = new ServiceURL("service:printer:lpr://p2:515", 60);
    /**
     * Filled with each log record's message text by the handler added in start; test e searches
     * it.
     */
    private static final Vector _log = new Vector();
    private static Vector _daOutput;
    private static Process _da;
    private static ServiceAgent _sa;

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
        // Set before the service agent is created, and it shows up as the agent-info extension in
        // the DA's lines.
        System.setProperty("net.slp.agentInfo", "test agent");
        _sa = ServiceAgent.getServiceAgent();
        Vector attributes = new Vector();
        attributes.add(new ServiceLocationAttribute("color", new Vector(Arrays.asList("red", "blue"))));
        attributes.add(new ServiceLocationAttribute("duplex", null));
        // Registered before the DA starts, so test a checks that a DA appearing later is found and
        // given this service.
        _sa.register(PRINTER, attributes, true);
        startDA();
    }

    @AfterClass
    public static void stop() {
        // Destroys the DA process started most recently.
        _da.destroy();
    }

    /**
     * Starts the stand-in and waits until it listens.
     */
    private static void startDA() throws Exception {
        // A new list for each start, so lines from an earlier DA process cannot satisfy later
        // waits.
        _daOutput = new Vector();
        // The program gets the address to listen on and a mode argument.
        _da = new ProcessBuilder("java", "stubs/DirectoryAgent.java", "127.0.0.2", "mesh-enhanced").start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(_da.getInputStream()));
        // The reader thread keeps this list even after a restart replaces _daOutput.
        final Vector lines = _daOutput;
        new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        waitFor(_daOutput, "DirectoryAgent listening on 127.0.0.2:427", 30000);
    }

    /**
     * Waits until some line starts with the text, and counts such lines.
     */
    private static int waitFor(Vector lines, String start, long millis) throws InterruptedException {
        // Polls every 50 ms. With a 1 ms limit it amounts to checking that the line is already
        // there, which the tests use as an assertion.
        for (long end = System.currentTimeMillis() + millis; true; Thread.sleep(50)) {
            int n = 0;
            for (Object line : lines.toArray()) {
                n += line.toString().startsWith(start) ? 1 : 0;
            }
            if (n > 0) {
                return n;
            }
            // Fails the test once the deadline passes without a match.
            assertTrue("no line " + start + " in " + lines, System.currentTimeMillis() < end);
        }
    }

    private static Vector list(Enumeration e) {
        Vector items = new Vector();
        while (e.hasMoreElements()) {
            items.add(e.nextElement().toString());
        }
        return items;
    }

    @Test
    public void aServiceAgentFindsALaterDAAndRegistersWithIt() throws Exception {
        waitFor(_daOutput, "SrvReg service:printer:lpr://p1:515 lifetime=3 scopes=DEFAULT extensions=[0x8000 agent-info, 0x0006 mesh-fwd]", 5000);
        // Counts the registrations seen so far, so a refresh shows up as a higher count after one
        // lifetime.
        int registrations = waitFor(_daOutput, "SrvReg service:printer:lpr://p1:515", 1);
        Thread.sleep(3000);
        // After 3 s, one lifetime, the count must have grown, meaning the agent registered again
        // before the entry expired.
        assertTrue("refreshed before the lifetime ends", waitFor(_daOutput, "SrvReg service:printer:lpr://p1:515", 1) > registrations);
    }

    @Test
    public void bUserAgentFindsTheDAAndAsksIt() throws Exception {
        UserAgent ua = UserAgent.getUserAgent();
        // The request goes through the DA the user agent found, whose scopes share DEFAULT.
        assertEquals(Arrays.asList("service:printer:lpr://p1:515"), list(ua.findServices("service:printer:lpr", new ScopeList("DEFAULT"), "")));
        DAInfo da = (DAInfo) ua.getListOfDAs().nextElement();
        assertEquals("service:directory-agent://127.0.0.2 DEFAULT", da.getDAAddress() + " " + da.getScopeList());

        // Null scopes still reach the DA as DEFAULT, as the AttrRqst line checked below shows.
        assertEquals(Arrays.asList("service:printer:lpr"), list(ua.findServiceTypes("*", null)));
        assertEquals(Arrays.asList("(color=red,blue)"), list(ua.findAttributes(PRINTER, null, new Vector(Arrays.asList("color")))));
        waitFor(_daOutput, "SrvTypeRqst authority=*", 1);
        waitFor(_daOutput, "AttrRqst service:printer:lpr://p1:515 scopes=DEFAULT tags=color", 1);

        // The explicit DA address skips the DA search and sends a single unicast request.
        ServiceURL found = (ServiceURL) ua.findServices(PRINTER.getServiceType(), null, null,
                                                        new DAAddress(InetAddress.getByName("127.0.0.2"))).nextElement();
        // The lifetime comes from the reply, and it must be positive and no more than the
        // registered 3.
        assertTrue(found.getLifetime() > 0 && found.getLifetime() <= 3);
        // pr= is empty because the first unicast request has no responders to list.
        waitFor(_daOutput, "SrvRqst service:printer:lpr scopes=DEFAULT pr= extensions", 1);
    }

    @Test
    public void cDeregisterReachesTheDA() throws Exception {
        ServiceURL scanner = new ServiceURL("service:scanner:net://s1", 60);
        // Registered as not permanent and with no attributes.
        _sa.register(scanner, null, false);
        waitFor(_daOutput, "SrvReg service:scanner:net://s1", 5000);
        _sa.deregister(scanner);
        waitFor(_daOutput, "SrvDeReg service:scanner:net://s1 scopes=DEFAULT extensions=[0x8000 agent-info, 0x0006 mesh-fwd]", 1);
        // After the deregistration, the user agent finds no scanner.
        assertTrue(list(UserAgent.getUserAgent().findServices("service:scanner:net", new ScopeList("DEFAULT"), "")).isEmpty());
    }

    @Test
    public void dRestartedDAGetsEveryServiceAgain() throws Exception {
        // A long lifetime: the next refresh is far off, so only daReboot can register it again.
        _sa.deregister(PRINTER);
        _sa.register(LONG_LIVED, null, true);
        waitFor(_daOutput, "SrvReg service:printer:lpr://p2:515 lifetime=60", 5000);
        _da.destroy();
        // Waits for the process to end so the next start can take the same address and port.
        _da.waitFor();
        Thread.sleep(1000);
        startDA();
        // The new process's list starts empty, so this line must come from a new registration.
        waitFor(_daOutput, "SrvReg service:printer:lpr://p2:515 lifetime=60", 2000);
    }

    @Test
    public void eSilentDAIsDropped() throws Exception {
        // The DA is stopped without a restart, and stop later destroys this ended process again.
        _da.destroy();
        _da.waitFor();
        _sa.deregister(LONG_LIVED);
        // The check runs right after deregister returns, so the removal must already be logged by
        // then.
        waitFor(_log, "(SA) removing DA from list of DAs to register: service:directory-agent://127.0.0.2", 1);
    }
}
