package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadTarget;

/** Wrapper for software version and download target (firmware, configuration, ...). */
class SoftwareVersionAndDownloadTarget {
  private int id;
  private DownloadTarget target;
  /** Constructor for an empty version and download target: -1/null. */
  public SoftwareVersionAndDownloadTarget() {
    // -1 marks "no software chosen". target must be set before serialising, because getTargetJson
    // dereferences it.
    this.id = -1;
    this.target = null;
  }
  /** Creates a version wrapper. */
  public SoftwareVersionAndDownloadTarget(DownloadPlan plan) {
    this.id = plan.getSoftwareDescription().getId();
    this.target = plan.getDownloadTarget();
  }
  /**
   * The target travels as its enum ordinal, so reordering the DownloadTarget constants changes the
   * values on the wire.
   */
  @JsonProperty("target")
  public int getTargetJson() {
    return target.ordinal();
  }
  @JsonProperty("target")
  public void setTargetJson(int target) {
    this.target = DownloadTarget.fromOrdinal(target);
  }
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public DownloadTarget getTarget() { return target; }
  public void setTarget(DownloadTarget target) { this.target = target; }
}
