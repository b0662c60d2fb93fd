/*
 * Formats histogram headers for a time axis and a duration axis: times drop their seconds,
 * durations show hours and minutes, and counts print as plain integers.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

class TimeDurationTableFormatter implements TableFormatter<LocalTime, Duration> {

    private DateTimeFormatter localTimeFormatter;
    
    public TimeDurationTableFormatter(Locale locale) {
        this.localTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(locale);
    }

    @Override
    public String formatColHeader(LocalTime value) {
        String formattedTime = localTimeFormatter.format(value);
        // Drops the seconds group, so "14:30:00" becomes "14:30".
        formattedTime = formattedTime.replaceAll("(\\D*)(\\d+)(\\D\\d+)(\\D\\d+)(\\D*)", "$1$2$3$5");
        return formattedTime;
    }

    @Override
    public String formatRowHeader(Duration value) {
    	long s = value.getSeconds();
        // Seconds are cut off and hours are not wrapped at a day: 5400 seconds gives "1:30" and
        // 90000 gives "25:00".
        String formattedDuration = String.format("%d:%02d", s / 3600, (s % 3600) / 60);
        return formattedDuration;
    }
    
    @Override
    public String formatCellValue(Integer value) {
        return value.toString();
    }
}
