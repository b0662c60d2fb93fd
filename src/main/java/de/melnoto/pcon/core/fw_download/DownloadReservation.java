/*
 * Records one pdm's download: its pdm number, area number, creation time and current transfer
 * status, which starts at META_DATA.
 */
package de.melnoto.pcon.core.fw_download;

import java.time.LocalDateTime;

class DownloadReservation {

	private int pdmNumber;
	private int areaNumber;
	private LocalDateTime created;
	private LocalDateTime updated;
	private TransferStatus status;


    public DownloadReservation(int pdmNr, int areaNr, LocalDateTime created) {
    	this.created = created;
    	// updated starts equal to created, and setStatus does not change it.
    	this.updated = created;
    	this.areaNumber = areaNr;
    	this.pdmNumber = pdmNr;
   		this.status = TransferStatus.META_DATA;
    }

	public int getPdmNumber() {
		return pdmNumber;
	}

	public int getAreaNumber() {
		return areaNumber;
	}

	public LocalDateTime getCreated() {
		return created;
	}

	public LocalDateTime getUpdated() {
		return updated;
	}

	public TransferStatus getStatus() {
		return status;
	}

	public void setStatus(TransferStatus status) {
		this.status = status;
	}
}
