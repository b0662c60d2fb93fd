/*
 * Copies a hardware device's target, model and software version for the hardware tree, and JSON
 * gets the target as its enum ordinal.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PdmHwDevice;
import de.melnoto.pcon.model.download.DownloadTarget;

import java.util.Objects;

class UiHwTreeComponent {
  private DownloadTarget type;
  private String hw;
  private String sw;
  public UiHwTreeComponent(PdmHwDevice device) {
    this.type = device.getTarget();
    this.hw = device.getModel();
    this.sw = device.getVersion();
    // A null target throws NullPointerException; for CONFIG devices whose model starts with
    // "V1.00_crc" the model is reported as "PDM7".
    if (DownloadTarget.CONFIG.equals(Objects.requireNonNull(type)) && hw.startsWith("V1.00_crc")) {
      hw = "PDM7";
    }
  }
  @JsonProperty("type")
  public int getTypeJson() {
    return type.ordinal();
  }
  public DownloadTarget getType() { return type; }
  public void setType(DownloadTarget type) { this.type = type; }
  public String getHw() { return hw; }
  public void setHw(String hw) { this.hw = hw; }
  public String getSw() { return sw; }
  public void setSw(String sw) { this.sw = sw; }
}
