package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.download.DownloadStatus;

/** For /api/pcon/ui/fw-update/plans/entries. Maps into the DownloadEntry entity.
  * @param entryId Database id of the DownloadEntry (JsonProperty: "id")
  * @param state Next state of the DownloadEntry (JsonProperty: "state")
  */
record UiPlanEntryState(//
    @JsonProperty("id") int entryId, //
    DownloadStatus state) {
}
