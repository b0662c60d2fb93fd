package de.melnoto.pcon.ui.controllers.reports.technical;

import java.util.List;

/**
 * This is the response object of energyJson() returning the report rows and the reports aggregation time unit.
 */
class UiEnergyReport {

    /**
     * Set once in the constructor and exposed through getters only. aggregation holds the
     * lowercase grouping name, e.g. "month".
     */
    private List<UiEnergyReportRow> table;
    private String aggregation;

    public UiEnergyReport(List<UiEnergyReportRow> table, String aggregation) {
        this.table = table;
        this.aggregation = aggregation;
    }

    public List<UiEnergyReportRow> getTable() {
        return table;
    }

    public String getAggregation() {
        return aggregation;
    }
}
