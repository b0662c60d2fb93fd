/*
 * Static helpers for the download services: the set of status message numbers that mark download
 * state changes, and the mapping from a message to the device target it concerns.
 */
package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.consts.StatusConst;
import de.melnoto.pcon.model.download.DownloadTarget;

import java.util.Set;

public class FirmwareDownloadServiceHelper {
	
	/**
	 * Set.of rejects duplicate elements, so these constants must hold distinct values or class
	 * initialization fails.
	 */
	public static final Set<Short> DOWNLOAD_MESSAGE_NUMBERS = Set.of(StatusConst.PARAMETRIC_CARD_UPLOAD, StatusConst.MODEM_UPLOAD, StatusConst.FW_DOWNLOADED,
			StatusConst.FW_ACTIVATED, StatusConst.FW_ACTIVATED_CARD_READER, StatusConst.FW_ACTIVATED_PRINTER, StatusConst.FW_ACTIVATED_MODEM,
			StatusConst.FW_TRANSFER_SUCCESS, StatusConst.FW_TRANSFER_FAILURE, StatusConst.FW_ACTIVATION_SUCCESS, StatusConst.FW_ACTIVATION_FAILURE);

	private FirmwareDownloadServiceHelper() {
		// hide private constructor for "weak" utility class
	}

	/**
	 * An explicit uty always wins. Only when it is null is the target inferred from the message
	 * number, and then the transfer and activation success or failure numbers throw because they
	 * name no target.
	 */
	public static DownloadTarget extractDownloadTarget(int mnr, Integer uty) {
		DownloadTarget dt;
		if (uty != null) {
			dt = DownloadTarget.fromUty(uty);
		} else {
			//without UTY the target has to be derived from MNR code
			switch (mnr) {
			case StatusConst.FW_DOWNLOADED:
			case StatusConst.FW_ACTIVATED: dt = DownloadTarget.PDM; break;
			case StatusConst.MODEM_UPLOAD:
			case StatusConst.FW_ACTIVATED_MODEM: dt = DownloadTarget.MODEM; break;
			case StatusConst.FW_ACTIVATED_CARD_READER: dt = DownloadTarget.CARD_READER_1; break;
			case StatusConst.FW_ACTIVATED_PRINTER: dt = DownloadTarget.PRINTER_1; break;
			case StatusConst.PARAMETRIC_CARD_UPLOAD: dt = DownloadTarget.CONFIG; break;
			default: throw new IllegalStateException("The message number " + mnr + " is not recognized as download state change.");
			}
		}
		return dt;
	}
}
