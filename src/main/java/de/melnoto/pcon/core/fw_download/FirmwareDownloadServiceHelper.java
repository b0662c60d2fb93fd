package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.model.download.DownloadTarget;

import java.util.Set;

public class FirmwareDownloadServiceHelper {
	
	public static final Set<Short> DOWNLOAD_MESSAGE_NUMBERS = Set.of((short) 91, (short) 112, (short) 113, (short) 114, (short) 124, (short) 158, (short) 159,
			(short) 225, (short) 256, (short) 226, (short) 258);

	private FirmwareDownloadServiceHelper() {
		// hide private constructor for "weak" utility class
	}

	/**
	 * A non-null uty always wins. Without it only message numbers 91, 112, 113, 114, 124, 158 and
	 * 159 resolve; any other number throws, including 225, 226, 256 and 258 from the set above.
	 */
	public static DownloadTarget extractDownloadTarget(int mnr, Integer uty) {
		DownloadTarget dt;
		if (uty != null) {
			dt = DownloadTarget.fromUty(uty);
		} else {
			//without UTY the target has to be derived from MNR code
			switch (mnr) {
			case 113:
			case 114: dt = DownloadTarget.PDM; break;
			case 112:
			case 159: dt = DownloadTarget.MODEM; break;
			case 124: dt = DownloadTarget.CARD_READER_1; break;
			case 158: dt = DownloadTarget.PRINTER_1; break;
			case 91: dt = DownloadTarget.CONFIG; break;
			default: throw new IllegalStateException("The message number " + mnr + " is not recognized as download state change.");
			}
		}
		return dt;
	}
}
