/*
 * Maps control.msgfw_rule: a named rule owned by a user and tied to an area. It holds a receivers
 * string, a language tag, an active flag, filter lists for PDM numbers, message numbers, alert
 * types and weekdays, and a daily time window. The four lists use Hibernate's array JDBC type, so
 * each one is a single column value of the rule row and is read and written with it. Both links
 * are lazy and loaded only on first use.
 */
package de.melnoto.pcon.model.msgfw;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A rule that forwards status messages of an area to receivers by mail or SMS. The lists are
 * stored as array columns, not as collection tables.
 */
@Entity
@Table(name = "msgfw_rule", schema = "control")
public class MessageForwardingRule {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	@Column(name = "name")
	private String name;

	/**
	 * One string column; any splitting into several receivers is left to the code that reads it.
	 */
	@Column(name = "receivers")
	private String receivers;

	@Column(name = "language_tag")
	private String languageTag;

	/**
	 * Boxed, so isActive() may return null; unboxing it in a condition needs a null check.
	 */
	@Column(name = "active")
	private Boolean active;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "area_id")
	private Area area;

	/**
	 * Owning side of User.msgfwRules; setting this field is what writes user_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private User user;

	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "pdm_numbers")
	private List<Integer> pdmNumbers;

	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "message_numbers")
	private List<Integer> messageNumbers;

	/**
	 * Each alert type is stored by its constant name inside the array, so renaming an AlertType
	 * constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "alert_types")
	private List<AlertType> alertTypes;

	/**
	 * Stored by DayOfWeek names, MONDAY to SUNDAY, inside the array.
	 */
	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "days_of_week")
	private List<DayOfWeek> daysOfWeek;

	/**
	 * A plain time of day with no date or zone. Nothing here requires timeBegin to be before
	 * timeEnd.
	 */
	@Column(name = "time_begin")
	private LocalTime timeBegin;

	@Column(name = "time_end")
	private LocalTime timeEnd;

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

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getLanguageTag() {
		return languageTag;
	}

	public void setLanguageTag(String languageTag) {
		this.languageTag = languageTag;
	}

	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Integer> getPdmNumbers() {
		return pdmNumbers;
	}

	public void setPdmNumbers(List<Integer> pdmNumbers) {
		this.pdmNumbers = pdmNumbers;
	}

	public List<Integer> getMessageNumbers() {
		return messageNumbers;
	}

	public void setMessageNumbers(List<Integer> messageNumbers) {
		this.messageNumbers = messageNumbers;
	}

	public List<AlertType> getAlertTypes() {
		return alertTypes;
	}

	public void setAlertTypes(List<AlertType> alertTypes) {
		this.alertTypes = alertTypes;
	}

	public List<DayOfWeek> getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(List<DayOfWeek> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public LocalTime getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(LocalTime timeBegin) {
		this.timeBegin = timeBegin;
	}

	public LocalTime getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(LocalTime timeEnd) {
		this.timeEnd = timeEnd;
	}
}
