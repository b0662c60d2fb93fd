package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestParameterException;
import de.melnoto.pcon.features.bonus.AppliedBonusSource;
import de.melnoto.pcon.features.bonus.CustomBonusValue;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RT request informing this system about a used bonus.
 * <p>
 * The usage is recorded by
 * {@link BonBasic1Service#recordUsage(de.melnoto.pcon.model.PaymentTransaction)} or
 * {@link BonBasic1Service#recordUsage(de.melnoto.pcon.model.PaymentTransaction, de.melnoto.pcon.features.bonus.BonusValue, AppliedBonusSource)}.
 */
@Component
class BonBasic1RtrUsed implements RealTimeRequest {

    private static final Logger log
		= LoggerFactory.getLogger(BonBasic1RtrUsed.class);

    @Autowired
    private BonBasic1Service commonBonsuService;

    @Override
    public RealTimeRequestId req() {
	return RealTimeRequestId.RTB_BASIC1_USED_LPN;
    }
    
    /**
     * Order of checks: TAP, then zero or negative duration, then LPN, then BAP. A missing TAP throws
     * NoSuchElementException instead of returning an ERC map.
     */
    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
	Optional<AppliedBonusSource> bapO = ctx.getLocalIntegerO("BAP")
		.map(AppliedBonusSource::fromValue);
	// TAP is read as minutes, so a TAP of 30 becomes a 30-minute duration.
	Duration tap = ctx.getLocalIntegerO("TAP")
		.map(Duration::ofMinutes).orElseThrow();
	String lcn = ctx.getLicensePlate();

	// A zero or negative duration is rejected with an ERC and ERM.
	if (tap.isZero() || tap.isNegative()) {
	    log.info("Request failed, bonus duration must be greater then 0.");
	    return Map.of(
		    "ERC", 4, 
		    "ERM", "Bonus duration (TAP) must be greater than 0.");
	}
	
	if (StringUtils.isBlank(lcn)) {
	    log.info("Request failed. Value of LPN is not present.");
	    return Map.of(
		    "ERC", 4, 
		    "ERM", "License plate number (LPN) must be provided.");
	}

	if (bapO.isEmpty()) {
	    log.info("Request failed. Value of BAP is not present.");
	    return Map.of(
		    "ERC", 4, 
		    "ERM", "Bonus source (BAP) must be provided.");
	}
	
	// Without a payment in this message the service call would fail and roll back the whole message.
	if (ctx.findPayment() == null) {
	    throw RealTimeRequestParameterException.ofValueIsNotAvailable("BET");
	}

	Map<String, Object> rv;
	AppliedBonusSource bap = bapO.get();
	switch (bap) {
	    case SERVER:
		// SERVER ignores TAP; the recorded price and duration come from the zone's configuration
		// or the LPN's exception entry.
		commonBonsuService.recordUsage(ctx.findPayment());
		rv = Map.of();
		break;
	    case DEBT:	
		// DEBT stores the TAP duration sent by the terminal; the price is whatever
		// CustomBonusValue reports, stored as zero if null.
		CustomBonusValue usedBonus = new CustomBonusValue(tap);
		commonBonsuService.recordUsage(
			ctx.findPayment(), usedBonus, AppliedBonusSource.DEBT);
		rv = Map.of();
		break;
	    default:
		log.info("Request failed. Value of BAP '{}' must to be either "
			+ "'SERVER' or 'DEBTH'.", bap);
		// The message lists ordinals, not names, so a maintainer reads numbers for BAP and both
		// allowed values.
		String erm = MessageFormat.format(
			"Value of BAP ''{0}'' must to be either ''{1}'' or ''{2}''.",
			bap.ordinal(), 
			AppliedBonusSource.SERVER.ordinal(),
			AppliedBonusSource.DEBT.ordinal());				
		rv = Map.of("ERC", 4, "ERM", erm);
		break;
	}
	return rv;
    }
}
