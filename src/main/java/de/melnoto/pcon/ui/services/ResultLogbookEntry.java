/*
 * Plain mutable holder for one logbook result row: identifiers of project, area and PDM, the PDM
 * time and the server time each as a string and an epoch number, an alert type kept as an integer,
 * a PDM timestamp and the text. Accessors only store and return values without checks, so any
 * field may be null.
 */
package de.melnoto.pcon.ui.services;

import java.time.OffsetDateTime;

class ResultLogbookEntry {

  private String projectName;
  private Long   projectId;
  private Integer areaNumber;
  private Long   areaId;
  private Integer   pdmNumber;
  private Long   pdmId;
  /**
   * The PDM time and the server time are each held twice, as text and as an epoch number, and this
   * class does not keep the pairs consistent.
   */
  private String timePdmString;
  private Long timePdmEpoch;
  private String timeServerString;
  private Long timeServerEpoch;
  /**
   * Stored as an integer ordinal, not as an enum value.
   */
  private Integer alertTypeOrdinal;
  private OffsetDateTime pdmTimestamp;
  private String text;

  public String getProjectName() {
    return projectName;
  }
  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
  public Long getProjectId() {
    return projectId;
  }
  public void setProjectId(Long projectId) {
    this.projectId = projectId;
  }
  public Integer getAreaNumber() {
    return areaNumber;
  }
  public void setAreaNumber(Integer areaNumber) {
    this.areaNumber = areaNumber;
  }
  public Long getAreaId() {
    return areaId;
  }
  public void setAreaId(Long areaId) {
    this.areaId = areaId;
  }
  public Integer getPdmNumber() {
    return pdmNumber;
  }
  public void setPdmNumber(Integer pdmNumber) {
    this.pdmNumber = pdmNumber;
  }
  public Long getPdmId() {
    return pdmId;
  }
  public void setPdmId(Long pdmId) {
    this.pdmId = pdmId;
  }
  public String getTimePdmString() {
    return timePdmString;
  }
  public void setTimePdmString(String timePdmString) {
    this.timePdmString = timePdmString;
  }
  public Long getTimePdmEpoch() {
    return timePdmEpoch;
  }
  public void setTimePdmEpoch(Long timePdmEpoch) {
    this.timePdmEpoch = timePdmEpoch;
  }
  public String getTimeServerString() {
    return timeServerString;
  }
  public void setTimeServerString(String timeServerString) {
    this.timeServerString = timeServerString;
  }
  public Long getTimeServerEpoch() {
    return timeServerEpoch;
  }
  public void setTimeServerEpoch(Long timeServerEpoch) {
    this.timeServerEpoch = timeServerEpoch;
  }
  public Integer getAlertTypeOrdinal() {
    return alertTypeOrdinal;
  }
  /**
   * The parameter named alertType is stored as the ordinal.
   */
  public void setAlertTypeOrdinal(Integer alertType) {
    this.alertTypeOrdinal = alertType;
  }
  public OffsetDateTime getPdmTimestamp() {
    return pdmTimestamp;
  }
  public void setPdmTimestamp(OffsetDateTime pdmimestamp) {
    this.pdmTimestamp = pdmimestamp;
  }
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }

}
