package de.melnoto.pcon.ui.controllers.reports.payments;

import java.util.List;

/**
 * One row of the ticket sale report by PDM: the row key (year, week, pdm id) and the ticket
 * counts per hour column.
 */
class SaleReportByPdmReportRow extends SaleReportByPdmReportRowHeader {
	private List<Integer> data;

	public SaleReportByPdmReportRow(SaleReportByPdmReportRowHeader header, List<Integer> data) {
		super(header.getYear(), header.getWeek(), header.getPdmId());
		this.data = data;
	}

	public List<Integer> getData() {
		return data;
	}
}
