/*
 * Collects ticket counts keyed by a (year, week, pdm) row and an hour column, and turns them into
 * a dense grid for display. Rows and columns come out sorted, and tableData fills each missing
 * cell with 0.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class SaleReportByPdm {

	/**
	 * Adding the same row and hour again replaces the earlier count.
	 */
	private Table<SaleReportByPdmReportRowHeader, Integer, Integer> data = TreeBasedTable.create();

	public void addRow(int year, int week, int hour, int pdmId, int count) {
		data.put(new SaleReportByPdmReportRowHeader(year, week, pdmId), hour, count);
	}

	public List<Integer> colHeaders() {
		return data.columnKeySet().stream().sorted().collect(Collectors.toList());
	}

	public List<SaleReportByPdmReportRowHeader> rowHeaders() {
		return data.rowKeySet().stream().sorted().collect(Collectors.toList());
	}

	/**
	 * Each row lists a value for every hour column. For example, with columns 8 and 9 and a row
	 * that has only 9 set to 5, the row becomes [0, 5].
	 */
	public List<SaleReportByPdmReportRow> tableData() {
		List<Integer> colHeaders = colHeaders();
		List<SaleReportByPdmReportRowHeader> rowHeaders = rowHeaders();
		List<SaleReportByPdmReportRow> result = new ArrayList<>(rowHeaders.size());

		for (SaleReportByPdmReportRowHeader rowHeader : rowHeaders) {
			Map<Integer, Integer> rowValues = data.row(rowHeader);
			List<Integer> dataRow = new ArrayList<>(colHeaders.size());
			for (Integer colHeader : colHeaders) {
				dataRow.add(rowValues.getOrDefault(colHeader, 0));
			}
			result.add(new SaleReportByPdmReportRow(rowHeader, dataRow));
		}
		return result;
	}
}
