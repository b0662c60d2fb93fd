package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.AreaCompany;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Toll UI object to display an area company.
 */
public record UiAreaCompany(String name, String contact, String companyNr, String vatNr, BigDecimal vat,
		LocalDate invoiceFrom) {
	/**
	 * Create an area from a entity.
	 * @param areaCompany Entity to use.
	 * @param areaTimeZone Time zone of the area: invoiceFrom is the area-local date of downloadInvoiceAfter.
	 * @return Converted object.
	 */
	public static UiAreaCompany fromEntity(AreaCompany areaCompany, ZoneId areaTimeZone) {
		// Maps company number, VAT number and VAT percent onto the shorter record names companyNr,
		// vatNr and vat.
		return new UiAreaCompany(areaCompany.getName(), areaCompany.getContact(), areaCompany.getCompanyNumber(),
				areaCompany.getVatNumber(), areaCompany.getVatPercent(),
				areaCompany.getDownloadInvoiceAfter() == null ? null
						: areaCompany.getDownloadInvoiceAfter().atZoneSameInstant(areaTimeZone).toLocalDate());
	}
}
