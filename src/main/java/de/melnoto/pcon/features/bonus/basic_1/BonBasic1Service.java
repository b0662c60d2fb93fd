package de.melnoto.pcon.features.bonus.basic_1;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import de.melnoto.pcon.features.bonus.AppliedBonus;
import de.melnoto.pcon.features.bonus.AppliedBonusKind;
import de.melnoto.pcon.features.bonus.AppliedBonusRepository;
import de.melnoto.pcon.features.bonus.AppliedBonusSource;
import de.melnoto.pcon.features.bonus.BonusValue;
import de.melnoto.pcon.features.bonus.BrokenBonusValue;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bonus entity service provides methods to manage and handle bonus entity.
 *
 */
@Service
class BonBasic1Service {

    private static final Logger log 
	    = LoggerFactory.getLogger(BonBasic1Service.class);

    private AppliedBonusRepository appliedBonusRepo;

    private BonBasic1ConfigRepository bonusConfigRepo;
    
    private BonBasic1ExceptionRepository bonusExceptionRepo;

    private CronParser cronParser;

    public BonBasic1Service(
	    AppliedBonusRepository appliedBonusRepo,
	    BonBasic1ConfigRepository bonusConfigRepo,
	    BonBasic1ExceptionRepository bonusExceptionRepo) {
	this.appliedBonusRepo = appliedBonusRepo;
	this.bonusConfigRepo = bonusConfigRepo;
	this.bonusExceptionRepo = bonusExceptionRepo;

	// Quartz patterns have a leading seconds field and an optional trailing year, so renewAt needs
	// six or seven fields.
	var cronDef = CronDefinitionBuilder
		.instanceDefinitionFor(CronType.QUARTZ);

	cronParser = new CronParser(cronDef);
    }

    /**
     * Build default bonus entity for the {@link Zone}.
     * <p>
     * This entity will be disabled, with a duration of 15 minutes, and it will emit 1
     * (renewed daily at midnight) bonus for free.
     * 
     * @param zone Parent Zone
     * @return Bonus with default values.
     */
    public static BonBasic1ConfigEntity createDefaultBonus(Zone zone) {
	var bonus = new BonBasic1ConfigEntity();
	bonus.setEmitCount(1);
	bonus.setEnabled(false);
	bonus.setDuration(Duration.ofMinutes(15));
	bonus.setPrice(BigDecimal.ZERO);
	// Fields are second, minute, hour, day-of-month, month, day-of-week and year, so this fires
	// every day at 00:00:00.
	bonus.setRenewAt("0 0 0 ? * * *"); // Quartz cron patter
	bonus.setZone(zone);
	return bonus;
    }

    /**
     * Retrieves the bonus value available for a license plate.
     * @param pdm For the {@link Pdm}'s {@link Zone}'s bonus it will be process.
     * @param lpn For specific register license plate number LPN.
     * @return The bonus entity that is available for specific {@link Pdm} or empty if the
     * bonus is not available, disabled, or all existing have been used and a new one is
     * not available yet.
     */
    @Transactional(noRollbackFor = IllegalArgumentException.class)
    public Optional<BonusValue> findBonusValue(Pdm pdm, String lpn) {
	var bonusO = bonusConfigRepo.findBonusForPdm(pdm);
	if (bonusO.isEmpty()) {
	    log.atWarn().setMessage("Bonus for {} is not defined.")
		.addArgument(() -> LoggerUtils.log(pdm))
		.log();
	    return Optional.empty();
	}

	var bonus = bonusO.get();
	if (!bonus.isEnabled()) {
	    log.debug("Bonus is disabled.");
	    return Optional.empty();
	}

	// The area's time zone is used, so a midnight renewal happens at local midnight rather than
	// server midnight.
	var now = ZonedDateTime.now(ZoneId.of(pdm.getZone()
		.getArea()
		.getTimeZoneName()));

	try {
	    // An unparsable renewAt makes the parser throw IllegalArgumentException, which is caught
	    // below and reported as no bonus.
	    ExecutionTime execTime = ExecutionTime.forCron(cronParser.parse(bonus.getRenewAt()));
	    // If the pattern has no earlier execution, get() throws NoSuchElementException, which the
	    // catch below does not handle.
	    ZonedDateTime lastReset = execTime.lastExecution(now).get();
	    log.trace("Cron pattern '{}', now {}, last reset {}.", 
		    bonus.getRenewAt(), now, lastReset);
	    // Usage is counted per LPN across the whole area since the last reset, not per zone or per
	    // PDM.
	    List<PaymentTransaction> givenBonuses = appliedBonusRepo.findUsedBonuses(
		    AppliedBonusKind.BASIC_1, lpn, lastReset.toOffsetDateTime(),
		    pdm.getZone().getArea());
	    // With emitCount 1 and one use since midnight, the result is empty until the next
	    // midnight. An emitCount of 0 always denies.
	    if (givenBonuses.size() >= bonus.getEmitCount()) {
		if (log.isDebugEnabled()) {
		    String usedBonusTime = givenBonuses.stream()
			.map(PaymentTransaction::getId)
			.map(PaymentTransactionId::getPdmTime)
			.sorted(OffsetDateTime.timeLineOrder())
			.map(d -> "at " + d.toString())
			.collect(Collectors.joining(", "));		    
		    log.debug("All {} bonuses for '{}' has been used already ({}). "
			    + "Next possibility after {}.", 
			    bonus.getEmitCount(), lpn, usedBonusTime, 
			    execTime.nextExecution(now).get());
		}
		return Optional.empty();
	    }
	    
	    if (log.isDebugEnabled()) {
		// size + 1 is the number of the bonus granted now, e.g. "2 from 3 times".
		log.debug("LPN '{}' got {}, {} from {} times.", 
			lpn, LoggerUtils.log(bonus), givenBonuses.size() + 1, bonus.getEmitCount());
	    }
	    
	    // The exception entry replaces only the value returned. The limit above always uses the
	    // configuration's emitCount.
	    var excelBonusO = bonusExceptionRepo.findByLpnAndBonus(lpn, bonus);
	    if (excelBonusO.isPresent()) {
		var excelBonus = excelBonusO.get();
		if (log.isDebugEnabled()) {
		    log.debug("Lpn '{}' got {} form excel definitions.", lpn, LoggerUtils.log(excelBonus));
		}
		return Optional.of(excelBonus);
	    }
	    
	    return Optional.of(bonus);
	} catch (IllegalArgumentException e) {
	    log.error("Cannot process bonus.", e);
	    return Optional.empty();
	}

    }

