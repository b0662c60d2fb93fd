package de.melnoto.pcon.features.bonus.basic.common;

import de.melnoto.pcon.features.bonus.AppliedBonus;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Data transfer object for bonus usage statistics.
 * <p>Can be constructed from {@link AppliedBonus}.
 * <p> Records used in the zone, user context.
 */
public class UiGivenBonus {

    /** the recorded license plate.*/
    private String lpn;

    /** time when the bonus was given. */
    private LocalDateTime from;

    /** the calculated end time of the given bonus. */
    private LocalDateTime to;

    /** the full length of the parking period in minutes. */
    private long parkingTime;

    /** time in minutes. */
    private long bonusTime;

    public UiGivenBonus() {
    }

    public UiGivenBonus(String lpn, LocalDateTime from,
            LocalDateTime to, Duration parkingTime,
            Duration bonusTime) {
        this.lpn = lpn;
        this.from = from;
        this.to = to;
        // A null duration becomes 0 minutes instead of failing.
        this.parkingTime = parkingTime != null ? parkingTime.toMinutes() : 0;
        this.bonusTime = bonusTime != null ? bonusTime.toMinutes() : 0;
    }

    /**
     * Payment times are converted into the caller's time zone. With protectGdprFields the plate is
     * replaced by an empty string, not null.
     */
    public UiGivenBonus(AppliedBonus bonus, ZoneId userTimeZone, boolean protectGdprFields) {
        PaymentTransaction p = bonus.getPayment();
        this.lpn = protectGdprFields ? "" : p.getLpn();
        this.from = DateTimeUtils.toLocalDateTime(p.getId().getPdmTime(), userTimeZone);
        this.to = DateTimeUtils.toLocalDateTime(p.getParkEndTime(), userTimeZone);
        // The start is cut to whole minutes first, so 10:00:45 to 11:30 gives 90 minutes rather
        // than 89.
        this.parkingTime = Duration.between(
                p.getId().getPdmTime().truncatedTo(ChronoUnit.MINUTES), p.getParkEndTime()
        ).toMinutes();
        // Unlike the other constructor, this requires a non-null duration. toMinutes drops
        // leftover seconds.
        this.bonusTime =  bonus.getDuration().toMinutes();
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

    public long getParkingTime() {
        return parkingTime;
    }

    public void setParkingTime(long parkingTime) {
        this.parkingTime = parkingTime;
    }

    public long getBonusTime() {
        return bonusTime;
    }

    public void setBonusTime(long bonusTime) {
        this.bonusTime = bonusTime;
    }
}
