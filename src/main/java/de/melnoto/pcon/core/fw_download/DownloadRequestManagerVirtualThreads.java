/*
 * Counts active downloads without limiting them: each start check adds one to a shared atomic
 * counter, and each DONE update takes one away.
 */
package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.model.Pdm;

import java.util.concurrent.atomic.AtomicInteger;

class DownloadRequestManagerVirtualThreads implements DownloadRequestManager {

	private int maxDownloads;
	private AtomicInteger activeDownloadsCount;

	public DownloadRequestManagerVirtualThreads() {
		activeDownloadsCount = new AtomicInteger();
	}

	@Override
	public boolean canDownloadStart() {
		// Counts the download as started before returning true, so each call needs one matching
		// DONE update or the count stays raised.
		activeDownloadsCount.incrementAndGet();
		return true;
	}

	@Override
	public int numberOfActiveDownloads() {
		return activeDownloadsCount.get();
	}

	@Override
	public void updateState(Pdm pdm, TransferStatus status) {
		if (status == TransferStatus.DONE) {
			activeDownloadsCount.decrementAndGet();
		}
	}

	@Override
	public int getMaxDownloads() {
		return maxDownloads;
	}

}
