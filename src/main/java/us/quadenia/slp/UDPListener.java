/*
 * Turns each datagram on one socket into a handler task. The constructor starts a daemon thread
 * that receives into messages from FixedSLPMessage.getEmptyMessage and hands each message to the
 * agent's handler on the thread pool. Closing the socket through stopUDPListener is the only way
 * the loop ends.
 */
package us.quadenia.slp;

import java.io.IOException;
import java.net.DatagramSocket;

import us.quadenia.slp.misc.SLPLogger;
import us.quadenia.util.ThreadPool;

/**
 * Receives the datagrams of one socket on a daemon thread and runs the agent's handler for each
 * on a thread pool.
 */
public class UDPListener implements Runnable {
    private SLPAgent _agent;
    private DatagramSocket _socket;
    private ThreadPool _threadPool;

    /**
     * Listens on the agent's <code>createSocket()</code>, with a thread pool of its own.
     */
    public UDPListener(SLPAgent agent) throws ServiceLocationException {
        // The default pool keeps one to ten daemon threads, and an extra idle thread lives one
        // second.
        this(agent, agent.createSocket(), new ThreadPool("UDPListener_ThreadPool", 1, 10, 1000, true, Thread.NORM_PRIORITY));
    }

    public UDPListener(SLPAgent agent, DatagramSocket socket, ThreadPool threadPool) {
        _agent = agent;
        _socket = socket;
        _threadPool = threadPool;
        // The thread starts last, after every field is set, because run reads those fields at
        // once.
        Thread thread = new Thread(this, "UDPListener");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return the socket it listens on, which requests may be sent from.
     */
    public DatagramSocket getSocket() {
        return _socket;
    }

    public void run() {
        while (!_socket.isClosed()) {
            FixedSLPMessage msg = FixedSLPMessage.getEmptyMessage();
            try {
                msg.receiveSLPMessage(_socket);
                // On success the message goes to the handler; it is recycled here only when
                // receiving fails. When every pool thread is busy, the handler runs on this
                // thread, and receiving pauses until it returns.
                _threadPool.execute(_agent.getSLPMessageHandler(msg));
            } catch (IOException e) {
                msg.recicleMsg();
                // Closing the socket makes the blocked receive throw, and that expected exception
                // is not logged.
                if (!_socket.isClosed()) {
                    SLPLogger.log(e);
                }
            }
        }
    }

    /**
     * Ends the thread and closes the socket.
     */
    public void stopUDPListener() {
        _socket.close();
    }
}
