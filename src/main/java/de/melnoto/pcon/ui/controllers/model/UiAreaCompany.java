package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.AreaCompany;

import java.math.BigDecimal;

/**
 * Toll UI object to display an area company.
 */
public record UiAreaCompany(String name, String contact, String companyNr, String vatNr, BigDecimal vat) {
	/**
	 * Create an area from a entity.
	 * @param areaCompany Entity to use.
	 * @return Converted object.
	 */
	public static UiAreaCompany fromEntity(AreaCompany areaCompany) {
		// Maps company number, VAT number and VAT percent onto the shorter record names companyNr,
		// vatNr and vat.
		return new UiAreaCompany(areaCompany.getName(), areaCompany.getContact(), areaCompany.getCompanyNumber(),
				areaCompany.getVatNumber(), areaCompany.getVatPercent());
	}
}
