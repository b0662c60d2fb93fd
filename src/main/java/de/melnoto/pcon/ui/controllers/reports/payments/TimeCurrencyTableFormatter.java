/*
 * Formats histogram headers for a time axis and an amount axis: times use the medium localized
 * time style with seconds removed, amounts go through the currency formatter without a symbol, and
 * counts print as plain integers.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import de.melnoto.pcon.ui.services.I18nService;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

class TimeCurrencyTableFormatter implements TableFormatter<LocalTime, BigDecimal> {

    private DateTimeFormatter localTimeFormatter;
    
    private I18nService i18nService;
    
    public TimeCurrencyTableFormatter(I18nService i18nService) {
        // The user's locale is read once here, so this instance keeps the locale in effect when it
        // was created.
        this.localTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(i18nService.getUserLocale());
        this.i18nService = i18nService;
    }

    @Override
    public String formatColHeader(LocalTime value) {
        String formattedTime = localTimeFormatter.format(value);
        // Keeps the first two number groups and drops the third along with its separator, so
        // "14:30:00" becomes "14:30"; text with fewer than three number groups is left unchanged.
        formattedTime = formattedTime.replaceAll("(\\D*)(\\d+)(\\D\\d+)(\\D\\d+)(\\D*)", "$1$2$3$5");
        return formattedTime;
    }

    @Override
    public String formatRowHeader(BigDecimal value) {
    	String formattedCurrency = i18nService.formatCurrencyWithoutSymbol(value.doubleValue());
        return formattedCurrency;
    }
    
    @Override
    public String formatCellValue(Integer value) {
        return value.toString();
    }
}
