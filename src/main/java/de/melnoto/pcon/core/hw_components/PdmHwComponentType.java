/*
 * Lists the hardware component types of a PDM, each optionally linked to a download target; a type
 * counts as updatable exactly when it has one.
 */
package de.melnoto.pcon.core.hw_components;

import de.melnoto.pcon.model.download.DownloadTarget;

/**
 * Defines component types (CPU, printer, wlan modem, etc.) of a PDM.
 */
enum PdmHwComponentType {
  PDM_CFG(DownloadTarget.CONFIG),
  PDM_DEV(DownloadTarget.PDM),
  /**
   * Declared without a target, so isUpdatable is false here, as for the other types without one.
   */
  CPU_DEV,
  MODEM_DEV(DownloadTarget.MODEM),
  PRINTER_1_DEV(DownloadTarget.PRINTER_1),
  /**
   * Device and config of one printer share the same target.
   */
  PRINTER_1_CFG(DownloadTarget.PRINTER_1),
  PRINTER_2_DEV(DownloadTarget.PRINTER_2),
  PRINTER_2_CFG(DownloadTarget.PRINTER_2),
  CARD_READER_1_DEV(DownloadTarget.CARD_READER_1),
  CARD_READER_2_DEV(DownloadTarget.CARD_READER_2),
  COIN_SELECTOR_DEV,
  COIN_SELECTOR_CFG(DownloadTarget.COIN_SELECTOR_DATA),
  BNA_DEV,
  DISPLAY_DEV(DownloadTarget.DISPLAY),
  SD_CARD_DEV,
  SOLAR_BOOSTER_DEV;

  private DownloadTarget downloadTarget;

  PdmHwComponentType() {
    this.downloadTarget = null;
  }

  PdmHwComponentType(DownloadTarget downloadTarget) {
    this.downloadTarget = downloadTarget;
  }

  public boolean isUpdatable() {
    return this.downloadTarget != null;
  }

  /**
   * Returns null for types declared without a target.
   */
  public DownloadTarget downloadTarget() {
    return downloadTarget;
  }
}
