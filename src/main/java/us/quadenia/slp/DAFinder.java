/*
 * Sends one multicast SrvRqst for directory agents, then collects the replies on a daemon thread
 * for the sum of the multicast timeouts; agents can also pass DAAdverts in through
 * DAAdvertReceived. Each accepted advert is stored in _daInfos, keyed by DA address, and the agent
 * hears of it through daFound for a new DA or daReboot when a known DA's boot timestamp changes.
 * getDAInfo, getDAInfoList and DADoNotRespond read and prune that table, which is a Hashtable and
 * so synchronized, since the listening thread and outside callers share it. The no-argument
 * constructor leaves _agent null, so such a finder stores nothing.
 */
package us.quadenia.slp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.Hashtable;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;

/**
 * Finds directory agents and keeps what their DAAdverts tell: it asks for them once when it is
 * created and takes the DAAdverts that agents hand to it later.
 */
public class DAFinder implements Runnable {
    private SLPAgent _agent;
    private ScopeList _scopes;
    private DatagramSocket _socket;
    /**
     * Key: DAAddress. Value: DAInfo.
     */
    private Hashtable _daInfos = new Hashtable();

    /**
     * A finder that finds nothing: the DAAdverts handed to it are only recycled.
     */
    public DAFinder() {
    }

    /**
     * Sends a SrvRqst for <code>service:directory-agent</code> to the address and reads the
     * DAAdverts that come back for the multicast timeouts, on a thread of its own.
     *
     * @throws ServiceLocationException NETWORK_INIT_FAILED if it has no socket.
     */
    public DAFinder(SLPAgent agent, ScopeList scopes, InetAddress address, int port) throws ServiceLocationException {
        _agent = agent;
        _scopes = scopes;
        SLPConfig config = SLPConfig.getSLPConfig();
        FixedSLPMessage msg = null;
        try {
            // A MulticastSocket is used so the TTL can be set from net.slp.multicastTTL; run later
            // reads the replies on this same socket.
            MulticastSocket socket = new MulticastSocket();
            socket.setTimeToLive(config.getMulticastTTL());
            _socket = socket;
            // Function 1 is SrvRqst, with the multicast flag set, an empty previous-responder list
            // and predicate, and the finder's own scopes.
            msg = FixedSLPMessage.Rqst(1, agent.getNextXID(), config.getLocale().getLanguage(), true, "",
                                       "service:directory-agent", scopes.toString(), "");
            msg.sendSLPMessage(_socket, address, port);
        } catch (IOException e) {
            throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED, e);
        } finally {
            // The request is recycled whether sending worked or threw, since its bytes are not
            // needed once it has been sent.
            if (msg != null) {
                msg.recicleMsg();
            }
        }
        Thread thread = new Thread(this, "DAFinder");
        // A daemon thread, so listening for replies never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        int wait = 0;
        // With the default timeouts 1000,2000,3000 the finder listens for 6000 ms in all, counted
        // from this point; if every timeout is zero it closes the socket at once.
        for (int timeout : SLPConfig.getSLPConfig().getMulticastTimeouts()) {
            wait += timeout;
        }
        long end = System.currentTimeMillis() + wait;
        // A receive that outlasts the remaining time throws SocketTimeoutException, which is an
        // IOException, and that leaves the loop; any other socket error ends it the same way.
        try {
            // left is recomputed after each message, so the socket timeout shrinks: after 2500 ms
            // of replies only 3500 ms remain. The loop stops before left can reach zero, which as
            // a socket timeout would mean wait forever.
            for (long left = wait; left > 0; left = end - System.currentTimeMillis()) {
                FixedSLPMessage msg = FixedSLPMessage.getEmptyMessage();
                try {
                    _socket.setSoTimeout((int) left);
                    msg.receiveSLPMessage(_socket);
                    msg.parseSLPHeader();
                    // Function 8 is DAAdvert. DAAdvertReceived recycles that message itself, so
                    // continue skips the recycle below.
                    if (msg.getFunctionId() == 8) {
                        DAAdvertReceived(msg);
                        continue;
                    }
                } catch (ServiceLocationException e) {
                    SLPLogger.severe("could not parse DAAdvert", e);
                }
                msg.recicleMsg();
            }
        } catch (IOException e) {
            // the timeouts have passed
        }
        _socket.close();
    }

    /**
     * Takes a DAAdvert whose header is parsed: a new DA sharing a scope is kept and reported to
     * the agent with <code>daFound</code>, a known one with another boot timestamp with
     * <code>daReboot</code>. The message is recycled.
     */
    public void DAAdvertReceived(SLPMessage msg) {
        try {
            // With no agent (the no-argument constructor) the advert is only recycled.
            if (_agent != null) {
                msg.parseSLPMessageBody();
                ScopeList scopes = new ScopeList(msg.getScopeList());
                // Adverts that carry an error code, or that share no scope with the finder's
                // scopes, are dropped.
                if (msg.getErrorCode() == 0 && _scopes.shareScopes(scopes)) {
                    String host = msg.getURL().substring(msg.getURL().indexOf("://") + 3).split("[:/]")[0];
                    // The name is resolved here, so an unknown host throws, and the catch below
                    // logs the advert and skips it.
                    DAAddress da = new DAAddress(InetAddress.getByName(host));
                    DAInfo info = new DAInfo(da, scopes, msg.getAttributeList(), msg.getBootTimestamp());
                    // put returns the previous entry, so one step both stores the newest advert
                    // and chooses between daFound, daReboot, and no call at all when the timestamp
                    // is unchanged.
                    DAInfo old = (DAInfo) _daInfos.put(da, info);
                    if (old == null) {
                        _agent.daFound(da);
                    } else if (old.getBootTimestamp() != info.getBootTimestamp()) {
                        _agent.daReboot(da);
                    }
                }
            }
        } catch (Exception e) {
            SLPLogger.severe("could not read DAAdvert", e);
        }
        // Only pooled messages go back to the pool. This also runs after a failure, since the
        // catch above takes every Exception.
        if (msg instanceof FixedSLPMessage) {
            ((FixedSLPMessage) msg).recicleMsg();
        }
    }

    /**
     * @return what is known of the DA, or <code>null</code>.
     */
    public DAInfo getDAInfo(DAAddress da) {
        return (DAInfo) _daInfos.get(da);
    }

    /**
     * @return the known DAs, as <code>DAInfo</code>s.
     */
    public Enumeration getDAInfoList() {
        // The order is the Hashtable's, not the order in which the DAs were found; DASelector
        // walks them in this order.
        return _daInfos.elements();
    }

    /**
     * Drops a DA that no longer answers.
     */
    public void DADoNotRespond(DAInfo da) {
        // The entry is removed by address, so a later DAAdvert from the same DA counts as new and
        // calls daFound again.
        _daInfos.remove(da.getDAAddress());
    }
}
