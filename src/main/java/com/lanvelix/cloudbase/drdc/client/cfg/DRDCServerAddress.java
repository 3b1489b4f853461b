/*
 * Immutable host and port naming one DRDC server. XmlCfg builds it from a server element's
 * attributes, and it prints as host:port, for example localhost:9000.
 */
package com.lanvelix.cloudbase.drdc.client.cfg;

/**
 * Host and port of one DRDC server.
 */
public class DRDCServerAddress {

    private final String host;

    private final int port;

    public DRDCServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
