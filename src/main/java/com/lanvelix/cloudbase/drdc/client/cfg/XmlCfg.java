/*
 * Loads the client's settings from an XML resource once, when the class initializes, and exposes
 * them as constants and server addresses. Static fields initialize in textual order: SETTINGS is
 * parsed first and every later field reads an element from it, so a missing resource or element
 * fails class initialization. Remote servers are handed out round-robin through one shared atomic
 * counter.
 */
package com.lanvelix.cloudbase.drdc.client.cfg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The client's settings, read once from an XML settings file on the class path:
 * drdc-client.xml, or the resource that the system property drdc.client.cfg names.
 */
public final class XmlCfg {

    /**
     * Must stay the first static field. The initializers below read it, and any field placed above
     * it would see null.
     */
    private static final Element SETTINGS = readSettings(System.getProperty("drdc.client.cfg", "drdc-client.xml"));

    public static final int REQUEST_TIMEOUT_MILLIS = intSetting("request-timeout-millis");

    public static final int CONNECT_TIMEOUT_MILLIS = intSetting("connect-timeout-millis");

    public static final int RECONNECTION_MAXIMUM_NUMBER = intSetting("reconnection-maximum-number");

    public static final int CONNECTION_POOL_SIZE = intSetting("connection-pool-size");

    public static final int WAIT_CONNECTION_MAXIMUM_NUMBER = intSetting("wait-connection-maximum-number");

    public static final int MAX_FRAME_LENGTH = intSetting("max-frame-length");

    /**
     * Service id that is sent to probe whether a server is available.
     */
    public static final String TEST_SERVICE_ID = setting("test-service-id");

    /**
     * get(0) requires at least one local-server element; any further ones are ignored.
     */
    private static final DRDCServerAddress LOCAL_DRDC_SERVER = servers("local-server").get(0);

    private static final List<DRDCServerAddress> REMOTE_DRDC_SERVERS = servers("remote-server");

    /**
     * Shared by all threads. getAndIncrement gives each caller its own count without locking.
     */
    private static final AtomicInteger NEXT_REMOTE = new AtomicInteger(0);

    private XmlCfg() {
    }

    public static DRDCServerAddress getLocalDRDCServer() {
        return LOCAL_DRDC_SERVER;
    }

    public static List<DRDCServerAddress> getRemoteDRDCServers() {
        return REMOTE_DRDC_SERVERS;
    }

    /**
     * Returns the remote servers in turn, starting again after the last one.
     */
    public static DRDCServerAddress getRemoteDRDCServer() {
        // floorMod keeps the index in range after the counter wraps to negative. With 2 servers, a
        // count of Integer.MIN_VALUE gives index 0, not a negative one. An empty remote list
        // throws ArithmeticException here.
        return REMOTE_DRDC_SERVERS.get(Math.floorMod(NEXT_REMOTE.getAndIncrement(), REMOTE_DRDC_SERVERS.size()));
    }

    private static Element readSettings(String resource) {
        // A missing resource yields a null stream. parse then throws, and that failure is wrapped
        // with the resource name like any other.
        try (InputStream in = XmlCfg.class.getClassLoader().getResourceAsStream(resource)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the settings file " + resource + " on the class path", e);
        }
    }

    private static String setting(String name) {
        // Takes the first element of that tag anywhere under the root, trimmed. An absent tag
        // makes item(0) null and throws NullPointerException.
        return SETTINGS.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static int intSetting(String name) {
        // Non-numeric text throws NumberFormatException during class initialization.
        return Integer.parseInt(setting(name));
    }

    private static List<DRDCServerAddress> servers(String name) {
        NodeList nodes = SETTINGS.getElementsByTagName(name);
        List<DRDCServerAddress> servers = new ArrayList<DRDCServerAddress>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element server = (Element) nodes.item(i);
            // Host and port are attributes of each element. A missing port attribute reads as the
            // empty string and fails parseInt.
            servers.add(new DRDCServerAddress(server.getAttribute("host"), Integer.parseInt(server.getAttribute("port"))));
        }
        return servers;
    }
}
