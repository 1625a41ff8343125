/*
 * Runs an SLP v2 service agent as one shared instance per process. It keeps local service
 * registrations, answers service and service-type requests that arrive over UDP, and pushes
 * registrations to discovered directory agents over TCP. The constructor tries each candidate
 * interface in turn until one can bind the SLP port. It then optionally starts a UDPListener,
 * whose messages come back through getSLPMessageHandler, and a DAFinder with a DARegisterer
 * background thread. register fills _servicesToRegister and _serviceTypeIndex under _lock. The
 * registration thread waits on _lock for services and on _listOfDAs, which daFound notifies, for
 * the first DA. Non-permanent entries whose lifetime has run out are dropped whenever their
 * remaining lifetime is computed.
 */
package us.quadenia.slp.sa;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import us.quadenia.slp.AcceptID;
import us.quadenia.slp.AgentInfoExtension;
import us.quadenia.slp.DAFinder;
import us.quadenia.slp.DAInfo;
import us.quadenia.slp.DASelector;
import us.quadenia.slp.FixedSLPMessage;
import us.quadenia.slp.MeshFwdExtension;
import us.quadenia.slp.SLPAgent;
import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.SLPMessage;
import us.quadenia.slp.ScopeList;
import us.quadenia.slp.Service;
import us.quadenia.slp.ServiceLocationAttribute;
import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceType;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.UDPListener;
import us.quadenia.slp.URLEntry;
import us.quadenia.slp.VariableSizeSLPMessage;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.DAConnection;
import us.quadenia.slp.misc.SLPLogger;
import us.quadenia.slp.misc.StringVector;

/**
 * This is a Binary implementation of a
 * Service Agent as specified by SLP v2.
 */
public class ServiceAgent extends SLPAgent implements Advertiser
{
  /**
   * Set once a working interface is chosen, as SA_SERVICE_TYPE followed by "://" and that
   * interface's address; it is the URL sent in SAAdvert replies.
   */
  private static String LOCAL_SA_URL;
  private final static String DA_SERVICE_TYPE = "service:directory-agent";
  private final static String SA_SERVICE_TYPE = "service:service-agent";
  private final static String EMPTY_STRING = "";
  /**
   * Created lazily by getServiceAgent and stays null if construction throws.
   */
  private static ServiceAgent _serviceAgent;

  private ServiceAgent() throws ServiceLocationException
  {
    log("starting SERVICE AGENT:");

    _slpConfig = SLPConfig.getSLPConfig();
    _isBroadcastOnly = _slpConfig.isBroadcastOnly();
    _listOfDAs = new Hashtable<>();
    boolean interfaceFound = false;
    // Candidates are tried in list order; the local host address, or loopback if the host name
    // cannot be resolved, is appended as the last candidate.
    StringVector stringvector = _slpConfig.getInterfaces();

    try
    {
      stringvector.addElement(InetAddress.getLocalHost().getHostAddress());
    }
    catch (UnknownHostException e)
    {
	stringvector.addElement("127.0.0.1");
    }

    int i = 0;
    log("checking interfaces:");
    String message = EMPTY_STRING;

    // Stops at the first candidate that yields a socket or when the list runs out; empty entries
    // are skipped.
    do
    {
      if (interfaceFound || i >= stringvector.getNumberOfElements())
      {
        break;
      }

      try
      {
        String interfaceAddress = stringvector.getElementAt(i);

        if (!interfaceAddress.equals(EMPTY_STRING))
        {
          message = "    --> Interface " + interfaceAddress;
          _localInetAddress = InetAddress.getByName(interfaceAddress);
          // getNewSocket also sets _slpAddress as a side effect, and the DAFinder built further
          // down depends on that value.
          _slpSocket = getNewSocket(_localInetAddress);
          // The probe socket is closed at once, so _slpSocket starts out closed and the first
          // getDatagramSocket or createSocket call opens the socket that is actually used.
          _slpSocket.close();
          interfaceFound = true;
          message += " [OK]";
        }
      }
      catch (Exception exception)
      {
        // A BindException means the SLP port itself cannot be bound, so no other interface is
        // tried and the process exits with status 0.
        if (exception instanceof BindException)
        {
          severe("Service Agent can't run using port: " + _slpConfig.getPort(), exception);

          System.exit(0);
        }

        message += " [BAD] " + exception.getMessage();
      }

      // Every attempt is logged at severe level, successful ones included, with the [OK] or [BAD]
      // suffix appended above.
      if (message.length() > 0)
      {
        severe(message, null);
      }

      i++;
    }
    while (true);

    // Without a usable interface no UDP listener is started; that is reported as an exception
    // further down.
    if (interfaceFound)
    {
      // A listener that fails to start is only logged; the agent keeps running without answering
      // multicast or broadcast requests.
      if (_slpConfig.getAnswerBroadcast())
      {
	try
        {
          _udpListener = new UDPListener(this);

	  log("broadcast is enabled.");
        }
	catch (ServiceLocationException serviceloc)
	{
	  severe("BROADCAST IS DISABLED: UDP listener can't be created.", serviceloc);
        }
      }
      else
      {
        log("broadcast is disabled.");
      }
    }
    else
    {
	severe("BROADCAST IS DISABLED: UDP listener can't be created.", null);
    }

    _locale = _slpConfig.getLocale();
    _servicesToRegister = new Hashtable<>();
    _serviceTypeIndex = new Hashtable<>();

    if (!interfaceFound)
    {
      // The exception propagates out of getServiceAgent, which leaves the singleton null, so a
      // later call starts the whole probe again.
      throw new ServiceLocationException("cannot find a network interface", null);
    }

    _localAddress = _localInetAddress.getHostAddress();
    LOCAL_SA_URL = SA_SERVICE_TYPE + "://" + _localAddress;

    // The DAFinder must be created after the probe because it takes _slpAddress, which is the
    // multicast address in normal mode and the broadcast address in broadcast-only mode.
    if (_slpConfig.getRegisterWhithDA())
    {
      try
      {
        _daFinder = new DAFinder(this, _slpConfig.getScopes(), _slpAddress, _slpConfig.getPort());
        _daRegisterer = new DARegisterer();
        log("DA registration is enabled.");
      }
      catch (ServiceLocationException serviceloc1)
      {
        // On failure _daRegisterer stays null, so registerService and deregister send nothing to
        // any DA.
        severe("DA REGISTRATION IS DISABLED: DA finder can't be created.", serviceloc1);
      }
    }
 else
    {
      // The no-argument finder keeps _daFinder non-null, so getDAInfo calls in daDown and
      // getListOfDAs still have an object to call.
      _daFinder = new DAFinder();
      log("DA registration is disabled.");
    }

    log("agent created: " + LOCAL_SA_URL);
  }

