/*
 * Maps one row of control.pdm_log_catalog to a log category whose id the database assigns on
 * insert and whose title the unique constraint keeps distinct.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A category of PDM log lines, unique by title.
 */
@Entity
@Table(name = "pdm_log_catalog", schema = "control")
public class PdmLogCatalog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Short id;

	@Column(name = "title", nullable = false, unique = true)
	private String title;

	public PdmLogCatalog() {
	}

	/**
	 * Leaves the id null; it is filled only once the new category is inserted.
	 */
	public PdmLogCatalog(String title) {
		this.title = title;
	}

	public Short getId() {
		return id;
	}

	public void setId(Short id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
