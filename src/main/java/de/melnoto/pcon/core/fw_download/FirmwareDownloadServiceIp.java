/*
 * Shared logic for firmware download over IP. At construction it turns the configured WAN address
 * and port into hex strings. It then advertises a pending download to a device, selects the next
 * entry and supersedes older transferred ones, serves file slices, and moves an entry's status as
 * the device reports results. The status runs from IN_PROGRESS to TRANSFERRED to ACTIVATED, with
 * failure branches, and each step looks up the one entry of a device and target that is in the
 * expected prior status. Subclasses build metadata and file part replies on top of
 * getFirmwareDescription and getFilePartData.
 */
package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.consts.StatusConst;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.core.services.pdm_in.SoftwareDataProvider;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.repositories.fw_update.DownloadEntryRepository;

import jakarta.persistence.NonUniqueResultException;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.IntegerValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract superclass for general IP over Ethernet interface firmware
 * download. There are two derived implementations for TCP and UDP connection
 * so generalization is used to avoid code duplication.
 *
 */
public abstract class FirmwareDownloadServiceIp implements FirmwareDownloadService {

	private static final Logger logger = LoggerFactory.getLogger(FirmwareDownloadServiceIp.class);
	
	/**
	 * Set only when the configured address is valid IPv4; otherwise it stays null, and
	 * checkDownload then leaves out the request fields.
	 */
	protected String wanIpAdressHex;
	/**
	 * Uppercase hex of the port without padding, e.g. 8080 gives "1F90" and 80 gives "50". It is
	 * null when the port is missing or out of range.
	 */
	protected String wanPortHex;
	
	@Autowired
	private SoftwareDataProvider swDataProvider;
	
	@Autowired
	private DownloadEntryRepository downloadEntryRepo;

	/**
	 * Year, month and day as eight digits with no separators; the TCP subclass uses it for the DGA
	 * field.
	 */
	public static final DateTimeFormatter DGA_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

	protected FirmwareDownloadServiceIp(String wanIp, Integer wanPort) {
		setWanIpAddress(wanIp);
		setWanPort(wanPort);
	}
	
	
	@Override
	@Transactional
	public void checkDownload(Pdm pdm, ServerResponseJson response) {
		List<DownloadEntry> availableDownloadList = downloadEntryRepo.availableDownloads(pdm);
		// UEZ90000 is appended in every case. The request fields follow only when a download
		// exists and both WAN values were valid, and then the first entry returned by the
		// repository is advertised.
		response.append("UEZ90000");
		if (!availableDownloadList.isEmpty()) {
			if (wanIpAdressHex != null && wanPortHex != null) {
				DownloadEntry fwDownload = availableDownloadList.get(0);
				response.append("REQ");
				response.append("IPN", wanIpAdressHex);
				// Re-pads the port to four digits, e.g. "50" becomes "0050".
				response.append("PRT", StringUtils.leftPad(wanPortHex, 4, "0"));

				// The target's device type code as four uppercase hex digits, e.g. 26 gives
				// "001A".
				String wiw = String.format("%04X", fwDownload.getPlan().getDownloadTarget().deviceType().getWiw());
				response.append("WIW", wiw);

				response.append("VER", "419");
			} else
				logger.error("Service is not initialized. Either pcon.wan.ip address or wan.port is not set correctly. Download aborted.");
		}
	}
	

