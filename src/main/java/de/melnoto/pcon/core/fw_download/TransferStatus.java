package de.melnoto.pcon.core.fw_download;

/**
 * Only DONE releases a download. Every other state keeps it registered or counted.
 */
enum TransferStatus {
	/** wait for CellId box */
	WIW,
	/** pdm ask for meta data */
	META_DATA,
	/** meta data delivered - pdm is loading file */
	DATA,
	/** data/file loaded */
	DONE
}
