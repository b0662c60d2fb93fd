/*
 * Returns the TCP or UDP firmware download service, each injected by qualifier, for a protocol
 * name matched without regard to case.
 */
package de.melnoto.pcon.core.fw_download;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FirmwareDownloadServiceFactory {

	@Autowired
	@Qualifier("pdmFirmwareDownloadTcp")
	private FirmwareDownloadService tcpService;
	
	@Autowired
	@Qualifier("pdmFirmwareDownloadUdp")
	private FirmwareDownloadService udpService;
	
	public FirmwareDownloadService getService(String protcol) {
		// A null name fails on toUpperCase, and any other name, such as "ftp", throws
		// IllegalArgumentException.
		switch (protcol.toUpperCase()) {
		case "TCP": return tcpService;
		case "UDP": return udpService;
		default: throw new IllegalArgumentException(String.format("Download protocol %s is not supported.", protcol));
		}
	}
	
}
