package de.melnoto.pcon.ui.controllers.reports.technical;

/**
 * Aggregation levels when assembling report data.
 */
enum ReportAggregation {
    /**
     * Each level matches one grouping query in EnergyReportRepository.
     */
    DAY, MONTH, YEAR
}