  /**
   * Every agent message is prefixed with "(SA) " so it can be told apart from other agents' logs.
   */
  public static void log(String s)
  {
    SLPLogger.log("(SA) " + s);
  }

  public static void severe(String s, Exception exception)
  {
    SLPLogger.severe("(SA) " + s, exception);
  }

  /**
   * Synchronized, so two first callers cannot both run the constructor with its interface probing.
   */
  public static synchronized ServiceAgent getServiceAgent() throws ServiceLocationException
  {
    if (_serviceAgent == null)
    {
      _serviceAgent = new ServiceAgent();
    }

    return _serviceAgent;
  }

  /**
   * Registers a service with the agent.
   *
   * @param serviceurl the URL service.
   * @param vector a <code>Vector</code> with the <b>public</b>
   *               <code>ServiceLocationAttribute</code>s.
   * @param flag <code>true</code> for a permanent service.
   * @throws ServiceLocationException if the service could not be registered.
   */
  public void register(ServiceURL serviceurl, Vector vector, boolean flag)
    throws ServiceLocationException
  {
    // A null attribute list becomes an empty Vector so the scope attribute below always has
    // somewhere to go.
    if (vector == null)
    {
      vector = new Vector<>();
    }

    synchronized (_lock)
    {
      ScopeList scopelist = SLPConfig.getSLPConfig().getScopes();

      if (scopelist != null)
      {
        // The passed Vector itself gains a "scope" attribute holding the configured scopes, so the
        // caller sees the extra element.
        vector.add(new ServiceLocationAttribute("scope",
                                                scopelist.getScopeVector()));
      }

      Service service = new Service(serviceurl, vector, flag);

      // Registering a URL that is already queued replaces its Service object; the URL is already
      // in its type's index vector, so it is not added there twice.
      if (_servicesToRegister.containsKey(serviceurl))
      {
        _servicesToRegister.remove(serviceurl);
      }
      else
      {
        Vector vector1 = (Vector) _serviceTypeIndex.get(serviceurl.getServiceType());

        if (vector1 == null)
        {
          vector1 = new Vector<>();

          // A type seen for the first time invalidates the cached type list, and also the
          // NA-default list when the type has the default naming authority.
          synchronized (_serviceTypeIndex)
          {
            _serviceTypeIndex.put(serviceurl.getServiceType(), vector1);

            _srvTypeListChanged = true;

            if (serviceurl.getServiceType().isNADefault())
            {
              _srvTypeIANAListChanged = true;
            }
          }
        }

        vector1.addElement(serviceurl);
      }

      log("enqueue service to register: " + serviceurl);
      // Keyed by URL, so at most one Service per URL is queued.
      _servicesToRegister.put(serviceurl, service);
      // Wakes the registration thread, which is either waiting for a first service or sleeping
      // between rounds, so the new service goes out in an immediate full round.
      _lock.notify();
    }
  }

  /**
   * Resets the state of Advertiser.
   * @throws ServiceLocationException if the DA finder or the UDP listener can't be created.
   */
  public synchronized void resetAdvertiser() throws ServiceLocationException
  {
    // Rebuilds DA discovery and the UDP listener from the current configuration and forgets every
    // known DA. The old DARegisterer's thread is stopped; a new one starts its own.
    log("resetting agent.");

    if (_daRegisterer != null)
    {
      // The old thread returns at its next wait, because every InterruptedException in
      // registerServices ends the method.
      _daRegisterer._thread.interrupt();
    }

    // Cleared before the new finder and registration thread start, so the thread waits on the
    // table that daFound notifies.
    log("clearing list of DAs.");
    _listOfDAs = new Hashtable<>();
    _isMyFirstDA = true;

    if (_slpConfig.getRegisterWhithDA())
    {
      _daFinder = new DAFinder(this, _slpConfig.getScopes(), _slpAddress,
                               _slpConfig.getPort());
      _daRegisterer = new DARegisterer();
    }
    else
    {
      _daFinder = new DAFinder();
      _daRegisterer = null;
    }

    // If building the new UDPListener throws, the DA finder and registration thread above have
    // already been replaced.
    if (_slpConfig.getAnswerBroadcast())
    {
      if (_udpListener != null)
      {
        _udpListener.stopUDPListener();
      }

      _udpListener = new UDPListener(this);
    }
    else if (_udpListener != null)
    {
      _udpListener.stopUDPListener();
    }
  }

  /**
   * Joins all indexed service types with commas and caches the result until _srvTypeListChanged is
   * set; types A and B give "A,B", an empty index gives "", and the order follows Hashtable
   * enumeration.
   */
  private String getServiceTypeList()
  {
    if (_srvTypeList == null || _srvTypeListChanged)
    {
      synchronized (_serviceTypeIndex)
      {
        Enumeration enumeration = _serviceTypeIndex.keys();
        StringBuffer stringbuffer = new StringBuffer();

        if (enumeration.hasMoreElements())
        {
          stringbuffer.append(enumeration.nextElement());
        }

        // The loop body appends the separator and the update clause appends the next element, so
        // commas only appear between entries.
        for (; enumeration.hasMoreElements();
             stringbuffer.append(enumeration.nextElement()))
        {
          stringbuffer.append(',');
        }

        _srvTypeList = stringbuffer.toString();
        _srvTypeListChanged = false;
      }
    }

    return _srvTypeList;
  }

  /**
   * Same caching as getServiceTypeList, but it keeps only types with the default naming authority;
   * flag stays true until the first kept type, so no leading comma is written.
   */
  private String getIANAServiceTypeList()
  {
    if (_srvTypeIANAList == null || _srvTypeIANAListChanged)
    {
      synchronized (_serviceTypeIndex)
      {
        Enumeration enumeration = _serviceTypeIndex.keys();
        StringBuffer stringbuffer = new StringBuffer();
        boolean flag = true;

        while (enumeration.hasMoreElements())
        {
          ServiceType servicetype = (ServiceType) enumeration.nextElement();

          if (servicetype.isNADefault())
          {
            if (!flag)
            {
              stringbuffer.append(',');
            }

            stringbuffer.append(servicetype);
            flag = false;
          }
        }

        _srvTypeIANAList = stringbuffer.toString();
        _srvTypeIANAListChanged = false;
      }
    }

    return _srvTypeIANAList;
  }

  /**
   * Returns the shared socket, reopening it first only if it has been closed.
   */
  public DatagramSocket createSocket() throws ServiceLocationException
  {
    return getDatagramSocket(false);
  }