	protected Optional<DownloadEntry> getFirmwareDescription(Pdm pdm, DownloadTarget target) {
		Optional<DownloadEntry> nextDownloadEntry = downloadEntryRepo.nextAvailableDownloadForTarget(pdm, target);
		// Superseding happens only when a next entry exists, so transferred downloads stay as they
		// are if nothing new is queued.
		nextDownloadEntry.ifPresent(entry -> markOverwrittenDownloads(pdm, target));
		return nextDownloadEntry;
	}
	
	
	protected void markOverwrittenDownloads(Pdm pdm, DownloadTarget target) {
		Set<DownloadTarget> affectedTargets = null;
		// Card readers 1 and 2 form one group and printers 1 and 2 another, so a new download to
		// either slot supersedes transferred downloads on both. Every other target affects only
		// itself.
		switch (target) {
		case CARD_READER_1:
		case CARD_READER_2: affectedTargets = Set.of(DownloadTarget.CARD_READER_1, DownloadTarget.CARD_READER_2);
			break;
		case PRINTER_1		: 
		case PRINTER_2:     affectedTargets = Set.of(DownloadTarget.PRINTER_1, DownloadTarget.PRINTER_2);
			break;
		default:
			affectedTargets = Set.of(target);
		}
		downloadEntryRepo.transferedForTargets(pdm, affectedTargets)
			.forEach(downloadEntry -> {
				downloadEntry.setStatus(DownloadStatus.OVERWRITTEN);
				logger.info("Download transfered on {}@{} for {} on {} was overwritten.", pdm.getNumber(), pdm.getZone().getArea().getId(), target, downloadEntry.getDownloadConfirmation());
			});
	}
	
	
	/**
	 * Reads length bytes from startOffset of the file at path for the device's single IN_PROGRESS
	 * entry of the target. A missing entry, an IllegalStateException, or more than one matching
	 * entry each yields an empty array instead of an exception.
	 */
	protected byte[] getFilePartData(Pdm pdm, DownloadTarget target, int startOffset, int length, String path) {
		try {
			Optional<DownloadEntry> fwDownloadO = downloadEntryRepo.findByPdmAndTargetAndStatus(pdm, target, DownloadStatus.IN_PROGRESS);
			if (fwDownloadO.isEmpty()) {
				logger.error("Requested download item doesn't exist.");
				return ArrayUtils.EMPTY_BYTE_ARRAY;
			}
			
			DownloadEntry fwDownload = fwDownloadO.get();
			byte[] result = swDataProvider.getSoftwareDataArray(fwDownload.getPlan().getSoftwareDescription(), path, startOffset, length);
			return result;
			
		} catch (IllegalStateException e) {
			logger.error("Cannot read file to download from database", e);
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		} catch (NonUniqueResultException e) {
			logger.error("There is multiple downloads of requested type.");
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		}
	}
	
	@Override
	@Transactional
	public void updateTransferStatus(PdmMessageDto m, DownloadTarget dt) {
		DownloadStatus dsOld = null;
		DownloadStatus dsNew = null;
		// Each message number fixes the status the entry must have now and the status it moves to.
		// Any number outside this switch returns without changing anything.
		switch (m.getMnr()) {
		case StatusConst.PARAMETRIC_CARD_UPLOAD: //config
		case StatusConst.FW_ACTIVATED_CARD_READER://card reader
		case StatusConst.FW_ACTIVATED_PRINTER://printer
						 // These targets get no separate transfer confirmation, so one message
						 // moves the entry straight from IN_PROGRESS to ACTIVATED.
						 dsOld = DownloadStatus.IN_PROGRESS; dsNew = DownloadStatus.ACTIVATED; break;
		case StatusConst.MODEM_UPLOAD: //modem
		case StatusConst.FW_DOWNLOADED: //pdm
		case StatusConst.FW_TRANSFER_SUCCESS: //printer multistep first step					 					
						 dsOld = DownloadStatus.IN_PROGRESS; dsNew = DownloadStatus.TRANSFERRED; break;
		case StatusConst.FW_ACTIVATED: //pdm
		case StatusConst.FW_ACTIVATION_SUCCESS: //printer multistep second step 			

			dsOld = DownloadStatus.TRANSFERRED; dsNew = DownloadStatus.ACTIVATED; break;
		case StatusConst.FW_ACTIVATED_MODEM: //modem multistep second step
			// Replaces the caller's target, so a message whose uty names another device still
			// confirms the modem entry.
			dt = DownloadTarget.MODEM; // this confirmation always refers to the modem
			dsOld = DownloadStatus.TRANSFERRED; dsNew = DownloadStatus.ACTIVATED; break;
		case StatusConst.FW_TRANSFER_FAILURE: //transfer error
			dsOld = DownloadStatus.IN_PROGRESS; dsNew = DownloadStatus.TRANSFER_FAILED; break;
		case StatusConst.FW_ACTIVATION_FAILURE: //activation error
			dsOld = DownloadStatus.TRANSFERRED; dsNew = DownloadStatus.ACTIVATION_FAILED; break;
		default: return;
		}
		try {
			// The entry must be in dsOld. A repeated confirmation therefore finds nothing once the
			// first has moved the entry on, and it is only logged.
			Optional<DownloadEntry> confirmedDownloadO = downloadEntryRepo.findByPdmAndTargetAndStatus(m.getPdm(), dt, dsOld);
			if (confirmedDownloadO.isEmpty()) {
				logger.warn("Download item to confirm doesn't exist.");
				return;
			}
			
			DownloadEntry confirmedDownload = confirmedDownloadO.get();
			
			// Transfer outcomes stamp the download confirmation and activation outcomes stamp the
			// activation confirmation, both with the message time.
			switch (dsNew) {
			case TRANSFERRED: {
				confirmedDownload.setDownloadConfirmation(m.getDatTim());
				logger.info("File '{}' from download plan '{}' successfully downloaded.", confirmedDownload.getPlan().getSoftwareDescription().getFileName(), confirmedDownload.getPlan().getName());
			} break;
			case TRANSFER_FAILED: {
				confirmedDownload.setDownloadConfirmation(m.getDatTim());
				logger.info("File '{}' from download plan '{}' failed to download.", confirmedDownload.getPlan().getSoftwareDescription().getFileName(), confirmedDownload.getPlan().getName());
			} break;			
			case ACTIVATED: {
				confirmedDownload.setActivationConfirmation(m.getDatTim());
				logger.info("File '{}' from download plan '{}' successfully activated.", confirmedDownload.getPlan().getSoftwareDescription().getFileName(), confirmedDownload.getPlan().getName());
			} break;
			case ACTIVATION_FAILED: {
				confirmedDownload.setActivationConfirmation(m.getDatTim());
				logger.info("File '{}' from download plan '{}' failed to activate.", confirmedDownload.getPlan().getSoftwareDescription().getFileName(), confirmedDownload.getPlan().getName());
			} break;
			default:
				throw new IllegalStateException("Download status '" + dsNew.toString() + "' can not be used as confirmation.");
			}
			
			confirmedDownload.setStatus(dsNew);				
			
		} catch (NonUniqueResultException e) {
			// When several entries match the device, target and dsOld, none of them is changed.
			logger.error("There is multiple results for download {}, {}. It usually means data consistency error. Message is ignored.", dt, dsOld);
		}
	}	
	
