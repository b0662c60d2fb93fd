package de.melnoto.pcon.core.fw_download;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The public address that PDMs are told to fetch firmware from, bound from pcon.wan.ip,
 * pcon.wan.tcp-port and pcon.wan.udp-port.
 */
@ConfigurationProperties("pcon.wan")
public class WanProps {

    private final String ip;
    private final Integer tcpPort;
    private final Integer udpPort;

    public WanProps(String ip, Integer tcpPort, Integer udpPort) {
        this.ip = ip;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
    }

    public String getIp() {
        return ip;
    }

    public Integer getTcpPort() {
        return tcpPort;
    }

    public Integer getUdpPort() {
        return udpPort;
    }
}
