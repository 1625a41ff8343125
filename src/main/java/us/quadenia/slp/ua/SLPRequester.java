/*
 * Runs one user-agent request on its own daemon thread and gathers the replies into a
 * ServiceLocationEnumeration, which the caller reads while it fills. run picks a directory agent,
 * either the one given or the first known DA that shares a scope, and sends to it once. Without a
 * DA it repeats a multicast with a growing list of previous responders. Reply handlers call
 * replyReceived from other threads, which adds new results and wakes waitForReplies. The request
 * always ends by telling the user agent and finishing the result, so readers stop blocking.
 */
package us.quadenia.slp.ua;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.quadenia.slp.DAInfo;
import us.quadenia.slp.FixedSLPMessage;
import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.SLPMessage;
import us.quadenia.slp.ScopeList;
import us.quadenia.slp.ServiceLocationAttribute;
import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceType;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.UDPListener;
import us.quadenia.slp.URLEntry;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;

/**
 * One request of the user agent, run on a thread of its own: sent once to a DA, or by multicast
 * convergence, with its replies gathered into the result.
 */
public class SLPRequester implements Runnable {
    private int _xid;
    private String _lang;
    private ScopeList _scopes;
    private UserAgent _userAgent;
    /**
     * 1 for a SrvRqst, 9 for a SrvTypeRqst and 6 for an AttrRqst, as the factories set it; it
     * decides which request the message carries.
     */
    private int _functionId;
    /**
     * The service type, the naming authority, or the URL or type the request is about; _extra is
     * the predicate or tag list, or null.
     */
    private String _what;
    private String _extra;
    private DAAddress _da;
    private ServiceLocationEnumeration _result = new ServiceLocationEnumeration();
    // Key: the result's text. Keeps the result free of repeats.
    private Hashtable _found = new Hashtable();
    // The addresses that answered: the PR list.
    private Vector _responders = new Vector();
    /**
     * Set by replyReceived when an address answers for the first time. It ends a unicast wait and
     * keeps multicast rounds going.
     */
    private boolean _newResponder;

    private SLPRequester(int xid, String lang, ScopeList scopes, UserAgent userAgent, int functionId,
                         String what, String extra, DAAddress da) {
        _xid = xid;
        _lang = lang;
        _scopes = scopes;
        _userAgent = userAgent;
        _functionId = functionId;
        _what = what;
        _extra = extra;
        _da = da;
    }

    public static SLPRequester getSrvRequester(int xid, String lang, ScopeList scopes, UserAgent userAgent,
                                               String type, String predicate) {
        return getSrvRequester(xid, lang, scopes, userAgent, type, predicate, null);
    }

    /**
     * A SrvRqst sent to the given DA.
     */
    public static SLPRequester getSrvRequester(int xid, String lang, ScopeList scopes, UserAgent userAgent,
                                               String type, String predicate, DAAddress da) {
        return new SLPRequester(xid, lang, scopes, userAgent, 1, type, predicate, da);
    }

    public static SLPRequester getSrvTypeRequester(int xid, String lang, ScopeList scopes, UserAgent userAgent,
                                                   String authority) {
        return new SLPRequester(xid, lang, scopes, userAgent, 9, authority, null, null);
    }

    public static SLPRequester getAttrRequester(int xid, String lang, ScopeList scopes, UserAgent userAgent,
                                                String urlOrType, String tags) {
        return new SLPRequester(xid, lang, scopes, userAgent, 6, urlOrType, tags, null);
    }

