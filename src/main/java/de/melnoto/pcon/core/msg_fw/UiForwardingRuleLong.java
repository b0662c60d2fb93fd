/*
 * Mutable JSON bean that carries a forwarding rule to and from the UI. The entity constructor
 * copies the rule, turning null lists into sets and days of week into ISO numbers. The no-argument
 * constructor and the setters serve deserialization. Alert types travel in JSON as enum ordinals
 * through getAlertsJson and setAlertsJson.
 */
package de.melnoto.pcon.core.msg_fw;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * DTO for JSON data that is exchanged with UI.
 */
class UiForwardingRuleLong {
  
  /**
   * Boxed so it can hold null, unlike area, which always carries a primitive area id.
   */
  private Integer id;
  private int area;
  private String name;
  private boolean enabled;
  private String receivers;
  private Set<Integer> pdmNumbers;
  private Set<Integer> messageNumbers;
  private Set<AlertType> alerts;
  /**
   * ISO day numbers from DayOfWeek.getValue: 1 is Monday and 7 is Sunday.
   */
  private Set<Integer> days;
  
  /**
   * from and to are copied unchanged from the rule's begin and end times and may be null.
   */
  private LocalTime from;
  private LocalTime to;
  
  /**
   * All set fields stay null until their setters run.
   */
  public UiForwardingRuleLong() {
  }
  
  public UiForwardingRuleLong(MessageForwardingRule rule) {
    this.id = rule.getId();
    this.area = rule.getArea().getId();
    this.name = rule.getName();
    this.enabled = rule.isActive();
    // A null list becomes an empty set, and duplicates collapse, so [3,3,5] becomes {3,5}.
    this.pdmNumbers = Optional.ofNullable(rule.getPdmNumbers()).orElse(List.of()).stream().collect(Collectors.toSet());
    this.messageNumbers = Optional.ofNullable(rule.getMessageNumbers()).orElse(List.of()).stream().collect(Collectors.toSet());
    this.alerts = Optional.ofNullable(rule.getAlertTypes()).orElse(List.of()).stream().collect(Collectors.toSet());
    this.receivers = rule.getReceivers();
    this.from = rule.getTimeBegin();
    this.to = rule.getTimeEnd();
    // Maps each day to its number, so [MONDAY, SUNDAY] becomes {1,7}.
    this.days = Optional.ofNullable(rule.getDaysOfWeek()).orElse(List.of()).stream().map(DayOfWeek::getValue).collect(Collectors.toSet());
  }
  
  /**
   * Writes each alert type as its ordinal, so the first declared constant becomes 0. The list
   * order follows set iteration, and reordering the enum constants changes the JSON values.
   */
  @JsonGetter("alerts")
  public List<Integer> getAlertsJson() {
    return alerts.stream()
        .map(Enum::ordinal)
        .collect(Collectors.toList());
  }
  
  /**
   * Replaces the whole set. A null list gives an empty set, and each integer is mapped back
   * through AlertType.fromOrdinal.
   */
  @JsonSetter("alerts")
  public void setAlertsJson(List<Integer> alerts) {
    if (alerts != null) {
      this.alerts = alerts.stream().map(i -> AlertType.fromOrdinal(i)).collect(Collectors.toSet());
    } else {
      this.alerts = Set.of();
    }
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getArea() {
    return area;
  }

  public void setArea(int area) {
    this.area = area;
  }

  public String getReceivers() {
    return receivers;
  }

  public void setReceivers(String receivers) {
    this.receivers = receivers;
  }

  public Set<Integer> getPdmNumbers() {
    return pdmNumbers;
  }

  public void setPdmNumbers(Set<Integer> pdmNumbers) {
    this.pdmNumbers = pdmNumbers;
  }

  public Set<Integer> getMessageNumbers() {
    return messageNumbers;
  }

  public void setMessageNumbers(Set<Integer> messageNumbers) {
    this.messageNumbers = messageNumbers;
  }

  public Set<AlertType> getAlerts() {
    return alerts;
  }

  public void setAlerts(Set<AlertType> alerts) {
    this.alerts = alerts;
  }

  public Set<Integer> getDays() {
    return days;
  }

  public void setDays(Set<Integer> days) {
    this.days = days;
  }

  public LocalTime getFrom() {
    return from;
  }

  public void setFrom(LocalTime from) {
    this.from = from;
  }

  public LocalTime getTo() {
    return to;
  }

  public void setTo(LocalTime to) {
    this.to = to;
  }

}
