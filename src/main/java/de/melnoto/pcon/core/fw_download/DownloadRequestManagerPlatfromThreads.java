package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.model.Pdm;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class DownloadRequestManagerPlatfromThreads implements DownloadRequestManager {

	private int maxDownloads;
	/**
	 * Entries older than this duration will be cleaned up.
	 */
	private Duration downloadTimeout;
	private Clock clock;

	/**
	 * pdm id -> DownloadReservation
	 */
	private Map<Integer, DownloadReservation> downloadRegister;

	/**
	 * Initialize the download register with predefined size.
	 *
	 * @param downloadTimeout Download requests takes this duration should they started (in {@link #canDownloadStart()} and not terminated.
	 */
	public DownloadRequestManagerPlatfromThreads(int maxDownloads, Duration downloadTimeout) {
		// The map is presized to maxDownloads entries.
		this.downloadRegister = Collections.synchronizedMap(HashMap.newHashMap(maxDownloads));

		this.maxDownloads = maxDownloads;
		this.downloadTimeout = downloadTimeout;
		clock = Clock.systemUTC();
	}

	public boolean canDownloadStart() {
		// Purging first lets timed-out reservations free slots. With a 10 minute timeout, an entry
		// created 11 minutes ago no longer counts.
		cleanStaleEntries();

		// Nothing is reserved here. A slot is taken only when updateState first registers the PDM.
		return downloadRegister.size() < maxDownloads;
	}

	public int numberOfActiveDownloads() {
		return downloadRegister.size();
	}

	public void updateState(Pdm pdm, TransferStatus status) {

		if (status == TransferStatus.DONE) {
			downloadRegister.remove(pdm.getId());

		} else {
			// put new entries in the register. With DONE status they should not be added.
			DownloadReservation dr = this.downloadRegister.computeIfAbsent(pdm.getId(), k -> new DownloadReservation(
					pdm.getNumber(),
					pdm.getZone().getArea().getId(),
					LocalDateTime.now(clock)));

			dr.setStatus(status);
		}
	}

	@Override
	public int getMaxDownloads() {
		return maxDownloads;
	}

	private void cleanStaleEntries() {
		LocalDateTime now = LocalDateTime.now(clock);

		downloadRegister.entrySet().removeIf(e -> e.getValue().getStatus().equals(TransferStatus.DONE)
				|| Duration.between(e.getValue().getUpdated(), now).compareTo(downloadTimeout) > 0);
	}

	void setClock(Clock clock) {
		this.clock = clock;
	}

	Clock getClock() {
		return clock;
	}
}
