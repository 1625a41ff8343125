/*
 * Shares one XID counter per agent and declares the callbacks the agents answer: DAFinder calls
 * daFound and daReboot from its advert handling, and a UDP listener uses createSocket and
 * getSLPMessageHandler.
 */
package us.quadenia.slp;

import java.net.DatagramSocket;
import java.util.Locale;
import java.util.Random;

import us.quadenia.slp.misc.DAAddress;

/**
 * What the service and user agents share: the settings, the XIDs, and the calls that the UDP
 * listener and the DA finder make on an agent.
 */
public abstract class SLPAgent {
    protected SLPConfig _slpConfig;

    /**
     * Starts at a random value from 0 to 65534, so separate agents are unlikely to begin with the
     * same XID.
     */
    private int _lastXID = new Random().nextInt(65535);

    /**
     * @return the next XID, from 1 to 65535.
     */
    public synchronized int getNextXID() {
        // The modulo wraps after 65535, so XIDs run from 1 to 65535 and are never 0: 65534 gives
        // 65535, and the next call gives 1. Being synchronized, concurrent callers each get a
        // different value.
        _lastXID = _lastXID % 65535 + 1;
        return _lastXID;
    }

    /**
     * @return the task that handles a message received by a UDP listener.
     */
    public abstract Runnable getSLPMessageHandler(SLPMessage slpMsg);

    /**
     * @return the socket for the agent's own UDP listener.
     */
    public abstract DatagramSocket createSocket() throws ServiceLocationException;

    /**
     * Called when a new DA is found.
     */
    public abstract boolean daFound(DAAddress da);

    /**
     * Called when a DA no longer answers.
     */
    public abstract void daDown(DAAddress da);

    /**
     * Called when a DA advertises another boot timestamp.
     */
    public abstract void daReboot(DAAddress da);

    public abstract Locale getLocale();
}
