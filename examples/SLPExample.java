// Registers a service with the service agent, finds it, its type and attributes with the user
// agent, lists the DAs and deregisters the service. After `mvn compile`, run it as
//     java -cp target/classes examples/SLPExample.java <service-url> [id=v1;v2,keyword,...]

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import us.quadenia.slp.DAInfo;
import us.quadenia.slp.ServiceLocationAttribute;
import us.quadenia.slp.ServiceURL;
import us.quadenia.slp.sa.ServiceAgent;
import us.quadenia.slp.ua.UserAgent;

/** Advertises one service and looks it up again. */
public class SLPExample {
    public static void main(String[] args) throws Exception {
        // With no service URL there is nothing to register, so the program exits with status 2.
        if (args.length == 0) {
            System.err.println("usage: SLPExample <service-url> [id=v1;v2,keyword,...]");
            System.exit(2);
        }
        // 300 is the lifetime given to the URL; print later shows each found URL's lifetime in
        // seconds.
        ServiceURL url = new ServiceURL(args[0], 300);
        Vector attributes = new Vector();
        for (int i = 1; i < args.length; i++) {
            // Each argument after the URL is split at commas, and each item at its first '='.
            // "color=red;blue,secure" gives attribute color with values red and blue, plus keyword
            // secure with null values.
            for (String item : args[i].split(",")) {
                String[] idValues = item.split("=", 2);
                // Items with a blank id, such as a leading comma or "=x", add nothing.
                if (idValues[0].trim().length() > 0) {
                    attributes.add(new ServiceLocationAttribute(idValues[0].trim(), idValues.length < 2 ? null
                                   : new Vector(Arrays.asList(idValues[1].split(";")))));
                }
            }
        }
        System.out.println("register " + url + " " + attributes);
        ServiceAgent sa = ServiceAgent.getServiceAgent();
        sa.register(url, attributes, false);
        // A DA gets the registration after a random wait of up to net.slp.randomWaitBound ms
        // (1000 by default); a find that the DA answers before then misses the service.
        Thread.sleep(Integer.getInteger("net.slp.randomWaitBound", 1000) + 500);

        UserAgent ua = UserAgent.getUserAgent();
        // The lookups run after the wait above, and print drains each enumeration as its elements
        // arrive.
        print("service", ua.findServices(url.getServiceType(), null, null));
        print("type", ua.findServiceTypes("*", null));
        print("attribute", ua.findAttributes(url, null, null));
        print("DA", ua.getListOfDAs());

        // Deregistration comes after the lookups, so they can still find the service.
        sa.deregister(url);
        System.out.println("deregistered " + url);
        // The service agent's registration thread would keep the JVM alive.
        System.exit(0);
    }

    /** Prints each element as it arrives, until the enumeration ends. */
    private static void print(String what, Enumeration found) {
        int n = 0;
        // n counts every element, of any type, so the summary matches the lines printed.
        for (; found.hasMoreElements(); n++) {
            Object o = found.nextElement();
            if (o instanceof ServiceURL) {
                // ServiceURLs and DAInfos are shown with their lifetime, or their address and
                // scopes; anything else prints with its own toString.
                o = o + " (lifetime " + ((ServiceURL) o).getLifetime() + " s)";
            } else if (o instanceof DAInfo) {
                o = ((DAInfo) o).getDAAddress() + " (scopes " + ((DAInfo) o).getScopeList() + ")";
            }
            System.out.println("  " + what + ": " + o);
        }
        System.out.println(n + " " + what + "(s) found");
    }
}
