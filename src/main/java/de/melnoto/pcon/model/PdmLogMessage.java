/*
 * Maps one row of control.pdm_log_message: a log line with its level and text, linked lazily to
 * the PDM that sent it and to its catalog category, and stamped with both the machine's time and
 * the server's time. Apart from id, no column is declared non-nullable, so any of these values may
 * be null.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

/**
 * One line of a PDM's own log, as sent by the machine.
 */
@Entity
@Table(name = "pdm_log_message", schema = "control")
public class PdmLogMessage {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;

	/**
	 * Kept next to serverTime, so the machine's clock and the server's clock can both be read for
	 * the same line.
	 */
	@Column(name = "pdm_time")
	private OffsetDateTime pdmTime;

	@Column(name = "server_time")
	private OffsetDateTime serverTime;

	@Column(name = "level")
	private Short level;

	/**
	 * Loaded only when first used; reading getCatalog().getTitle() after the persistence context
	 * has closed raises a lazy-loading error.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "catalog_id")
	private PdmLogCatalog catalog;

	@Column(name = "text")
	private String text;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

	public OffsetDateTime getPdmTime() {
		return pdmTime;
	}

	public void setPdmTime(OffsetDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	public OffsetDateTime getServerTime() {
		return serverTime;
	}

	public void setServerTime(OffsetDateTime serverTime) {
		this.serverTime = serverTime;
	}

	public Short getLevel() {
		return level;
	}

	public void setLevel(Short level) {
		this.level = level;
	}

	public PdmLogCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(PdmLogCatalog catalog) {
		this.catalog = catalog;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
