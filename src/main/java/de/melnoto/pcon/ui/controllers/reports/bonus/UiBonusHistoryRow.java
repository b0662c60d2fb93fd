/*
 * Flat row for the JSON bonus history, built from one payment: local start and end times, whole
 * minutes paid, and the first bonus's minutes. The getters expose the fields to the JSON response.
 */
package de.melnoto.pcon.ui.controllers.reports.bonus;

import de.melnoto.pcon.model.PaymentTransaction;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

class UiBonusHistoryRow {

    private Integer pdm;
    private String lpn;
    private LocalDateTime from;
    private LocalDateTime to;
    private long payedTime;
    private long bonusTime;

    public UiBonusHistoryRow(PaymentTransaction pt, ZoneId timeZone, boolean protectGdprData) {
        // Takes the PDM's id, not its number as the Excel export does.
        this.pdm = pt.getId().getPdm().getId();
        this.lpn = protectGdprData ? "" : pt.getLpn();
        // withZoneSameInstant keeps the instant and changes only the wall clock, so 08:00 at
        // offset +00:00 becomes 10:00 in Europe/Berlin during summer time.
        this.from = pt.getId().getPdmTime().toZonedDateTime().withZoneSameInstant(timeZone).toLocalDateTime();
        this.to = pt.getParkEndTime().toZonedDateTime().withZoneSameInstant(timeZone).toLocalDateTime();
        // Minutes between the from and to instants, truncated toward zero, so 10:00 to 11:29:59 gives
        // 89.
        this.payedTime = Duration.between(pt.getId().getPdmTime(), pt.getParkEndTime()).toMinutes();
        // Only the first element of the bonus list counts, truncated to whole minutes.
        this.bonusTime = pt.getBonus().get(0).getDuration().toMinutes();
    }

    public Integer getPdm() {
        return pdm;
    }

    public void setPdm(Integer pdm) {
        this.pdm = pdm;
    }

    public String getLpn() {
        return lpn;
    }

    public void setLpn(String lpn) {
        this.lpn = lpn;
    }

    public LocalDateTime getFrom() {
        return from;
    }

    public void setFrom(LocalDateTime from) {
        this.from = from;
    }

    public LocalDateTime getTo() {
        return to;
    }

    public void setTo(LocalDateTime to) {
        this.to = to;
    }

    public long getPayedTime() {
        return payedTime;
    }

    public void setPayedTime(long paydTime) {
        this.payedTime = paydTime;
    }

    public long getBonusTime() {
        return bonusTime;
    }

    public void setBonusTime(long bonusTime) {
        this.bonusTime = bonusTime;
    }
}
