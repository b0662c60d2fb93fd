package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.download.DownloadStatus;

import java.util.Optional;

/** Download entry as returned by the /api/pcon/ui/fw-update/plans/{id}/report endpoint.
 * @param pdmId Id of the PDM the software distribution/download was intended for.
 * @param status Status of download.
 * @param planEntryId Database id of this download record.
 */
public record UiDownloadReportEntry(Integer pdmId, DownloadStatus status, Integer planEntryId) {

  /**
   * Status is sent as its enum ordinal, and a null status becomes JSON null instead of throwing.
   * Reordering DownloadStatus changes the values.
   */
  @JsonGetter("status")
  public Integer getStatusJson() {
    return Optional.ofNullable(status()).map(Enum::ordinal).orElse(null);
  }
}
