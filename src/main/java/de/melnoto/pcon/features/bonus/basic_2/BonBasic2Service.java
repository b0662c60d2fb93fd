/*
 * Decides whether a license plate may get the zone's individual bonus, and records applied bonuses
 * on payments. A bonus is offered when the PDM's zone has an enabled configuration and the plate's
 * latest payment in the zone's area lies before a protected window that is one gap long and ends
 * now. The mode decides whether that payment is judged by its PDM time or by its park end. The
 * service also builds unsaved default configurations and passes zone lookups and saves through to
 * the repository.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.features.bonus.AppliedBonus;
import de.melnoto.pcon.features.bonus.AppliedBonusKind;
import de.melnoto.pcon.features.bonus.AppliedBonusRepository;
import de.melnoto.pcon.features.bonus.AppliedBonusSource;
import de.melnoto.pcon.features.bonus.BonusValue;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class BonBasic2Service {

	private static final Logger log = LoggerFactory.getLogger(BonBasic2Service.class);

	private final PaymentTransactionRepository paymentRepository;
	private final AppliedBonusRepository appliedBonusRepo;
	private final BonBasic2ConfigRepository bonusRepo;

	/**
	 * Minute precision with the zone offset, used only for debug output.
	 */
	private static final DateTimeFormatter LOG_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmX");

	public BonBasic2Service( //
			PaymentTransactionRepository paymentRepository, //
			AppliedBonusRepository appliedBonusRepo, //
			BonBasic2ConfigRepository bonusRepo) {
		this.paymentRepository = paymentRepository;
		this.appliedBonusRepo = appliedBonusRepo;
		this.bonusRepo = bonusRepo;
	}

	/**
	 * Returns a new, unsaved entity: disabled, 30 minutes, zero price and a 4 hour gap. Mode and
	 * max park days are not set here.
	 */
	public BonBasic2ConfigEntity createDefaultBonus(Zone zone) {
		var bonus = new BonBasic2ConfigEntity();
		bonus.setEnabled(false);
		bonus.setDuration(Duration.ofMinutes(30));
		bonus.setPrice(BigDecimal.ZERO);
		bonus.setGap(Duration.ofHours(4));
		bonus.setZone(zone);
		return bonus;
	}

	@Transactional
	public Optional<BonusValue> findBonusValue(Pdm pdm, String lpn) {
		var bonusConfigO = bonusRepo.findByZonePdmsAndEnabledTrue(pdm);

		if (bonusConfigO.isEmpty()) {
			return Optional.empty();
		}

		OffsetDateTime now = OffsetDateTime.now();
		Area area = pdm.getZone().getArea();
		var bonusConfig = bonusConfigO.get();
		// This is the start of the protected window: with a 4 hour gap and now at 12:00, it is
		// 08:00.
		var bonusPeriodStart = now.minus(bonusConfig.getGap());

		var bonusMode = bonusConfig.isStartOfPermitMode() //
				? BonBasic2UiLcnInidvidualProperties.BonusMode.PAYMENT //
				: BonBasic2UiLcnInidvidualProperties.BonusMode.END_OF_VALIDITY;

		// find last bonus timestamp
		Optional<OffsetDateTime> lastBonusTs = switch (bonusMode) {
		// Takes the latest payment by PDM time among those the query returns for the plate between
		// the window start and now; one row is enough.
		case PAYMENT -> {
			var pageRequest = PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "id.pdmTime"));
			var paymentSlice = paymentRepository.findInAreaWithLpn(area, lpn, bonusPeriodStart, now, pageRequest);
			yield paymentSlice.get().findFirst().map(p -> p.getId().getPdmTime());
		}

		case END_OF_VALIDITY -> {
			var pageRequest = PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "parkEndTime"));
			// Widens the searched range by max park days before the window start, so earlier
			// payments are also considered, and the latest park end among them decides. Max park
			// days must be set, since it is unboxed here.
			var startOfSearch = bonusPeriodStart.minusDays(bonusConfig.getMaxParkDays());
			var paymentSlice = paymentRepository.findInAreaWithLpn(area, lpn, startOfSearch, now, pageRequest);
			yield paymentSlice.get().findFirst().map(p -> p.getParkEndTime());
		}
		};

		final Optional<BonusValue> result //
		;
		// The bonus is available when no payment is found or its time lies before the window
		// start. With a window from 08:00, a last time of 07:30 grants the bonus, while 09:00
		// denies it until 13:00.
		if (lastBonusTs.isEmpty() || lastBonusTs.orElseThrow().isBefore(bonusPeriodStart)) {
			// bonus available
			if (log.isDebugEnabled()) {
				var lastBonusTsStr = lastBonusTs.map(ts -> ts.format(LOG_TIME_FMT)).orElse("<not found>");
				var protTimeStart = bonusPeriodStart.format(LOG_TIME_FMT);
				var protTimeEnd = now.format(LOG_TIME_FMT);
				log.debug("Bonus (mode {}) for '{}' available. Last ticket {}, protected time span <{}, {}>", bonusMode, lpn, lastBonusTsStr, protTimeStart, protTimeEnd);
			}

			result = Optional.of(bonusConfig);
		} else {
			// bonus already used
			if (log.isDebugEnabled()) {
				// Converted to the offset of now so both logged times read in the same zone.
				var lastBonusTs2 = lastBonusTs.orElseThrow().withOffsetSameInstant(now.getOffset());
				var nextPossibleBousTs = lastBonusTs2.plus(bonusConfig.getGap());
				log.debug("Bonus (mode {}) for '{}' already used at {}. Next bonus will be given at {}.", bonusMode, lpn, lastBonusTs2, nextPossibleBousTs);
			}

			result = Optional.empty();
		}

		return result;
	}

	/**
	 * Saves information that the license plate number of the payment was already used
	 * for the individual bonus for the location described by the payment.
	 *
	 * @param payment
	 */
	@Transactional
	public void recordLpnIndividualPeriod(PaymentTransaction payment) {
		// find bonus offer (if any)
		var bonus = bonusRepo.findByZonePdmsAndEnabledTrue( //
				payment.getId().getPdm());
		// A zone without an enabled configuration records nothing.
		bonus.ifPresent(b -> recordLpnIndividualPeriod(payment, b));
	}

	@Transactional
	public void recordLpnIndividualPeriod(PaymentTransaction payment, BonusValue bonusValue) {

		// Ensures the payment's bonus list exists; the applied bonus itself is stored through its
		// own repository, with a link back to the payment.
		if (payment.getBonus() == null) {
			payment.setBonus(new LinkedList<>());
		}

		var bonus = new AppliedBonus();
		// Price and duration are copied at this moment, so later configuration changes do not
		// alter recorded bonuses.
		bonus.setPrice(bonusValue.getPrice());
		bonus.setDuration(bonusValue.getDuration());
		bonus.setKind(AppliedBonusKind.BASIC_2);
		bonus.setSource(AppliedBonusSource.SERVER);
		bonus.setPayment(payment);

		appliedBonusRepo.save(bonus);
	}

	@Transactional(readOnly = true)
	public Optional<BonBasic2ConfigEntity> findByZone(Zone zone) {
		return bonusRepo.findByZone(zone);
	}

	@Transactional
	public BonBasic2ConfigEntity save(BonBasic2ConfigEntity bonus) {
		return bonusRepo.save(bonus);
	}
}