	@Override
	public String getWanPortHex() {
		// Pads to four hex digits; a null port stays null.
		return StringUtils.leftPad(wanPortHex, 4, "0");
	}

	@Override
	public String getWanIpHex() {
		return wanIpAdressHex;
	}
	
	
	/**
	 * Reverses the four octets and writes each one as two uppercase hex digits, so the last octet
	 * comes first; e.g. an octet of 10 becomes "0A".
	 */
	private void setWanIpAddress(String ipAddressStr) {
		if (InetAddressValidator.getInstance().isValidInet4Address(ipAddressStr)) {
			String[] ipStrParts = StringUtils.split(ipAddressStr, '.');
			ArrayUtils.reverse(ipStrParts);
			
			StringBuilder hexIpAddress = new StringBuilder();
			for (String s : ipStrParts) {
				String ipHexPart = StringUtils.leftPad(Integer.toHexString(Integer.parseInt(s)), 2, '0');
				hexIpAddress.append(ipHexPart);
			}
			
			this.wanIpAdressHex = hexIpAddress.toString().toUpperCase();
		}
		else
			logger.error("Invalid IP address of wan interface '{}'. Please check application configuration: 'pcon.wan.ip'. The firmware update will not work. ", ipAddressStr);
	}
	
	
	private void setWanPort(Integer port) {
		// A missing or out-of-range port only logs an error and leaves wanPortHex null, which
		// disables the request fields in checkDownload.
		if (port == null || !IntegerValidator.getInstance().isInRange(port, 0, 65535)) {
			//If we know class name camel case convention it will be something like FirmwareDownloadServiceTcp or FirmwareDownloadServiceUdp
			String className = this.getClass().getName();
			int lastCapitalLetter = 0;
			// Cuts the class name at its last uppercase letter, e.g. a name ending in Tcp gives
			// "tcp", to name the configuration key in the log.
			for (int i = className.length() - 1; i >= 0; i--) {
				if (Character.isUpperCase(className.charAt(i))) {
					lastCapitalLetter = i;
					break;
				}
			}
			
			String protocolName = className.substring(lastCapitalLetter).toLowerCase();
			logger.error("Invalid IP port of wan interface '{}'. Please check application configuration: wan.{}Port. The firmware update will not work.", port, protocolName);
		} else {
			// Left unpadded here; getWanPortHex and checkDownload pad it to four digits.
			this.wanPortHex = Integer.toHexString(port).toUpperCase();
		}
	}
}
