/*
 * Base for time categories grouping sales rows, ordered by subclasses, with an overridable
 * localized label.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.util.Locale;

abstract class SaleReportRowCategory implements Comparable<SaleReportRowCategory> {
	
	public String toLocaleString(Locale locale){
		return this.toString();
	}
}
