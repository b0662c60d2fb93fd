/*
 * Converts one ID card bonus rule into the JSON reply object, moving its stored expiration into
 * the given zone's local time and deriving whether that time has already passed.
 */
package de.melnoto.pcon.features.bonus.card_id;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_NULL)
record BonIdBonusInfoDtoPdm(
		LocalDateTime expiration,
		Boolean expired,
		Integer usageMax,
		Integer usageCurrent,
		String type,
		String key) {

	public static BonIdBonusInfoDtoPdm fromEntity(BonIdRuleEntity rule, ZoneId pdmTimeZone) {
		Optional<LocalDateTime> expirationO = Optional.ofNullable(rule.getExpiration()).map(
				exp -> exp.toZonedDateTime().withZoneSameInstant(pdmTimeZone).toLocalDateTime());

		return new BonIdBonusInfoDtoPdm(
				expirationO.orElse(null),
				expirationO.map(exp -> LocalDateTime.now(pdmTimeZone).isAfter(exp)).orElse(null),
				rule.getType().getMaxIssues(),
				rule.getUsedTimes(),
				rule.getType().getName(),
				rule.getKey());
	}

}
