/*
 * Maps one row of control.bonus_gate_ticket: a ticket number with its arrival time, validity
 * window, type, free-form data and two lists of flag strings, all tied to a zone. The table-level
 * unique constraint on ticket_number and zone_id makes the database reject a second row with the
 * same number in the same zone. The same number may still appear in another zone.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.model.zone.Zone;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Ticket present behind the gates of a zone; the ticket number is unique in the zone.
 */
@Entity
@Table(name = "bonus_gate_ticket", schema = "control",
		uniqueConstraints = @UniqueConstraint(name = "uk_bonus_gate_ticket__ticket_zone", columnNames = {"ticket_number", "zone_id"}))
class PresentTicketEntity {

	// Identity-generated; null until the row is inserted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	// Unique only together with zone_id, as the table constraint declares.
	@Column(name = "ticket_number")
	private String ticketNumber;

	// Kept apart from the validity window, so the arrival time and the validity window are
	// separate values.
	@Column(name = "arrival")
	private OffsetDateTime arrival;

	@Column(name = "valid_from")
	private OffsetDateTime validFrom;

	@Column(name = "valid_to")
	private OffsetDateTime validTo;

	// A free string; no enum or set of allowed values is enforced here.
	@Column(name = "type")
	private String type;

	// Opaque text; nothing in this entity reads or checks its format.
	@Column(name = "data")
	private String data;

	// JdbcTypeCode ARRAY maps the list onto a single SQL array column rather than a join table.
	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "flags_allowed")
	private List<String> flagsAllowed;

	// Also an array column; nothing here requires the enabled flags to be a subset of the allowed
	// ones.
	@JdbcTypeCode(SqlTypes.ARRAY)
	@Column(name = "flags_enabled")
	private List<String> flagsEnabled;

	// Part of the unique key with ticket_number.
	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public OffsetDateTime getArrival() {
		return arrival;
	}

	public void setArrival(OffsetDateTime arrival) {
		this.arrival = arrival;
	}

	public OffsetDateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(OffsetDateTime validFrom) {
		this.validFrom = validFrom;
	}

	public OffsetDateTime getValidTo() {
		return validTo;
	}

	public void setValidTo(OffsetDateTime validTo) {
		this.validTo = validTo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public List<String> getFlagsAllowed() {
		return flagsAllowed;
	}

	// The given list reference is stored as is, without a copy.
	public void setFlagsAllowed(List<String> flagsAllowed) {
		this.flagsAllowed = flagsAllowed;
	}

	public List<String> getFlagsEnabled() {
		return flagsEnabled;
	}

	public void setFlagsEnabled(List<String> flagsEnabled) {
		this.flagsEnabled = flagsEnabled;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