    /**
     * Runs the request on a thread of its own.
     */
    public void start() {
        Thread thread = new Thread(this, "SLPRequester");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return the results, finished when the request ends.
     */
    public ServiceLocationEnumeration getResult() {
        return _result;
    }

    public void run() {
        SLPConfig config = SLPConfig.getSLPConfig();
        try {
            DAAddress da = _da;
            // Stops at the first DA whose scopes overlap the request's; when a DA was given, the
            // search is skipped.
            for (Enumeration e = _userAgent.getListOfDAs(); da == null && e.hasMoreElements();) {
                DAInfo info = (DAInfo) e.nextElement();
                if (info.getScopeList().shareScopes(_scopes)) {
                    da = info.getDAAddress();
                }
            }
            if (da != null) {
                send(_userAgent.getLocalUDPListener(), da.getAddress(), false);
                // Returns at the first reply or after the unicast timeout.
                waitForReplies(config.getUnicastRequestTimeout(), true);
            } else {
                int[] timeouts = config.getMulticastTimeouts();
                // Example: with timeouts 1000 and 2000, the first round waits a full second. The
                // second round runs only if the first heard a new address, and there is no third.
                for (int i = 0; i < timeouts.length && !UserAgent._stopThreads; i++) {
                    _newResponder = false;
                    for (Enumeration e = _userAgent.listeners(); e.hasMoreElements();) {
                        send((UDPListener) e.nextElement(), _userAgent.getRequestAddress(), true);
                    }
                    send(_userAgent.getLocalUDPListener(), _userAgent.getRequestAddress(), true);
                    waitForReplies(timeouts[i], false);
                    // A round with no new responder ends the loop: every address that answered is
                    // already in the PR list the next round would send.
                    if (!_newResponder) {
                        break;
                    }
                }
            }
        } catch (ServiceLocationException e) {
            SLPLogger.severe("could not send request", e);
        } finally {
            // Runs even after a failed send, so the user agent drops the xid and readers of the
            // result are released.
            _userAgent.requestFinished(_xid);
            _result.finishEnumeration();
        }
    }

    private void send(UDPListener listener, InetAddress address, boolean multicast) throws ServiceLocationException {
        // Without a listener there is no socket to send from, so the send is skipped.
        if (listener == null) {
            return;
        }
        StringBuffer prList = new StringBuffer();
        // The responders are read under the lock because replyReceived appends to the list from
        // other threads.
        synchronized (this) {
            for (int i = 0; i < _responders.size(); i++) {
                prList.append(i > 0 ? "," : "").append(_responders.elementAt(i));
            }
        }
        // The first unicast to a DA carries an empty PR list, since no one has answered yet.
        FixedSLPMessage msg = FixedSLPMessage.Rqst(_functionId, _xid, _lang, multicast, prList.toString(), _what,
                                                   _scopes.toString(), _extra);
        try {
            msg.sendSLPMessage(listener.getSocket(), address, SLPConfig.getSLPConfig().getPort());
        } finally {
            // The message is recycled even when sending throws.
            msg.recicleMsg();
        }
    }

    private synchronized void waitForReplies(long millis, boolean untilFirst) {
        long end = System.currentTimeMillis() + millis;
        // The wait releases the lock so replyReceived can run. The remaining time is recomputed
        // after each wake, so with 2000 ms and a wake at 500 ms it waits 1500 ms more. A limit of
        // 0 or less returns at once.
        for (long left = millis; left > 0 && !(untilFirst && _newResponder); left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without rethrowing.
                return;
            }
        }
    }

    /**
     * Adds what a reply holds to the result, without repeats, and recycles the reply.
     */
    public synchronized void replyReceived(SLPMessage msg) {
        try {
            msg.parseSLPMessageBody();
            Vector results = new Vector();
            // Function 2 replies carry URL entries and function 10 replies carry a type list; any
            // other reply without an error is read as an attribute list. A reply with an error
            // code adds nothing, but its sender still counts as a responder.
            if (msg.getErrorCode() == 0 && msg.getFunctionId() == 2) {
                for (Enumeration e = msg.getURLEntries().elements(); e.hasMoreElements();) {
                    URLEntry entry = (URLEntry) e.nextElement();
                    results.addElement(new ServiceURL(entry.getURL(), entry.getLifetime()));
                }
            } else if (msg.getErrorCode() == 0 && msg.getFunctionId() == 10) {
                // Empty names, from an empty list or stray commas, are skipped.
                for (String type : msg.getTypeList().split(",")) {
                    if (type.length() > 0) {
                        results.addElement(new ServiceType(type));
                    }
                }
            } else if (msg.getErrorCode() == 0) {
                results = ServiceLocationAttribute.readAttributeList(msg.getAttributeList());
            }
            for (int i = 0; i < results.size(); i++) {
                // The key is the lowercased text, so "Service:Printer:LPR" arriving after
                // "service:printer:lpr" is not added again, and the first spelling stays in the
                // result.
                if (_found.put(results.elementAt(i).toString().toLowerCase(), results.elementAt(i)) == null) {
                    _result.addElement(results.elementAt(i));
                }
            }
            // The sender is recorded only after a successful parse, so a failed parse leaves it
            // off the PR list.
            String responder = msg.getInetAddress().getHostAddress();
            if (!_responders.contains(responder)) {
                _responders.addElement(responder);
                _newResponder = true;
                notifyAll();
            }
        } catch (ServiceLocationException e) {
            SLPLogger.severe("could not parse reply", e);
        }
        ((FixedSLPMessage) msg).recicleMsg();
    }
}
