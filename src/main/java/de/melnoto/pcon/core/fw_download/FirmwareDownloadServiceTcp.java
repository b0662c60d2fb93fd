/*
 * TCP variant of IP firmware download, built from the configured WAN address and TCP port. It
 * answers a device's metadata request with the target, activation date, size and checksum of the
 * next download for the requested uty, and marks that entry IN_PROGRESS. It then serves the file
 * slices the device asks for. The metadata step must come first, because getFilePartData only
 * reads from an entry already in IN_PROGRESS.
 */
package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.integration.ServerResponseBinary;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.core.services.pdm_in.SoftwareDataProvider;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.model.download.SoftwareItem;

import java.time.LocalDate;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("pdmFirmwareDownloadTcp")
public class FirmwareDownloadServiceTcp extends FirmwareDownloadServiceIp {

	private static final Logger logger = LoggerFactory.getLogger(FirmwareDownloadServiceTcp.class);

	/**
	 * A separate provider reference from the superclass field; this one comes from constructor
	 * injection and supplies file metadata.
	 */
	private final SoftwareDataProvider swDataProvider;

	public FirmwareDownloadServiceTcp(WanProps config, SoftwareDataProvider swDataProvider) {
		super(config.getIp(), config.getTcpPort());
		this.swDataProvider = swDataProvider;
	}

	@Override
	@Transactional
	public void addMetaData(PdmMessageDto m, ServerResponseJson response) {
		// get download meta data according to requested uty
		Optional<DownloadEntry> downloadItem = getFirmwareDescription(m.getPdm(), DownloadTarget.fromUty(m.getUty()));

		if (downloadItem.isPresent()) {
			DownloadEntry di = downloadItem.get();
			DownloadPlan plan = di.getPlan();
			SoftwareItem swi = this.swDataProvider.getSoftwareItem(di.getPlan().getSoftwareDescription(), di.getPath());
			appendFwMetaDataToResponse(response, plan.getDownloadTarget(), swi.getLength(), plan.getActivationDate(), swi.getCrc());
			// This status is what lets later getFilePart calls find the entry.
			di.setStatus(DownloadStatus.IN_PROGRESS);
		} else {
			// With nothing queued, the device still gets a well-formed reply: size 0, checksum
			// "0000" and an activation date seven days back.
			logger.warn("Requested download item doesn't exist. Sending fake data.");
			appendFwMetaDataToResponse(response, DownloadTarget.fromUty(m.getUty()), 0, LocalDate.now().minusDays(7),
					"0000");
		}

	}

	private void appendFwMetaDataToResponse(ServerResponseJson response, DownloadTarget dt, int fileSizeInBytes,
			LocalDate activatDate, String crc) {
		response.append("UTY", dt.uty());
		response.append("DGA", activatDate.format(DGA_TIME_FORMATTER));
		// Size as uppercase hex without padding, e.g. 4096 bytes gives "1000".
		response.append("AFB", Integer.toHexString(fileSizeInBytes).toUpperCase());
		response.append("FCC", crc);
	}

	@Override
	@Transactional
	public ServerResponseBinary getFilePart(PdmMessageDto m) {
		// get binary data of file for download to requested target

		DownloadTarget dt = DownloadTarget.fromUty(m.getUty());

		Pdm pdm = m.getPdm();
		// Each part request looks up the next entry again through getFirmwareDescription, which
		// repeats the overwrite marking. If no entry is found, the reply carries an empty payload.
		byte[] data = getFirmwareDescription(pdm, dt).map(
				entry -> getFilePartData(pdm, dt, m.getFsa(), m.getFsi(), entry.getPath()))
				.orElse(ArrayUtils.EMPTY_BYTE_ARRAY);
		return new ServerResponseBinary(data);
	}

}
