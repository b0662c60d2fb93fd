package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.features.bonus.AppliedBonus;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collection;

/**
 * Data object represent the bonus applied to a park session or a payment.
 */
public class UiBonus {
	/** Granted bonus time. */
	private Long duration;
	/** Granted bonus money. */
	private UiMoney price;

	/**
	 * Constructor.
	 * @param duration Granted duration.
	 * @param price Granted price.
	 */
	public UiBonus(Duration duration, UiMoney price) {
		// A null duration leaves the field null. toMinutes truncates, so 90 seconds becomes 1
		// minute.
		if (duration != null) {
			this.duration = duration.toMinutes();
		}
		this.price = price;
	}

	/**
	 * Factory method to create a new instance from a collection of
	 * {@link AppliedBonus}, summing up durations and prices.
	 * (<code>duration</code> is in minutes and <code>price</code> is given in the
	 * passed currency.)
	 * @param appliedBonusees Collection of applied bonuses to sum up.
	 * @param currency Local currency code.
	 * @return a new object, or <code>null</code> if the collection is <code>null</code>.
	 */
	public static final UiBonus of(Collection<AppliedBonus> appliedBonusees, String currency) {
		// Only a null collection yields null. An empty one yields a bonus of 0 minutes and a price
		// of 0 in the given currency.
		if (appliedBonusees == null) {
			return null;
		}
		Duration durationSum = Duration.ZERO;
		BigDecimal priceSum = BigDecimal.ZERO;
		for (AppliedBonus ab: appliedBonusees) {
			// Null entries, null durations and null prices are skipped rather than breaking the
			// sum.
			if (ab == null) {
				continue;
			}
			if (ab.getDuration() != null) {
				durationSum = durationSum.plus(ab.getDuration());
			}
			if (ab.getPrice() != null) {
				priceSum = priceSum.add(ab.getPrice());
			}
		}
		// The summed price is wrapped with the caller's currency, so every bonus is assumed to
		// share it.
		UiMoney priceUi = new UiMoney(priceSum, currency);
		return new UiBonus(durationSum, priceUi);
	}
	
	/**
	 * @return Minutes parked by bonus.
	 */
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	/**
	 * @return Money saved by bonus.
	 */
	public UiMoney getPrice() {
		return price;
	}
	public void setPrice(UiMoney price) {
		this.price = price;
	}	
}
