/*
 * Holds the modem state a device reports at login: signal strength from "sig", network type from
 * "net" and IP address from "ip", which Jackson maps onto the private fields.
 */
package de.melnoto.pcon.core.pdm.msg.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.melnoto.pcon.model.NetworkType;

public class ModemLoginDeviceReport {

	@JsonProperty("sig")
	private short signal;

	@JsonProperty("net")
	private NetworkType netType;

	@JsonProperty("ip")
	private String ipAddress;

	@JsonSetter
	public void setNetType(String netTypeName) {
		// NetworkType.valueOf needs the exact constant name and throws IllegalArgumentException
		// for an unknown or differently cased value.
		netType = NetworkType.valueOf(netTypeName);
	}

	public short getSignal() {
		return signal;
	}

	public void setSignal(short signal) {
		this.signal = signal;
	}

	public NetworkType getNetType() {
		return netType;
	}

	public void setNetType(NetworkType netType) {
		this.netType = netType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

}
