package us.quadenia.slp.ua;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import us.quadenia.slp.DAFinder;
import us.quadenia.slp.DAInfo;
import us.quadenia.slp.FixedSLPMessage;
import us.quadenia.slp.SLPAgent;
import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.SLPMessage;
import us.quadenia.slp.ScopeList;
import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceType;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.UDPListener;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;
import us.quadenia.util.ThreadPool;

/**
 * Singleton user agent that keeps one UDP listener per non-loopback IPv4 address, plus one local
 * socket, and routes incoming replies to the pending request with the same XID.
 */
public class UserAgent extends SLPAgent implements Locator {
    // --------------------------------------------------------------------------
    // Locals Variables
    // --------------------------------------------------------------------------
    // UDP listeners. There is one listener for each socket.
    // Key: InetAddress
    // Value: UDPListener
    private Hashtable _listeners = new Hashtable();

    // Local socket used to allow to work in loopback interfaces (127.0.0.1 or ::1)
    private DatagramSocket    _localSocket;
    private UDPListener        _localUDPListener;
    
    private ThreadPool        _threadPool;
    
    /**
     * Recomputed by every init, so startSocket picks up a changed broadcast-only setting.
     */
    private InetAddress        _requestAddress;
    
    private DAFinder        _daFinder;

    /**
     * Key: Integer XID. Value: SLPRequester. Requests are added by caller threads and read or
     * removed by message handlers.
     */
    private Hashtable                _requests;

    // Default language
    private Locale                   _locale;
    
    // UA singleton
    private static UserAgent        _userAgent;
    
    /**
     * Shared by every instance and read without a lock, so volatile makes writes visible at once.
     * It starts true, initDAFinder sets it false and resetLocator sets it true again.
     */
    protected static volatile boolean    _stopThreads = true;
    
