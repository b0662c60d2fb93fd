/*
 * Carries an update plan between the edit form and putPlan. Jackson fills it from the request body
 * through the no-argument constructor and the setters, and the plan constructor builds the
 * response from a stored plan. The stored download instant is split into a local date and time in
 * the caller's zone, the reverse of how putPlan joins them.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

/** Data elements set by the user on the UI when editing an update plan. */
class UiPlanDefinition {
  /**
   * Null for a plan not yet created, which is how putPlan tells a new plan from an update.
   */
  private Integer id;
  private String name;
  private int area;
  /**
   * PDM ids; when read from a plan, one id per download entry in entry order.
   */
  private List<Integer> pdms;
  private String note;
  private LocalDate downloadDate;
  private LocalTime downloadTime;
  private LocalDate activationDate;
  private SoftwareVersionAndDownloadTarget sw;
  public UiPlanDefinition() {
  }
  @JsonIgnore
  public UiPlanDefinition(DownloadPlan plan, ZoneId timeZone) {
    id = plan.getId();
    name = plan.getName();
    area = plan.getArea().getId();
    pdms = plan.getEntries().stream() //
        .map(entry -> entry.getPdm().getId()) //
        .collect(Collectors.toList());
    note = plan.getNote();
    // The stored offset date-time is read in the given zone before splitting, so a plan stored at
    // 06:00 UTC shows 08:00 for a user at UTC+2.
    var downloadDt = DateTimeUtils.toLocalDateTime(plan.getDownloadTime(), timeZone);
    downloadDate = downloadDt.toLocalDate();
    downloadTime = downloadDt.toLocalTime();
    activationDate = plan.getActivationDate();
    sw = new SoftwareVersionAndDownloadTarget(plan);
  }
  public Integer getId() { return id; }
  public void setId(Integer id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public int getArea() { return area; }
  public void setArea(int area) { this.area = area; }
  public List<Integer> getPdms() { return pdms; }
  public void setPdms(List<Integer> pdms) { this.pdms = pdms; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public LocalDate getDownloadDate() { return downloadDate; }
  public void setDownloadDate(LocalDate downloadDate) { this.downloadDate = downloadDate; }
  public LocalDate getActivationDate() { return activationDate; }
  public void setActivationDate(LocalDate activationDate) { this.activationDate = activationDate; }
  public LocalTime getDownloadTime() { return downloadTime; }
  public void setDownloadTime(LocalTime downloadTime) { this.downloadTime = downloadTime; }
  public SoftwareVersionAndDownloadTarget getSw() { return sw; }
  public void setSw(SoftwareVersionAndDownloadTarget sw) { this.sw = sw; }
}
