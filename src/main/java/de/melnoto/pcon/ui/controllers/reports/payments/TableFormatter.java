/*
 * Turns the headers and integer cell counts of a two-dimensional table into strings.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

interface TableFormatter<R, C> {
    String formatRowHeader(C value);

    String formatColHeader(R value);
    
    String formatCellValue(Integer value);
}