    // --------------------------------------------------------------------------
    // Constructors and initialization routines
    // --------------------------------------------------------------------------
    private UserAgent() throws ServiceLocationException {
        
        log("starting USER AGENT");
        
        _slpConfig    = SLPConfig.getSLPConfig();
        _requests    = new Hashtable();
        _locale        = _slpConfig.getLocale();
        // The same pool is handed to every UDPListener this class creates.
        _threadPool    = new ThreadPool("UserAgent_ThreadPool", 
                                     1, 
                                     10, 
                                     1000, 
                                     true, 
                                     3);
        
        // init reads _slpConfig and passes _threadPool to the listeners, so both must be set
        // before this call.
        init();
    }

    
    // --------------------------------------------------------------------------
    // Set up the initial state of the UA
    // --------------------------------------------------------------------------
    public void startSocket() throws ServiceLocationException {
        // Every per-address listener is stopped before the table is replaced, so init rebuilds
        // them for the addresses present now. The local socket is kept, because init creates it
        // only when it is null.
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements()) {
            ((UDPListener)e.nextElement()).stopUDPListener();
        }
        _listeners    = new Hashtable();
        init();
    }

    private void init()
        throws ServiceLocationException {

        // Get the address to send requests
        _requestAddress = _slpConfig.isBroadcastOnly() ?
                            _slpConfig.getBroadcastAddress() : _slpConfig.getMulticastAddress();

        // Set up the local socket, used to work with loopback interface (127.0.0.1 or ::1)
        if (_localSocket == null) {
            try {
                // createSocket(null) passes null to the java.net socket constructor, which creates
                // an unbound socket rather than one bound to a chosen address.
                _localSocket    = createSocket();
                // Only runs when the socket was null but a listener already exists; the old
                // listener is stopped so that two never run for this field.
                if (_localUDPListener != null) {
                    _localUDPListener.stopUDPListener();
                }
                _localUDPListener = new UDPListener(this, _localSocket, _threadPool);
            } catch (ServiceLocationException ex) {
                // Failure is only logged; the agent still starts, and _localUDPListener keeps its
                // previous value, which is null on first start.
                SLPLogger.severe("Could not create UDP listener for local requests.", ex);
            }
        }
        listeners();
    }

    // --------------------------------------------------------------------------
    // Singleton management
    // --------------------------------------------------------------------------
    public static synchronized UserAgent getUserAgent() throws ServiceLocationException {

        // Created lazily under the class lock. If the constructor throws, the field stays null and
        // the next call tries again.
        if (_userAgent == null) {
            _userAgent    = new UserAgent();
        }

        return _userAgent;
    }
        
    // --------------------------------------------------------------------------
    // Log functions
    // --------------------------------------------------------------------------
    /**
     * Log a message with INFO level.
     *
     * @param msg The messaga to log.
     */
    public static void log(String msg) {
        SLPLogger.log("(UA) "+msg);
    }

    /**
     * Log a message with SEVERE level.
     *
     * @param msg The message to be log.
     */
    public static void severe(String msg) {
        SLPLogger.severe("(UA) "+msg);
    }
    
    // --------------------------------------------------------------------------
    // Listener routines.
    // TBD: The listener management should be done in this class
    // and not in the UDPListener.
    // --------------------------------------------------------------------------
    public DatagramSocket createSocket()
        throws ServiceLocationException {

        return createSocket(null);
    }

    public DatagramSocket createSocket(InetSocketAddress addr) 
        throws ServiceLocationException {

        try {
            DatagramSocket socket = null;
            // Broadcast-only mode uses a plain DatagramSocket. Only the multicast socket gets the
            // configured TTL and buffer sizes equal to the MTU.
            if (_slpConfig.isBroadcastOnly()) {
                socket = new DatagramSocket(addr);
            } else {
                socket = new MulticastSocket(addr);
                ((MulticastSocket)socket).setTimeToLive(_slpConfig.getMulticastTTL());
                socket.setSendBufferSize(_slpConfig.getMTU());
                socket.setReceiveBufferSize(_slpConfig.getMTU());
            }
            return socket;
        } catch (IOException e) {
            // Any IOException, including a SocketException from binding, is wrapped with code 17
            // and the original as cause; listeners() reads that cause for its log text.
            throw new ServiceLocationException(ServiceLocationException.NETWORK_INIT_FAILED, e);
        }
    }

    /**
     * May be null if the local socket could not be created.
     */
    public UDPListener getLocalUDPListener() {
        return _localUDPListener;
    }

    public synchronized Enumeration listeners() {
        // Start a listener for each network card
        try {
            Enumeration nic = NetworkInterface.getNetworkInterfaces();
            while (nic.hasMoreElements()) {
                Enumeration addresses = ((NetworkInterface)nic.nextElement()).getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = (InetAddress)addresses.nextElement();
                    if (addr instanceof Inet4Address && !addr.getHostAddress().equals("127.0.0.1")) {
                        try {
                            // Existing entries are kept, so repeated calls only add sockets for
                            // new addresses. A listener for an address that has gone away is never
                            // removed here.
                            if (!_listeners.containsKey(addr)) {
                                // Port 0 lets the system pick a free port for each interface
                                // socket.
                                DatagramSocket socket = createSocket(new InetSocketAddress(addr, 0));
                                UDPListener udpListener = new UDPListener(this, socket, _threadPool);
                                _listeners.put(addr, udpListener);
                            }
                        } catch (ServiceLocationException ex1) {
                            // Falls back to "unknown error" when the exception carries no cause.
                            String txt = (ex1.getCause() != null) ?
                                         ex1.getCause().getMessage() : "unknown error";

                            SLPLogger.log("Could not create socket on address: " +
                                addr.toString() +
                                " (" + txt + ")");
                        }
                    }
                }
            }
        } catch (SocketException ex2) {
        }
        // Return listeners
        return _listeners.elements();
    }
    
    // --------------------------------------------------------------------------
    // DA locator
    // --------------------------------------------------------------------------
    private synchronized void initDAFinder(ScopeList scopes) 
        throws ServiceLocationException {

        // If there is no DAFinder object yet
        if (_daFinder == null) {
            // Create a new DAFinder object
            _daFinder = new DAFinder(
                this, scopes, _requestAddress, _slpConfig.getPort());
        }
        
        // Restart stop flag
        _stopThreads = false;
    }

   /**
    * Resets the UserAgent: sets the stop flag and discards the DAFinder,
    * so that a new one is created on the next request.
    */
    public synchronized void resetLocator() {
        log("reset agent");
        // Set the stop flag to true
        _stopThreads = true;
        // Deallocate DAFinder
        _daFinder = null;
    }
    
    // --------------------------------------------------------------------------
    // Locator's methods
    // --------------------------------------------------------------------------
    public ServiceLocationEnumeration findServices(
        String serviceType, ScopeList scopes, String predicate)
        throws ServiceLocationException {

        // Init the DAFinder
        initDAFinder(scopes);
        
        // Create a request packet and send it
        int requestID = getNextXID();

        // The requester is stored under its XID before start(), so a reply that arrives at once
        // can still be matched by manageReply. initDAFinder uses the scopes only when it creates
        // the DAFinder; after that, the scopes of later requests do not change it until
        // resetLocator clears it.
        SLPRequester req = SLPRequester.getSrvRequester(
            requestID, _locale.getLanguage(), scopes, this, serviceType, predicate);

        // Set the request as active requesst
        _requests.put(new Integer(requestID), req);

        // Send the request.
        req.start();

        return req.getResult();
    }

    /**
     * Method that does the same than 
     * <link>findServices (String serviceType, ScopeList scopes, String predicate)
     * </link> but sends the message to a specific DA.
     * 
     * @see         us.quadenia.slp.DAFinder
     * 
     * @param    serviceType    The service type of the service(s) to discover.
     * @param    scopes        The list of desired SLP scopes.
     * @param    predicate    An SLP predicate.
     * @param    da        The address of the DA. 
     */
    public ServiceLocationEnumeration findServices(String serviceType, ScopeList scopes,
                                                   String predicate, DAAddress da) throws ServiceLocationException {

        // Init the DAFinder
        initDAFinder(scopes);
        
        // Create a request packet and send it
        int requestID = getNextXID();

        SLPRequester req = SLPRequester.getSrvRequester(
            requestID, _locale.getLanguage(), scopes, this, serviceType, predicate, da);

        // Set the request as active requesst
        _requests.put(new Integer(requestID), req);

        // Send the request.
        req.start();

        return req.getResult();
    }

    /**
     * Always returns false.
     */
    public boolean daFound(DAAddress da) {
        /*TODO: Si este método se ejecuta es porque el UA está en modo active DA discovery
        * por lo que justo después se envía un mensaje multicast. En ese caso, el DA
        * que recibe el multicast y contesta, también genera un UDP reply y ese mensaje
        * sí está destinado a mí. La pregunta es: ¿Considerar el mensaje o no?*/
        return false;
    }
    
    public void daReboot(DAAddress da) {
    }

    /**
     * Does nothing when no DAFinder exists yet or the DA is not in its cache.
     */
    public void daDown(DAAddress daAddr) {
        // Check if DAFinder has been initialized
        if (_daFinder != null) {
            // Find the DAInfo of the DA being passivated
            DAInfo di = _daFinder.getDAInfo(daAddr);
            if (di != null) {
                _daFinder.DADoNotRespond(di);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Runnable interface
    // --------------------------------------------------------------------------
    public Runnable getSLPMessageHandler(SLPMessage slpMsg) {
        return new SLPMessageHandler(slpMsg);
    }
    
    public Locale getLocale() {
        return _locale;
    }

    // --------------------------------------------------------------------------
    // Locator interface
    // --------------------------------------------------------------------------
    public ServiceLocationEnumeration findServiceTypes(String authorityString, Vector scopes)
        throws ServiceLocationException {

        // Scope strings are joined with commas, so ["a","b"] becomes "a,b". A null or empty vector
        // falls back to the configured scopes.
        ScopeList scopelist = null;
        if (scopes != null && scopes.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append((String) scopes.elementAt(0));
            for (int i = 1; i < scopes.size(); i++) {
                buffer.append(',');
                buffer.append((String) scopes.elementAt(i));
            }
            scopelist = new ScopeList(buffer.toString());
        } else {
           scopelist = _slpConfig.getScopes();
        }
        
        // Init the DAFinder
        initDAFinder(scopelist);

        // Create a request packet and send it
        int requestID = getNextXID();

        SLPRequester req = SLPRequester.getSrvTypeRequester(
            requestID, _locale.getLanguage(), scopelist, this, authorityString);
        
        // Set the request as active request
        _requests.put(new Integer(requestID), req);

        // Send the request.
        req.start();

        return req.getResult();
    }

    public ServiceLocationEnumeration findServices(ServiceType serviceType, Vector scopes, String predicate)
        throws ServiceLocationException {

        ScopeList scopelist = null;
        if (scopes != null && scopes.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append((String) scopes.elementAt(0));
            for (int i = 1; i < scopes.size(); i++) {
                buffer.append(',');
                buffer.append((String) scopes.elementAt(i));
            }
            scopelist = new ScopeList(buffer.toString());
        } else {
            scopelist = _slpConfig.getScopes();
        }
        if (serviceType != null) {
            String serviceTypeS = serviceType.toString();
            // A null predicate is sent as an empty string.
            if (predicate == null) {
                predicate = "";
            }
            return findServices(serviceTypeS, scopelist, predicate);
        } else {
            // Thrown only after the scope list has been built, so the scope strings must still be
            // valid when the type is null.
            throw new IllegalArgumentException("ServiceType cannot be null");
        }
    }

    public ServiceLocationEnumeration findServices(ServiceType serviceType, Vector scopes,
                                        String predicate, DAAddress da) throws ServiceLocationException {
        ScopeList scopelist = null;
        if (scopes != null && scopes.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append((String) scopes.elementAt(0));
            for (int i = 1; i < scopes.size(); i++) {
                buffer.append(',');
                buffer.append((String) scopes.elementAt(i));
            }
            scopelist = new ScopeList(buffer.toString());
        } else {
            scopelist = _slpConfig.getScopes();
        }
        if (serviceType != null) {
            String serviceTypeS = serviceType.toString();
            if (predicate == null) {
                predicate = "";
            }
            return findServices(serviceTypeS, scopelist, predicate, da);
        } else {
            throw new IllegalArgumentException("ServiceType cannot be null");
        }
    }

    public ServiceLocationEnumeration findAttributes(ServiceURL url, Vector scopes,
                                        Vector attrIds) throws ServiceLocationException {
        // url must not be null, because toString is called on it directly.
        return findAttributes(url.toString(), scopes, attrIds);
    }

    public ServiceLocationEnumeration findAttributes(ServiceType serviceType, Vector scopes,
                                               Vector attrIds) throws ServiceLocationException {
        return findAttributes(serviceType.toString(), scopes, attrIds);
    }
    
    private ServiceLocationEnumeration findAttributes(String serviceTypeS, Vector scopes,
                                                      Vector attrIds)  throws ServiceLocationException {
        ScopeList scopelist = null;
        if (scopes != null && scopes.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append((String) scopes.elementAt(0));
            for (int i = 1; i < scopes.size(); i++) {
                buffer.append(',');
                buffer.append((String) scopes.elementAt(i));
            }
            scopelist = new ScopeList(buffer.toString());
        } else {
            scopelist = _slpConfig.getScopes();
        }

        // Init the DAFinder
        initDAFinder(scopelist);

        // "*" is used when no attribute ids are given; otherwise the ids are joined with commas,
        // like the scopes.
        String attrIDs = "*";
        if (attrIds != null && attrIds.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append((String) attrIds.elementAt(0));
            for (int i = 1; i < attrIds.size(); i++) {
                buffer.append(',');
                buffer.append((String) attrIds.elementAt(i));
            }
            attrIDs = buffer.toString();
        }

        // Create a request packet and send it
        int requestID = getNextXID();

        SLPRequester req = SLPRequester.getAttrRequester(
            requestID, _locale.getLanguage(), scopelist, this, serviceTypeS, attrIDs);
        
        // Set the request as active request
        _requests.put(new Integer(requestID), req);
        
        // Send the request.
        req.start();

        return req.getResult();
    }

    public Enumeration getListOfDAs() {
        if (_daFinder != null) {
            return _daFinder.getDAInfoList();
        } else {
            // Before any request has created the DAFinder, this returns an empty enumeration.
            return (new Vector()).elements();
        }
    }

    
    // --------------------------------------------------------------------------
    // SLPRequester's methods
    // --------------------------------------------------------------------------
    public void requestFinished(int xid) {
        // Once removed, later replies with this XID go to the recycle branch in manageReply.
        _requests.remove(new Integer(xid));
    }
    
    // --------------------------------------------------------------------------
    // UDPListener's methods
    // --------------------------------------------------------------------------
    public InetAddress getRequestAddress() {
        // Set by init, either the broadcast or the multicast address depending on the
        // configuration.
        return _requestAddress;
    }
    
    // --------------------------------------------------------------------------
    // Inner classes. Implement the runnable objects (Messages Handlers)
    // --------------------------------------------------------------------------
    
    private class SLPMessageHandler implements Runnable {
        /**
         * One handler is made for each received message, and it decides whether the message is
         * delivered or recycled.
         */
        protected SLPMessage    _slpMsg;

        public SLPMessageHandler(SLPMessage slpMsg) {
            // Init the SLPMessageRqst for being parsed.
            _slpMsg        = slpMsg;
        }

        public void run() {

            try {
                // Parse the SLP message
                _slpMsg.parseSLPHeader();

                // Replies of types 2, 7 and 10 go to their requester and type 8 goes to the
                // DAFinder. Every other type is recycled.
                switch (_slpMsg.getFunctionId()) {
                    case 2: // SrvRply
                        // Deliver the reply to the one who requested it.
                   
                        /*TODO: Seguramente aquí habrá que firmar el Message si la request se
                        * ha firmado (la request y el reply hacen referencia. Es decir, que mandar
                        * una sola request y donde se firma al mandarse, requiere que la response
                        * se procese de diferente manera*/
                        manageReply(_slpMsg);
                        break;
                    case 8: // DAAdvert
                        
                        // Deliver the DAAdvert to the DAFinder.
                        // Non solicited DAAdverts are sent to all the UA.
                        // This DAAdverts will be discarded at the DAFinder level
                        // if the DA is already in the cache. Without a DAFinder (before the first
                        // request or after resetLocator) the DAAdvert is recycled.
                        if (_daFinder != null) {
                            _daFinder.DAAdvertReceived(_slpMsg);
                        } else {
                            ((FixedSLPMessage)_slpMsg).recicleMsg();
                        }
                        break;
                    case 7: // AttrRply
                    case 10: // SrvTypeRply
                        
                        manageReply(_slpMsg);
                        break;
                    // The cast means every message reaching this handler is expected to be a
                    // FixedSLPMessage.
                    default:
                        // DANGER: this message must be recicled before discarding it
                        ((FixedSLPMessage)_slpMsg).recicleMsg();
                }

            } catch (ServiceLocationException e) {

                // Code 22 is dropped without logging; every other code is logged as a parse
                // failure.
                switch(e.getErrorCode()) {
                    case ServiceLocationException.PARSE_ERROR:
                        SLPLogger.severe("could not parse SLP message", e);
                        break;
                    case ServiceLocationException.BUFFER_OVERFLOW:
                        break;
                    default:
                        SLPLogger.severe("could not parse SLP message", e);
                }
                
                // recicleMsg is called on each path that drops the message, including a failed
                // parse.
                if (_slpMsg != null && _slpMsg instanceof FixedSLPMessage) {
                    ((FixedSLPMessage)_slpMsg).recicleMsg();
                }
            }
        }

        private void manageReply(SLPMessage slpMsg) {
            int requestXID = slpMsg.getXID();
            SLPRequester req;
            // A reply whose XID has no active request is one that has already finished or was
            // never sent from here, so it is recycled. A matched reply is handed to the requester
            // and not recycled here.
            if ((req = (SLPRequester)_requests.get(new Integer(requestXID))) != null) {
                // Do the delivering to the SLPRequester
                req.replyReceived(slpMsg);
            } else {
                // DANGER: this message must be recicled before discarding it
                ((FixedSLPMessage)slpMsg).recicleMsg();
            }
        }
    }
}
