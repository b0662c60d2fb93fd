/*
 * Flattens a disposable bonus row into a UI record. Its three timestamps are shifted into a
 * caller-given time zone, the duration becomes whole minutes, and the consumer link becomes a used
 * flag.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * UI row of a disposable bonus code; times in the user's time zone, duration in minutes.
 */
record BonDisUiBonus(
        Integer id,
        String code,
        Long duration,
        BigDecimal discount,
        String tariff,
        LocalDateTime validFrom,
        LocalDateTime validTo,
        LocalDateTime created,
        boolean used) {

    /**
     * Every timestamp goes through DateTimeUtils.toLocalDateTime with the same zone, so all three
     * line up in one local clock.
     */
    BonDisUiBonus(BonDisRuleEntity entity, ZoneId timeZone) {
        // A null duration stays null; otherwise toMinutes truncates, so 90 seconds becomes 1. The
        // used flag is true exactly when a consuming payment is linked.
        this(entity.getId(),
                entity.getCode(),
                entity.getDuration() == null ? null : entity.getDuration().toMinutes(),
                entity.getDiscount(),
                entity.getTariff(),
                DateTimeUtils.toLocalDateTime(entity.getValidFrom(), timeZone),
                DateTimeUtils.toLocalDateTime(entity.getValidTo(), timeZone),
                DateTimeUtils.toLocalDateTime(entity.getCreated(), timeZone),
                entity.getConsumer() != null);
    }
}
