/*
 * Holds four int counters for a bonus statistic, extending the shared bonus statistic type with
 * plain getters and setters; no method derives one counter from another.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.features.bonus.basic.common.UiBonusStatistic;

class BonUiLcnStatistic extends UiBonusStatistic {

    private int issued;
    private int time;
    private int denied;
    private int failed;

    public BonUiLcnStatistic() {

    }

    /**
     * Denied and failed start at zero, as all four do with the no-argument constructor.
     */
    public BonUiLcnStatistic(int issued, int time) {
	this.issued = issued;
	this.time = time;

	this.denied = 0;
	this.failed = 0;
    }

    public int getIssued() {
	return issued;
    }

    public void setIssued(int issued) {
	this.issued = issued;
    }

    public int getTime() {
	return time;
    }

    public void setTime(int time) {
	this.time = time;
    }

    public int getDenied() {
	return denied;
    }

    public void setDenied(int denied) {
	this.denied = denied;
    }

    public int getFailed() {
	return failed;
    }

    public void setFailed(int failed) {
	this.failed = failed;
    }

}
