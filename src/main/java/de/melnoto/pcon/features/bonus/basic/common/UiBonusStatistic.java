/*
 * Holds one count of rules for display in the bonus UI.
 */
package de.melnoto.pcon.features.bonus.basic.common;

public class UiBonusStatistic {
	private int rules;

	public int getRules() {
		return rules;
	}

	public void setRules(int rules) {
		this.rules = rules;
	}
}
