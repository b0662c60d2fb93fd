/*
 * Row key for the per-pdm sales table, made of year, week and pdm id. It orders by year, then
 * week, then pdm id, and its equals and hashCode use the same three fields. This keeps equality
 * consistent with compareTo, which the sorted table relies on to merge rows.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.util.Comparator;
import java.util.Objects;

class SaleReportByPdmReportRowHeader implements Comparable<SaleReportByPdmReportRowHeader> {
	private int year;
	private int week;
	private int pdmId;

	/**
	 * In one year, week 5 with pdm 9 sorts before week 6 with pdm 1, because pdm id decides only
	 * ties of year and week.
	 */
	public static final Comparator<SaleReportByPdmReportRowHeader> timeComparator = Comparator.comparing(SaleReportByPdmReportRowHeader::getYear)
			.thenComparing(Comparator.comparing(SaleReportByPdmReportRowHeader::getWeek)).thenComparing(Comparator.comparing(SaleReportByPdmReportRowHeader::getPdmId));

	public SaleReportByPdmReportRowHeader(int year, int week, int pdmId) {
		super();
		this.year = year;
		this.week = week;
		this.pdmId = pdmId;
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	public int getPdmId() {
		return pdmId;
	}

	@Override
	public int compareTo(SaleReportByPdmReportRowHeader o) {
		return timeComparator.compare(this, o);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares.
		return Objects.hash(pdmId, week, year);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SaleReportByPdmReportRowHeader)) {
			return false;
		}
		SaleReportByPdmReportRowHeader other = (SaleReportByPdmReportRowHeader) obj;
		return pdmId == other.pdmId && week == other.week && year == other.year;
	}

	@Override
	public String toString() {
		return "SaleReportByPdmReportRowHeader [year=" + year + ", week=" + week + ", pdmId=" + pdmId + "]";
	}
}
