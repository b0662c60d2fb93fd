/*
 * Mutable holder for one logbook result row: project, area and pdm identifiers and numbers, a pdm
 * time and a server time, each kept as a string and as a Long, an alert type ordinal, a pdm
 * timestamp and a text. Each field has a plain getter and setter.
 */
package de.melnoto.pcon.config.security.auth;

import java.time.OffsetDateTime;

/**
 * There is no constructor with arguments and no validation, so every field stays null until its
 * setter runs. The class is package-private.
 */
class ResultLogbookEntry {
    private String projectName;
    private Long projectId;
    private Integer areaNumber;
    private Long areaId;
    private Integer pdmNumber;
    private Long pdmId;
    private String timePdmString;
    /**
     * Each time is held twice, as a String and as a Long, and the setters do not keep the two in
     * step.
     */
    private Long timePdmEpoch;
    private String timeServerString;
    private Long timeServerEpoch;
    /**
     * A plain Integer with no range check when set; the setter's parameter name differs from the
     * field but assigns it.
     */
    private Integer alertTypeOrdinal;
    /**
     * Separate from the string and epoch fields; nothing in this class derives one from another.
     */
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
