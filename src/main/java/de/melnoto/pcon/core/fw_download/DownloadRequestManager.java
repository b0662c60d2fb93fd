package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.model.Pdm;

/**
 * Callers ask canDownloadStart before a download and report every state change of the PDM through
 * updateState.
 */
interface DownloadRequestManager {

	/** Initialize a new download request.
	 *
	 * @return always true if new implementation based on virtual threads. Number of downloads is controlled by the
	 * callers thread which blocks after a while if the downloads are taking too long.
	 * Otherwise true is returned if the number of active downloads is less than the maximal allowed.
	 */
	boolean canDownloadStart();

	int numberOfActiveDownloads();

	/**
	 * Updates the transfer state of a pdm in order to:
	 * <ul>
	 *  <li>keep track of finished downloads</li>
	 *  <li>remove stale requests (per {@link #canDownloadStart() return value})</li>
	 * </ul>
	 *
	 * @param pdm whose transfer state changed
	 * @param s current status of the transfer for the pdm
	 */
	void updateState(Pdm pdm, TransferStatus s);

	int getMaxDownloads();

}
