/*
 * Lifecycle states of a download entry, persisted by constant name.
 */
package de.melnoto.pcon.model.download;

public enum DownloadStatus {
    QUEUED,
    IN_PROGRESS,
    TRANSFERRED,
    ACTIVATED,
    TRANSFER_FAILED,
    ACTIVATION_FAILED,
    ABORTED,
    OVERWRITTEN
}
