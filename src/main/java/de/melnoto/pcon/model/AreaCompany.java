/*
 * Maps one row of control.area_company, the invoicing details of an area, keyed by the same number
 * as the area. The mapping holds no relation to Area, so the link is only the equal id value.
 * createDefault builds an unsaved instance from an Area and fills every non-null column.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * The company that runs an area, as printed on invoices. The id is the area's id.
 */
@Entity
@Table(name = "area_company", schema = "control")
public class AreaCompany {

	/**
	 * Not generated; it must equal the area's id to link the two rows.
	 */
	@Id
	@Column(name = "id", nullable = false)
	private Integer id;

	@Column(name = "name")
	private String name;

	@Column(name = "contact")
	private String contact;

	@Column(name = "company_number")
	private String companyNumber;

	@Column(name = "vat_number")
	private String vatNumber;

	/**
	 * Declared non-null, which is why createDefault sets a zero.
	 */
	@Column(name = "vat_percent", nullable = false)
	private BigDecimal vatPercent;

	/**
	 * An invoice cut-off time; createDefault starts it at the epoch.
	 */
	@Column(name = "download_invoice_after")
	private OffsetDateTime downloadInvoiceAfter;

	/**
	 * A company for the area with its name, no contact, no VAT and no invoice cut-off, not yet
	 * saved.
	 */
	public static AreaCompany createDefault(Area area) {
		AreaCompany ac = new AreaCompany();
		// A null area id gives a null id here, which cannot be persisted.
		ac.setId(area.getId());
		ac.setName(area.getName());
		ac.setVatPercent(BigDecimal.ZERO);
		// An empty string rather than null; the company number and VAT number stay null.
		ac.setContact("");
		// The Unix epoch in UTC, the earliest practical instant, so every real time falls after
		// it.
		ac.setDownloadInvoiceAfter(Instant.EPOCH.atOffset(ZoneOffset.UTC));
		return ac;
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

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCompanyNumber() {
		return companyNumber;
	}

	public void setCompanyNumber(String companyNumber) {
		this.companyNumber = companyNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public BigDecimal getVatPercent() {
		return vatPercent;
	}

	public void setVatPercent(BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	public OffsetDateTime getDownloadInvoiceAfter() {
		return downloadInvoiceAfter;
	}

	public void setDownloadInvoiceAfter(OffsetDateTime downloadInvoiceAfter) {
		this.downloadInvoiceAfter = downloadInvoiceAfter;
	}
}
