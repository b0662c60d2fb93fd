package de.melnoto.pcon.core.integration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Ports on which the PDMs' messages are received, bound from pcon.pdm.input.tcp-port and
 * pcon.pdm.input.udp-port.
 */
@ConfigurationProperties("pcon.pdm.input")
public class PdmInputProperties {

    private final int tcpPort;
    private final int udpPort;

    public PdmInputProperties(int tcpPort, int udpPort) {
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }
}