  /**
   * Binds a MulticastSocket to the configured SLP port and sets the outgoing interface, TTL and
   * buffer sizes from the configuration.
   */
  private DatagramSocket getNewSocket(InetAddress inetaddress) throws SocketException,
    IOException, SecurityException
  {
    log("create multicast socket.");

    MulticastSocket multicastsocket;
    multicastsocket = new MulticastSocket(_slpConfig.getPort());

    try
    {
      if (inetaddress != null)
      {
        multicastsocket.setInterface(inetaddress);
      }

      multicastsocket.setTimeToLive(_slpConfig.getMulticastTTL());
      multicastsocket.setSendBufferSize(_slpConfig.getMTU());
      multicastsocket.setReceiveBufferSize(_slpConfig.getMTU());

      // Broadcast-only mode just records the broadcast address, while multicast mode also joins
      // the SLP multicast group on this socket.
      if (_isBroadcastOnly)
      {
        _slpAddress = _slpConfig.getBroadcastAddress();
      }
      else
      {
        _slpAddress = _slpConfig.getMulticastAddress();
        multicastsocket.joinGroup(_slpAddress);
      }
    }
    catch (IOException | RuntimeException exception)
    {
      // Closing before rethrowing releases the port, so the next candidate interface or a later
      // retry can bind it again.
      multicastsocket.close();
      throw exception;
    }

    return multicastsocket;
  }

  public DatagramSocket getDatagramSocket(boolean renew) throws ServiceLocationException
  {
    // renew forces a new socket even when the current one is open; otherwise the existing socket
    // is reused until something closes it.
    if (renew || _slpSocket.isClosed())
    {
      log("create datagram socket.");

      try
      {
        synchronized (_slpSocket)
        {
          if (!_slpSocket.isClosed())
          {
	    _slpSocket.close();
          }

          _slpSocket = getNewSocket(_localInetAddress);
        }
      }
      catch (IOException ioexception)
      {
        // Socket errors reach callers as NETWORK_ERROR with the IOException as cause.
        throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR, ioexception);
      }
    }

