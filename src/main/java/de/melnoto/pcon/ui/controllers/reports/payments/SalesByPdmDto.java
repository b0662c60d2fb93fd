/*
 * Getter-only row shape: calendar year, week, hour, an id and a count.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

interface SalesByPdmDto {
	
	public int getCalYear();
	
	public int getCalWeek();
	
	public int getCalHour();
	
	public int getPdmId();
	
	public int getTicCount();
}
