/*
 * Converts a rule into the local date-times shown in the offer reply, using the PDM's time zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Rule data structure for "offer" RTB.
 */
class BonMt2RuleDao {
    
    private LocalDateTime from;
    private LocalDateTime to;
    private LocalDateTime renew;
    private String tariff;

    public BonMt2RuleDao(BonMt2RuleEntity rule, ZoneId timeZone) {
        this.from = DateTimeUtils.toLocalDateTime(rule.getValidFrom(), timeZone);
        this.to = DateTimeUtils.toLocalDateTime(rule.getValidTo(), timeZone);
        // renew is the end plus the tolerance days. For example, an end at 10:00 with tolerance 3
        // gives 10:00 three days later.
        this.renew = to.plusDays(rule.getExpiryToleranceInDays());
        this.tariff = rule.getTariffName();
    }

    public LocalDateTime getFrom() {return from;}
    public LocalDateTime getTo() {return to;}
    public LocalDateTime getRenew() {return renew;}
    public String getTariff() {return tariff;}
    
    
}