    return _slpSocket;
  }

  /**
   * The returned Runnable does all header parsing, dispatching and replying for one received
   * message when it is run.
   */
  public Runnable getSLPMessageHandler(SLPMessage slpmessage)
  {
    return new SLPMessageHandler(slpmessage);
  }

  /**
   * This method notifies Advertiser when a new DA is discovered.
   *
   * @param daaddress the address of the new DA.
   * @return <code>true</code> if this DA is a new entry in
   *         the DA table.
   */
  public boolean daFound(DAAddress daaddress)
  {
    boolean isNew = false;
    boolean registerAll = false;

    synchronized (_listOfDAs)
    {
      // An empty table while _isMyFirstDA is false means every known DA was removed since the
      // first discovery. The returning DA then gets all services at once through daReboot instead
      // of waiting for the thread's next round.
      if (_listOfDAs.isEmpty())
      {
        if (!_isMyFirstDA)
        {
          registerAll = true;
        }
        else
        {
          _isMyFirstDA = false;
        }
      }

      if (!_listOfDAs.containsKey(daaddress))
      {
        log("found a new DA: " + daaddress);
        // New DAs start with a fresh DARegistrationState, and the notify wakes registerServices if
        // it is still waiting for its first DA.
        _listOfDAs.put(daaddress, new DARegistrationState());
        _listOfDAs.notify();
        isNew = true;
      }
    }

    if (registerAll)
    {
      log("register with DA.");
      // Called outside the _listOfDAs lock because daReboot sleeps and then registers over TCP.
      daReboot(daaddress);
    }

    return isNew;
  }

  /**
   * This method notifies Advertiser that a DA is
   * no longer available
   *
   * @param daaddress the address of the DA
   */
  public void daDown(DAAddress daaddress)
  {
    // Removing the DA keeps the next getListOfDAs snapshot, and therefore the next registration
    // round, from choosing it.
    synchronized (_listOfDAs)
    {
      log("removing DA from list of DAs to register: " + daaddress);
      _listOfDAs.remove(daaddress);
    }

    DAInfo dainfo = _daFinder.getDAInfo(daaddress);

    if (dainfo != null)
    {
      // The finder is told only when it still knows the address; an unknown address is simply
      // dropped from the table.
      _daFinder.DADoNotRespond(dainfo);
    }
  }

  /**
   * This methods notifies Advertiser that a DA has rebooted.
   *
   * @param daaddress the address of the DA.
   */
  public void daReboot(DAAddress daaddress)
  {
    DARegistrationState daregistrationstate = null;

    synchronized (_listOfDAs)
    {
      // A known DA is marked as not registered, and an unknown one is added to the table so its
      // later registration result can be recorded.
      if (_listOfDAs.containsKey(daaddress))
      {
	daregistrationstate = (DARegistrationState) _listOfDAs.get(daaddress);
        daregistrationstate.setRegistered(false);
      }
 else
      {
        daregistrationstate = new DARegistrationState();
        _listOfDAs.put(daaddress, daregistrationstate);
      }
    }

    if (!_servicesToRegister.isEmpty())
    {
      try
      {
        try
        {
          Random random = new Random();

          // Pauses for a random time from 0 up to one less than the configured bound, in
          // milliseconds; Random.nextInt throws IllegalArgumentException if the bound is not
          // positive. An interrupt only shortens the pause.
          Thread.sleep(random.nextInt(_slpConfig.getRandomWaitBound()));
	} catch (InterruptedException interruptedexception) {}

        // Holding _lock for the whole loop keeps register and the registration thread out until
        // every queued service has been sent to this DA.
        synchronized (_lock)
        {
          Enumeration enumeration = _servicesToRegister.keys();

          while (enumeration.hasMoreElements())
          {
            ServiceURL serviceurl = (ServiceURL) enumeration.nextElement();
            Service service = (Service) _servicesToRegister.get(serviceurl);

            if (service != null)
            {
              registerService(service, daaddress);
            }
          }

          // Reached only if every service was sent without exception; the first failure skips the
          // rest and leaves the DA marked unregistered.
          daregistrationstate.setRegistered(true);
        }
      }
      catch (ServiceLocationException servicelocationexception)
      {
        severe("could not register with DA: " + daaddress, servicelocationexception);
      }
    }
  }

  /**
   * This method is used to register a given service.
   * If the first attempt fails, it is retried once after
   * a tenth of the service lifetime.
   *
   * @param service the service to register.
   * @param daaddress the DA address to register with.
   * @return the ScopeList covered by a mesh-enhanced DA,
   *         <code>null</code> otherwise.
   * @throws ServiceLocationException if the service could not be registered.
   */
  private ScopeList registerService(Service service, DAAddress daaddress)
    throws ServiceLocationException
  {
    if (service == null)
    {
      throw new NullPointerException("service");
    }

    ScopeList scopelist = null;
    log("register service: " + service.getURL());

    // A null entry means the service's lifetime has expired; serviceToURLEntry has already
    // dequeued it, so nothing is sent and null is returned.
    URLEntry urlentry = serviceToURLEntry(service);

    if (urlentry != null && _daRegisterer != null)
    {
      ServiceURL serviceurl = service.getServiceURL();

      long timestamp = System.currentTimeMillis();

      try
      {
        scopelist = _daRegisterer.registerWithDA(daaddress,
                                                 serviceurl.getServiceType(),
                                                 urlentry,
                                                 service.getAttributeList(),
                                                 true, timestamp);
      }
      catch (ServiceLocationException servicelocationexception)
      {
        severe("could not register with DA: " + daaddress.getAddress(), servicelocationexception);
	// The retry waits a tenth of the URL lifetime; a 300 s lifetime waits 30000 ms, while a 5 s
	// lifetime gives 500 ms, which is below the 1000 ms floor, so the first failure is rethrown.
	long retryDelay = (long) ((serviceurl.getLifetime() * 1000) * 0.1D);

        if (retryDelay < 1000L)
        {
          severe("registration failed and lifetime is too short to try again", null);

          throw servicelocationexception;
        }

        severe("registration failed. Try again in: " + retryDelay / 1000L + " seconds", null);

        try
        {
          Thread.sleep(retryDelay);
        } catch (Exception exception) {
          // Kept for the registration thread, which resetAdvertiser stops by interrupting it.
          Thread.currentThread().interrupt();
        }

        // The retry sends the same URL entry, whose lifetime was computed before the wait, and any
        // failure now propagates to the caller.
        timestamp = System.currentTimeMillis();
        scopelist = _daRegisterer.registerWithDA(daaddress,
                                                 serviceurl.getServiceType(),
                                                 urlentry,
                                                 service.getAttributeList(),
                                                 true, timestamp);
      }
    }

    return scopelist;
  }

  /**
   * Computes the remaining lifetime in whole seconds: permanent services keep their full URL
   * lifetime, others lose the time since receipt. A 300 s URL received 120.7 s ago gives 300 - 120
   * = 180.
   */
  private URLEntry serviceToURLEntry(Service service)
  {
    URLEntry urlentry = null;
    ServiceURL serviceurl = service.getServiceURL();
    int lifetime;

    if (service.isPermanent())
    {
      lifetime = serviceurl.getLifetime();
    }
 else
    {
      long now = System.currentTimeMillis();
      lifetime = serviceurl.getLifetime() - (int) ((now - service.getReceiptDate()) / 1000L);
    }

    if (lifetime > 0)
    {
      urlentry = new URLEntry(lifetime, service.getURL(), null);
    }
 else
    {
      // An expired service is removed from both maps, and its type disappears from the index,
      // invalidating the cached lists, once no URL of that type remains.
      _servicesToRegister.remove(serviceurl);

      Vector vector = (Vector) _serviceTypeIndex.get(serviceurl.getServiceType());

      if (vector != null)
      {
        vector.remove(serviceurl);

        if (vector.isEmpty())
        {
          synchronized (_serviceTypeIndex)
          {
            _serviceTypeIndex.remove(serviceurl.getServiceType());
            _srvTypeListChanged = true;

            if (serviceurl.getServiceType().isNADefault())
            {
              _srvTypeIANAListChanged = true;
            }
          }
        }
      }
    }

    return urlentry;
  }

  /**
   * Uses the same lifetime rule and expiry cleanup as serviceToURLEntry, but returns a ServiceURL
   * carrying the remaining lifetime for getServices.
   */
  private ServiceURL serviceToFixedURL(Service service)
  {
    ServiceURL fixedurl = null;

    if (service == null)
    {
      throw new NullPointerException("service");
    }

    ServiceURL serviceurl = service.getServiceURL();
    int lifetime;

    if (service.isPermanent())
    {
      lifetime = serviceurl.getLifetime();
    }
    else
    {
      long now = System.currentTimeMillis();
      lifetime = serviceurl.getLifetime() - (int) ((now - service.getReceiptDate()) / 1000L);
    }

    if (lifetime > 0)
    {
      fixedurl = new ServiceURL(service.getURL(), lifetime);
    }
 else
    {
      _servicesToRegister.remove(serviceurl);

      Vector vector = (Vector) _serviceTypeIndex.get(serviceurl.getServiceType());

      if (vector != null)
      {
        vector.remove(serviceurl);

        if (vector.isEmpty())
        {
          synchronized (_serviceTypeIndex)
          {
            _serviceTypeIndex.remove(serviceurl.getServiceType());
            _srvTypeListChanged = true;

            if (serviceurl.getServiceType().isNADefault())
            {
              _srvTypeIANAListChanged = true;
            }
          }
        }
      }
    }

    return fixedurl;
  }

  public Locale getLocale()
  {
    return _locale;
  }

  /**
   * Builds a fresh Vector of DAInfo for the DAs in the table; addresses the finder has no info for
   * are left out, so the result can be empty but never null.
   */
  private Vector getListOfDAs()
  {
    log("list of DAs:");

    Vector vector = new Vector<>();

    synchronized (_listOfDAs)
    {
      Enumeration enumeration = _listOfDAs.keys();
      if (enumeration.hasMoreElements())
      {
        while (enumeration.hasMoreElements())
        {
          DAInfo dainfo = _daFinder.getDAInfo((DAAddress)enumeration.nextElement());
          if (dainfo != null)
          {
            log(" ---> DA: " + dainfo.getDAAddress());
            vector.addElement(dainfo);
          }
        }
      }
      else
        log("list of DAs is empty.");
    }

    return vector;
  }

  public void deregister(ServiceURL serviceurl) throws ServiceLocationException
  {
    log("deregister service: " + serviceurl);
    // Local state is cleared first, so the URL stops appearing in local replies even if every DA
    // deregistration fails.
    Service service = (Service) _servicesToRegister.remove(serviceurl);
    Vector vector = (Vector) _serviceTypeIndex.get(serviceurl.getServiceType());

    if (vector != null)
    {
      vector.remove(serviceurl);

      if (vector.isEmpty())
      {
	synchronized (_serviceTypeIndex)
	{
          _serviceTypeIndex.remove(serviceurl.getServiceType());
          _srvTypeListChanged = true;

          if (serviceurl.getServiceType().isNADefault())
          {
            _srvTypeIANAListChanged = true;
          }
        }
      }
    }

    // Nothing goes to the network when the URL was not queued or DA registration is disabled.
    if (service != null && _daRegisterer != null)
    {
      vector = getListOfDAs();
      ScopeList scopelist = _slpConfig.getScopes();
      // DASelector picks DAs for the configured scopes; a mesh-enhanced DA's answer reports which
      // scopes it covers, which limits the DAs still to be contacted.
      DASelector dahandler = new DASelector(vector.elements(), scopelist);

      for (DAInfo dainfo = dahandler.getNextDA(); dainfo != null; dainfo = dahandler.getNextDA())
      {
        DAAddress daaddress = dainfo.getDAAddress();

        try
        {
	  long l = System.currentTimeMillis();
          ScopeList scopelist1 = _daRegisterer.deregisterWithDA(daaddress, serviceurl.getURLEntry(), EMPTY_STRING, l);

          if (dainfo.isMeshEnhanced())
          {
            dahandler.updateUncoveredScopes(scopelist1);
          }
        }
        catch (ServiceLocationException servicelocationexception)
        {
          // A DA that fails to deregister is treated as gone rather than retried.
          daDown(daaddress);
        }
      }
    }
  }

  public void addAttributes(ServiceURL serviceurl, Vector vector)
    throws ServiceLocationException
  {
    throw new ServiceLocationException(ServiceLocationException.NOT_IMPLEMENTED, null);
  }

  public void deleteAttributes(ServiceURL serviceurl, Vector vector)
    throws ServiceLocationException
  {
    throw new ServiceLocationException(ServiceLocationException.NOT_IMPLEMENTED, null);
  }

  /**
   * Gets a list of locally registered services
   *
   * @param scopes a list of scopes separated by ",".
   * @param type the service type string to query for.
   * @param query the query string (not used).
   * @return an <code>Enumeration</code> with the <code>ServiceURL</code>s found.
   */
  public ServiceLocationEnumeration getServices(String scopes, String type, String query)
  {
    ServiceLocationEnumeration servicelocationenumeration = new ServiceLocationEnumeration();

    try
    {
      ScopeList scopelist = new ScopeList(EMPTY_STRING);

      // Returns an empty enumeration when nothing is registered, for directory-agent and
      // service-agent types, or when the requested scopes share nothing with the configured ones.
      // type must not be null.
      if (!_servicesToRegister.isEmpty()
          && !type.equalsIgnoreCase(DA_SERVICE_TYPE)
          && !type.equalsIgnoreCase(SA_SERVICE_TYPE)
          && !_slpConfig.getScopes().intersect(new ScopeList(scopes)).equals(scopelist))
      {
        ServiceType servicetype = new ServiceType(type);
        // The type string is parsed into a ServiceType so it matches the index keys exactly.
        Vector vector = (Vector) _serviceTypeIndex.get(servicetype);

        if (vector != null)
        {
          // Works on a clone because serviceToFixedURL can remove expired URLs from the index
          // vector during the loop.
          vector = (Vector)vector.clone();
          for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
          {
            ServiceURL serviceurl = (ServiceURL)enumeration.nextElement();
            ServiceURL serviceurl1 = serviceToFixedURL((Service) _servicesToRegister.get(serviceurl));

            if (serviceurl1 != null)
            {
              servicelocationenumeration.addElement(serviceurl1);
            }
          }
        }
      }
    }
    catch (ServiceLocationException servicelocationexception)
    {
      // A parse failure of scopes or type is logged and the enumeration is still finished and
      // returned, possibly partly filled.
      SLPLogger.severe("could not create list of services", servicelocationexception);
    }

    servicelocationenumeration.finishEnumeration();

    return servicelocationenumeration;
  }

  /**
   * Shared UDP socket used to send every reply; getDatagramSocket replaces it when it is closed or
   * a renewal is requested.
   */
  private DatagramSocket _slpSocket;
  /**
   * Multicast or broadcast destination chosen in getNewSocket.
   */
  private InetAddress _slpAddress;
  /**
   * Maps DAAddress to DARegistrationState and doubles as the monitor for waiting on the first DA.
   */
  private Hashtable _listOfDAs;
  private InetAddress _localInetAddress;
  private Locale _locale;
  private UDPListener _udpListener;
  private DAFinder _daFinder;
  private DARegisterer _daRegisterer;
  /**
   * True until the first DA is ever found, and set back to true by resetAdvertiser; daFound uses
   * it to tell a first discovery from a rediscovery.
   */
  private boolean _isMyFirstDA = true;

  /**
   * This class takes care of registering services
   * with the DAs from a background thread.
   */
    private class DARegisterer
  {


    /**
     * The background thread running registerServices; resetAdvertiser ends it by interrupting it.
     */
    private Thread _thread;

    /**
     * Each instance starts one thread running registerServices, which returns only when the
     * thread is interrupted.
     */
    public DARegisterer()
    {
      Runnable runnable = new Runnable()
        {
          public void run()
          {
            registerServices();
          }
        };

      _thread = new Thread(runnable);
      _thread.start();
    }

    /**
     * This method is used to register a URL
     * with an specific DA using unicast TCP.
     *
     * @param daaddress the DA address.
     * @param servicetype the type of the service.
     * @param urlentry the URL entry to register.
     * @param s the attribute list.
     * @param flag the fresh registration flag.
     * @param l the timestamp for the mesh forwarding extension.
     * @return the ScopeList covered by a mesh-enhanced DA,
     *         <code>null</code> otherwise.
     * @throws ServiceLocationException if the registration fails.
     */
    public ScopeList registerWithDA(DAAddress daaddress, ServiceType servicetype,
                                    URLEntry urlentry, String s, boolean flag, long l)
      throws ServiceLocationException
    {
      // Each request gets a fresh XID, and only a reply with function id 5 and the same XID is
      // accepted; any other reply counts as no answer and is not an error.
      int xid = getNextXID();
      String language = _slpConfig.getLocale().getLanguage();
      int errorCode = 0;
      // A DA the finder does not know is only logged, and null is returned without sending
      // anything.
      DAInfo dainfo = _daFinder.getDAInfo(daaddress);

      if (dainfo != null)
      {
        boolean meshEnhanced = dainfo.isMeshEnhanced();
        // Only scopes shared by this agent's configuration and the DA are sent in the
        // registration.
        ScopeList scopelist = _slpConfig.getScopes().intersect(dainfo.getScopeList());

        try
        {
          VariableSizeSLPMessage variablesizeslpmessage =
            VariableSizeSLPMessage.SrvReg(xid,
                                          language,
                                          flag,
                                          urlentry,
                                          servicetype.toString(),
                                          scopelist.toString(),
                                          s, null);

          // An agent info extension is always attached; mesh-enhanced DAs also get a forwarding
          // extension carrying the timestamp l and the DA's own address.
          variablesizeslpmessage.addExtension(AgentInfoExtension.createExtension(_slpConfig.getAgentInfo()));

	  if (meshEnhanced)
          {
            variablesizeslpmessage.addExtension(new MeshFwdExtension((byte) 1, l, new AcceptID(0L, daaddress.toString())));
          }

          FixedSLPMessage fixedslpmessage = FixedSLPMessage.getEmptyMessage();
          boolean replied = false;
          int timeout = _slpConfig.getUnicastRequestTimeout();
          // Each registration opens its own TCP connection with the unicast timeout; the finally
          // block closes it and recycles the reply buffer on every path.
          Socket socket = DAConnection.getInstance().openConnection(daaddress);

          socket.setSoTimeout(timeout);

          try
          {
            variablesizeslpmessage.sendSLPMessage(socket);
            fixedslpmessage.receiveSLPMessage(socket);
            fixedslpmessage.parseSLPHeader();

            if (fixedslpmessage.getFunctionId() == 5 && fixedslpmessage.getXID() == xid)
            {
              replied = true;
              fixedslpmessage.parseSLPMessageBody();
              errorCode = fixedslpmessage.getErrorCode();

              // A nonzero error marks the DA as not registered; after cleanup it is thrown with
              // the low 16 bits as a short, so 65535 would become -1.
              if (errorCode != 0)
              {
                synchronized (_listOfDAs)
                {
                  DARegistrationState daregistrationstate = (DARegistrationState) _listOfDAs.get(daaddress);

                  if (daregistrationstate != null)
                  {
                    daregistrationstate.setRegistered(false);
                  }
                }
              }
              else
              {
                synchronized (_listOfDAs)
                {
                  DARegistrationState daregistrationstate1 = (DARegistrationState) _listOfDAs.get(daaddress);

                  if (daregistrationstate1 != null)
                  {
                    daregistrationstate1.setRegistered(true);
                  }
                }

                // Success returns the shared scopes only for mesh-enhanced DAs; otherwise
                // execution falls through to return null.
                if (meshEnhanced)
                {
                  return scopelist;
                }
              }
            }
          }
          catch (ServiceLocationException servicelocationexception)
          {
            throw servicelocationexception;
          }
          finally
          {
            try
            {
              socket.close();
              fixedslpmessage.recicleMsg();
            } catch (Exception exception) {}
          }

          if (replied && errorCode != 0)
          {
            throw new ServiceLocationException((short) (errorCode & 0xffff), null);
          }
        }
      catch (ServiceLocationException servicelocationexception1)
        {
          throw servicelocationexception1;
        }
      catch (Exception exception1)
        {
          // Any other failure, such as a connect error or socket timeout, is wrapped as
          // NETWORK_ERROR.
          throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR, exception1);
        }
      }
      else
      {
        SLPLogger.log("could not find a DA info for address: " + daaddress);
      }

      return null;
    }

    /**
     * This method is used to deregister a URL
     * with an specific DA using unicast TCP.
     *
     * @param daaddress the DA address
     * @param urlentry the given service
     * @param s          the tag list sent with the deregistration.
     * @param l          the time at which the deregistration will occur.
     * @return the ScopeList covered by a mesh-enhanced DA,
     *         <code>null</code> otherwise.
     * @throws ServiceLocationException if the deregistration fails.
     */
    public ScopeList deregisterWithDA(DAAddress daaddress, URLEntry urlentry,
                                      String s, long l)
      throws ServiceLocationException
    {
      int xid = getNextXID();
      String language = _slpConfig.getLocale().getLanguage();
      int errorCode = 0;
      DAInfo dainfo = _daFinder.getDAInfo(daaddress);
      // The scopes sent are the intersection of the configured scopes and the DA's scopes, as in
      // registerWithDA.
      ScopeList scopelist = _slpConfig.getScopes().intersect(dainfo.getScopeList());
      boolean meshEnhanced = dainfo.isMeshEnhanced();

      try
      {
        VariableSizeSLPMessage variablesizeslpmessage =
          VariableSizeSLPMessage.SrvDeReg(xid,
                                          language,
                                          scopelist.toString(),
                                          urlentry, s);

        try
        {
          variablesizeslpmessage.addExtension(AgentInfoExtension.createExtension(_slpConfig.
            getAgentInfo()));
        }
        catch (ServiceLocationException servicelocationexception)
        {
          // Unlike registerWithDA, a failure to build the agent info extension is only logged and
          // the deregistration still goes out.
          SLPLogger.log(servicelocationexception);
        }

        if (meshEnhanced)
        {
          variablesizeslpmessage.addExtension(new MeshFwdExtension((byte) 1, l, new AcceptID(0L, daaddress.toString())));
        }

        FixedSLPMessage fixedslpmessage = FixedSLPMessage.getEmptyMessage();
        boolean replied = false;
        int timeout = _slpConfig.getUnicastRequestTimeout();

        Socket socket = DAConnection.getInstance().openConnection(daaddress);

        socket.setSoTimeout(timeout);

        try
        {
          variablesizeslpmessage.sendSLPMessage(socket);
          fixedslpmessage.receiveSLPMessage(socket);
          fixedslpmessage.parseSLPHeader();

          if (fixedslpmessage.getFunctionId() == 5 && fixedslpmessage.getXID() == xid)
          {
            replied = true;
            fixedslpmessage.parseSLPMessageBody();
            errorCode = fixedslpmessage.getErrorCode();

            // A successful deregistration marks the DA as no longer registered.
            if (errorCode == 0)
            {
              synchronized (_listOfDAs)
              {
                DARegistrationState daregistrationstate = (DARegistrationState) _listOfDAs.get(daaddress);

                if (daregistrationstate != null)
                {
                  daregistrationstate.setRegistered(false);
                }
              }

              log("service deregistered from: " + daaddress);
            }
          }
        }
        catch (ServiceLocationException servicelocationexception1)
        {
          throw servicelocationexception1;
        }
        finally
        {
          try
          {
            socket.close();
            fixedslpmessage.recicleMsg();
          } catch (Exception exception) {}
        }

        if (replied && errorCode != 0)
        {
          throw new ServiceLocationException((short) (errorCode & 0xffff), null);
        }
      }
      catch (ServiceLocationException servicelocationexception2)
      {
        throw servicelocationexception2;
      }
      catch (Exception exception1)
      {
        throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR, exception1);
      }

      // Mesh-enhanced DAs get the shared scope list back whenever nothing was thrown, whether or
      // not a matching reply arrived.
      if (dainfo.isMeshEnhanced())
      {
        return scopelist;
      }

      return null;
    }

    /**
     * This method waits until a DA is known and then
     * periodically sends all the registrations to the
     * known DAs.
     *
     * This works even in the presence of
     * Multiscoped DAs. When a DA responds
     * to a registration, the responding ScopeList
     * from the DA is used to limit subsequent
     * registrations and hence minimize the
     * number of messages going out.
     */
    private void registerServices()
    {
      // lastRoundEnd is the end time of the previous round; zero until a round has finished.
      long lastRoundEnd = 0L;
      Vector vector;
      // First phase: block until at least one DA both sits in the table and has DAInfo; daFound's
      // notify ends each wait, and an interrupt ends the thread.
      synchronized (_listOfDAs)
      {
        for (vector = getListOfDAs();vector == null || vector.size() == 0;vector = getListOfDAs())
          try
          {
            _listOfDAs.wait();
          }
          catch (InterruptedException interruptedexception) { return; }
      }

      // Second phase: _lock is held except inside wait, so register can only enqueue while this
      // thread waits or sleeps.
      synchronized (_lock)
      {
        while (true)
        {
          try
          {
            while (true)
            {
              long lifetime = 0L;
              while (_servicesToRegister.isEmpty())
                try {
                  _lock.wait();
                } catch (InterruptedException interruptedexception1) { return; }
              // The DA list is snapshotted once per round, so DAs found during a round are used
              // from the next round on.
              vector = getListOfDAs();
              ScopeList scopelist = _slpConfig.getScopes();
              Enumeration enumeration = _servicesToRegister.keys();
              long roundStart = System.currentTimeMillis();
	      while (enumeration.hasMoreElements())
              {
	        ServiceURL serviceurl = (ServiceURL)enumeration.nextElement();
	        Service service = (Service)_servicesToRegister.get(serviceurl);
                // Warns when the gap since the last round exceeds the lifetime; with lastRoundEnd
                // 10000, a 60 s lifetime and roundStart 75000, 75000 > 70000 logs a 65000 ms gap.
                if (lastRoundEnd > 0L && roundStart > lastRoundEnd + serviceurl.getLifetime() * 1000)
                {
                  log("WARNING: Register again after " + (roundStart - lastRoundEnd) + "ms. and lifetime is " + serviceurl.getLifetime() * 1000 + "ms.");
                }
                DASelector dahandler = new DASelector(vector.elements(), scopelist);
                for (DAInfo dainfo1 = dahandler.getNextDA(); dainfo1 != null; dainfo1 = dahandler.getNextDA())
                {
                  DAAddress daaddress = dainfo1.getDAAddress();
                  try
                  {
		    ScopeList scopelist1 = registerService(service, daaddress);
                    log("registered with: " + dainfo1.getDAAddress() + (scopelist1 != null ? " [ scopes(s) = " + scopelist1 + "]" : EMPTY_STRING));
                    if (scopelist1 != null && dainfo1.isMeshEnhanced())
                      dahandler.updateUncoveredScopes(scopelist1);
                  } catch (ServiceLocationException servicelocationexception) {
		    severe("could not register with DA: " + daaddress, servicelocationexception);
		      // A DA that fails twice, or fails once when the lifetime is too short to retry, is
		      // dropped from the table and not used again until rediscovered.
		      daDown(daaddress);
		  }
                }
                // After the loop, lifetime holds that of the last service enumerated, and that
                // alone sets the sleep.
                lifetime = serviceurl.getLifetime() * 1000;
              }
              lastRoundEnd = System.currentTimeMillis();
	      // The sleep is the lifetime minus the round's duration minus 20% of the lifetime; 300000
	      // ms with a 2000 ms round gives 300000 - 2000 - 60000 = 238000 ms, and the floor is 1000
	      // ms.
	      long sleepTime = lifetime - (lastRoundEnd - roundStart) - (long)(lifetime * 0.2D);
              if (sleepTime < 1000L)
	        sleepTime = 1000L;
              log("registration thread is going to sleep: " + sleepTime / 1000L + " seconds");
              try
              {
                // An interrupt flag left set by registerService's retry sleep makes this wait
                // throw at once, so the thread still stops.
                _lock.wait(sleepTime);
              }
              catch (InterruptedException interruptedexception2) { return; }
              log("resumming registration thread.");
            }
          }
          catch (Exception exception)
          {
            // Other exceptions are logged and the outer loop starts a new round without delay.
            SLPLogger.severe("an error occurred when registering services", exception);
          }
        }
      }
    }
  }

  /**
   * Comma-joined caches of all types and of default-naming-authority types, rebuilt when the
   * matching flag is set.
   */
  private String _srvTypeList;

  private boolean _srvTypeListChanged = false;

  private String _srvTypeIANAList;

  private boolean _srvTypeIANAListChanged = false;

  private class SLPMessageHandler implements Runnable
  {
    protected SLPMessage _slpMsg;

    public SLPMessageHandler(SLPMessage slpmessage)
    {
      _slpMsg = slpmessage;
    }

    public void run()
    {
      try
      {
	// A header that fails to parse is logged and the message is not recycled.
	_slpMsg.parseSLPHeader();
        switch (_slpMsg.getFunctionId())
        {
        case 8:
          // DA advertisements go to the finder, which takes over the message; this class does not
          // recycle it.
          _daFinder.DAAdvertReceived(_slpMsg);
          break;

        case 1:
          // A request whose source is this agent's own interface and SLP port is dropped without a
          // reply.
          if (_slpMsg.getPortNumber() == _slpConfig.getPort() && _slpMsg.getInetAddress().equals(_localInetAddress))
          {
            ((FixedSLPMessage) _slpMsg).recicleMsg();
          }
          else {
            attendSrvRqst();
          }
          break;

        // Function id 6 is dropped without a reply, as is any id not listed.
        case 6:
          ((FixedSLPMessage) _slpMsg).recicleMsg();
          break;

        case 9:
          if (_slpMsg.getPortNumber() == _slpConfig.getPort() && _slpMsg.getInetAddress().equals(_localInetAddress))
          {
            ((FixedSLPMessage) _slpMsg).recicleMsg();
          }
          else {
            attendSrvTypeRqst();
          }
          break;

        default:
          ((FixedSLPMessage) _slpMsg).recicleMsg();
        }
      }
      catch (ServiceLocationException servicelocationexception)
      {
        SLPLogger.severe("could not process received reply", servicelocationexception);
      }
    }

    private void attendSrvTypeRqst()
    {
      FixedSLPMessage fixedslpmessage = (FixedSLPMessage) _slpMsg;

      try
      {
	fixedslpmessage.parseSLPMessageBody();
        ScopeList scopelist = new ScopeList(_slpMsg.getScopeList());

        // Answers only when services are queued, scopes overlap, and the local address does not
        // appear in the request's previous-responder list.
        if (!_servicesToRegister.isEmpty() && _slpConfig.getScopes().shareScopes(scopelist) && _slpMsg.getPRList().lastIndexOf(_localAddress) == -1)
        {
          FixedSLPMessage fixedslpmessage1 = null;
	  String namingAuthority = _slpMsg.getNamingAuthority();
          String typeList;
          // "*" selects every type and "" only default-naming-authority types, both from the
          // caches; any other authority is matched case-insensitively on each call without
          // caching.
          if (namingAuthority.equals("*"))
          {
            typeList = getServiceTypeList();
          }
          else if (namingAuthority.equals(EMPTY_STRING))
          {
            typeList = getIANAServiceTypeList();
          }
 else
          {
            Enumeration enumeration = _serviceTypeIndex.keys();
            StringBuffer stringbuffer = new StringBuffer();

	    for (boolean first = true; enumeration.hasMoreElements();)
            {
	      ServiceType servicetype = (ServiceType)enumeration.nextElement();

              if (namingAuthority.equalsIgnoreCase(servicetype.getNamingAuthority()))
              {
                if (!first)
                {
                  stringbuffer.append(',');
                }

                stringbuffer.append(servicetype);
                first = false;
              }
             }

             typeList = stringbuffer.toString();
          }

          // An empty type list gets no reply to a multicast request, but a unicast request is
          // always answered, even with an empty list.
          if (!fixedslpmessage.isRequestMulticast() || !typeList.equals(EMPTY_STRING))
          {
	    fixedslpmessage1 = FixedSLPMessage.SrvTypeRply(_slpMsg.getXID(), _slpConfig.getLocale().getLanguage(), 0, typeList);
	  }

	  if (fixedslpmessage1 != null)
          {
            try
            {
              // Replies go out on the shared socket to the request's source address and port.
              fixedslpmessage1.sendSLPMessage(_slpSocket, fixedslpmessage.getInetAddress(), fixedslpmessage.getPortNumber());
            }
            catch (ServiceLocationException servicelocationexception)
            {
              SLPLogger.severe("could not send reply", servicelocationexception);
            }

            fixedslpmessage1.recicleMsg();
          }
        }
      }
      catch (ServiceLocationException servicelocationexception1) {}

      // The request is recycled on every path, including parse failures that were swallowed above.
      fixedslpmessage.recicleMsg();
    }

    private void attendSrvRqst()
    {
      FixedSLPMessage fixedslpmessage = (FixedSLPMessage) _slpMsg;

      try
      {
        // The body is parsed only when something is registered, so with nothing queued every
        // request is ignored.
        if (!_servicesToRegister.isEmpty())
        {
          _slpMsg.parseSLPMessageBody();

          // DA requests are never answered, and neither are requests that list this agent as a
          // previous responder.
          if (!_slpMsg.getServiceType().equalsIgnoreCase(DA_SERVICE_TYPE)
              && _slpMsg.getPRList().lastIndexOf(_localAddress) == -1)
          {
            FixedSLPMessage fixedslpmessage2 = null;
            FixedSLPMessage fixedslpmessage3 = null;

            if (!_slpMsg.getServiceType().equalsIgnoreCase(SA_SERVICE_TYPE))
            {
              if (_slpConfig.getScopes().shareScopes(new ScopeList(_slpMsg.getScopeList())))
              {
                ServiceType servicetype = new ServiceType(fixedslpmessage.getServiceType());
                Vector vector = (Vector) _serviceTypeIndex.get(servicetype);

                // A multicast request for a type with no indexed URLs gets no reply, while a
                // unicast one gets a reply even when empty.
                if (!fixedslpmessage.isRequestMulticast() || vector != null && vector.size() > 0)
                {
                  Vector vector1 = new Vector<>(vector == null ? 0 : vector.size());
                  for (int j = 0; vector != null && j < vector.size(); j++)
                  {
                    ServiceURL serviceurl = (ServiceURL) vector.elementAt(j);
                    Service service = (Service) _servicesToRegister.get(serviceurl);
                    // Expired services are skipped and removed here, so a reply can have fewer
                    // entries than the index held, or none.
                    URLEntry urlentry = serviceToURLEntry(service);
                    if (urlentry != null)
                    {
                      vector1.addElement(urlentry);
                    }
                  }

                  fixedslpmessage3 = FixedSLPMessage.SrvRply(_slpMsg.getXID(), _slpConfig.getLocale().getLanguage(), 0, vector1);
                  if (fixedslpmessage3 != null)
                  {
                    try
                    {
                      fixedslpmessage3.sendSLPMessage(_slpSocket, fixedslpmessage.getInetAddress(), fixedslpmessage.getPortNumber());
                    }
                    catch (ServiceLocationException servicelocationexception1) {}

                    fixedslpmessage3.recicleMsg();
                  }
                }
              }
            }
 else if (_slpConfig.getScopes().shareScopes(new ScopeList(fixedslpmessage.getScopeList())))
            {
              // A service-agent request with overlapping scopes gets an SAAdvert built from
              // LOCAL_SA_URL and the configured scopes and SA attributes.
              fixedslpmessage2 = FixedSLPMessage.SAAdvert(_slpMsg.getXID(), _slpConfig.getLocale().getLanguage(), LOCAL_SA_URL, _slpConfig.getScopeString(), _slpConfig.getSAAttributes(), null);
              try
              {
                fixedslpmessage2.sendSLPMessage(_slpSocket, fixedslpmessage.getInetAddress(), fixedslpmessage.getPortNumber());
              }
              catch (ServiceLocationException servicelocationexception3) {}

              fixedslpmessage2.recicleMsg();
            }
          }
        }
      }
      catch (ServiceLocationException servicelocationexception)
      {
        // Only a PARSE_ERROR on a unicast request is reported back, as a reply carrying the error
        // code and no URLs; every other failure is silent.
        if (servicelocationexception.getErrorCode() == ServiceLocationException.PARSE_ERROR && !_slpMsg.isRequestMulticast())
        {
          FixedSLPMessage fixedslpmessage1 = FixedSLPMessage.SrvRply(_slpMsg.getXID(), _slpConfig.getLocale().getLanguage(), servicelocationexception.getErrorCode(), null);
          if (fixedslpmessage1 != null)
          {
            try
            {
              fixedslpmessage1.sendSLPMessage(_slpSocket, fixedslpmessage.getInetAddress(), fixedslpmessage.getPortNumber());
            }
            catch (ServiceLocationException servicelocationexception2) {}

            fixedslpmessage1.recicleMsg();
          }
        }
      }

      fixedslpmessage.recicleMsg();
    }
  }

  /**
   * Maps ServiceType to a Vector of its registered ServiceURLs; its monitor guards type additions
   * and removals together with the list-change flags.
   */
  private Hashtable _serviceTypeIndex = new Hashtable<>();

  /**
   * Text form of the chosen interface address, used for previous-responder checks and in
   * LOCAL_SA_URL.
   */
  private String _localAddress;

  private boolean _isBroadcastOnly;

  /**
   * Guards _servicesToRegister in register, daReboot and the registration thread, and carries the
   * wait/notify that wakes the thread.
   */
  private Object _lock = new Object();

  /**
   * Maps each queued ServiceURL to its Service.
   */
  private Hashtable _servicesToRegister = new Hashtable<>();
}