    /**
     * Locate active bonus for given payment and persist this payment as
     * {@link AppliedBonusKind#BASIC_1} applied bonus payment.
     * @param payment For this payment a {@link AppliedBonusKind#BASIC_1}
     * {@link AppliedBonus} entry will be created and persisted.
     */
    @Transactional
    public void recordUsage(PaymentTransaction payment) {
	// Unlike findBonusValue, this skips the enabled and emit-limit checks, so usage is always
	// recorded.
	var bonusO = bonusConfigRepo.findBonusForPdm(payment.getId().getPdm());

	BonusValue bonusValue;
	if (bonusO.isPresent()) {
	    BonBasic1ConfigEntity bonus = bonusO.get();

	    var excelBonusO = bonusExceptionRepo.findByLpnAndBonus(payment.getLpn(),
		    bonus);
	    if (excelBonusO.isPresent()) {
		bonusValue = excelBonusO.get();
	    } else {
		bonusValue = bonus;
	    }
	} else {
	    // Without a configuration for the PDM, a BrokenBonusValue is stored so the payment still
	    // gets a BASIC_1 entry.
	    bonusValue = new BrokenBonusValue();
	}	
	
	recordUsage(payment, bonusValue, AppliedBonusSource.SERVER);
    }
    
    /**
     * Persist an applied bonus for given payment.
     * @param payment For this payment an applied bonus will be recorded.
     * @param bonusValue A bonus value related to this payment.
     * @param bonusSource Source of the bonus parameters.
     */
    @Transactional
    public void recordUsage(
	    PaymentTransaction payment, BonusValue bonusValue, 
	    AppliedBonusSource bonusSource) {
	AppliedBonus ab = new AppliedBonus();
	// A null price or duration is stored as zero, so saved entries never carry null for these two
	// fields.
	ab.setPrice(Objects.requireNonNullElse(bonusValue.getPrice(), BigDecimal.ZERO));
	ab.setDuration(Objects.requireNonNullElse(bonusValue.getDuration(), Duration.ZERO));
	ab.setKind(AppliedBonusKind.BASIC_1);
	ab.setSource(bonusSource);
	ab.setPayment(payment);
	
	appliedBonusRepo.save(ab);
    }
    
    /**
     * @param zone For this {@link Zone} a bonus will be searched.
     * @return The bonus configuration of the zone, if any.
     */
    @Transactional(readOnly = true)
    public Optional<BonBasic1ConfigEntity> findConfigByZone(Zone zone) {
	return bonusConfigRepo.findByZone(zone);
    }
    
    /**
     * Saves bonus configuration to persistent storage.
     *
     * @param bonusConfig Bonus configuration to be saved to persistent storage.
     * @return Saved persistent bonus configuration.
     */
    @Transactional
    public BonBasic1ConfigEntity saveConfig(BonBasic1ConfigEntity bonusConfig) {
	var persistentBonusConfig = bonusConfigRepo.save(bonusConfig);
	return persistentBonusConfig;
    }
    
    @Transactional(readOnly = true)
    public int countExceptionInBonus(BonBasic1ConfigEntity bonusConfig) {
	return bonusExceptionRepo.countByBonus(bonusConfig);
    }

    /**
     * Delete al exceptions of the parent bonus.
     * @param bonus Parent bonus which exception shall be deleted.
     * @return How many children has been deleted.
     */
    @Transactional
    public int deleteExceptions(BonBasic1ConfigEntity bonus) {
	return bonusExceptionRepo.deleteByBonus(bonus);
    }

    @Transactional
    public BonBasic1ExceptionEntity saveException(
	    BonBasic1ExceptionEntity bonusException) {
	return bonusExceptionRepo.save(bonusException);
    }
}
