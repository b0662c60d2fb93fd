/*
 * Static JPA metamodel for AreaCompany, giving name strings and typed handles for its scalar
 * attributes: name, contact, company and VAT numbers, VAT percentage and a time value. The handles
 * stay null until the persistence provider initializes them.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@StaticMetamodel(AreaCompany.class)
public abstract class AreaCompany_ {

	/**
	 * Each value must equal the matching field name in AreaCompany exactly.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String CONTACT = "contact";
	public static final String COMPANY_NUMBER = "companyNumber";
	public static final String VAT_NUMBER = "vatNumber";
	public static final String VAT_PERCENT = "vatPercent";
	public static final String DOWNLOAD_INVOICE_AFTER = "downloadInvoiceAfter";

	public static volatile EntityType<AreaCompany> class_;
	public static volatile SingularAttribute<AreaCompany, Integer> id;
	public static volatile SingularAttribute<AreaCompany, String> name;
	public static volatile SingularAttribute<AreaCompany, String> contact;
	public static volatile SingularAttribute<AreaCompany, String> companyNumber;
	public static volatile SingularAttribute<AreaCompany, String> vatNumber;	
	/**
	 * A BigDecimal attribute, so Criteria comparisons on it take BigDecimal arguments.
	 */
	public static volatile SingularAttribute<AreaCompany, BigDecimal> vatPercent;
	public static volatile SingularAttribute<AreaCompany, OffsetDateTime> downloadInvoiceAfter;	
}
