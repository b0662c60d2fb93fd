package de.melnoto.pcon.ui.controllers.reports.technical;

import de.melnoto.pcon.model.Pdm;

/**
 * Projection over {@link de.melnoto.pcon.model.AccuLevel} with energy data
 * aggregated for some grouping property.
 * 
 * @see EnergyReportRepository
 */
interface EnergyEntryProjection {
    /**
     * {@link Pdm}.
     * 
     * @return pdm
     */
    Pdm getPdm();

    /**
     * Year.
     * 
     * @return year
     */
    Integer getYear();

    /**
     * Month.
     * 
     * @return month
     */
    Integer getMonth();

    /**
     * Day.
     * 
     * @return day
     */
    Integer getDay();

    /**
     * Cumulated solar charge energy (Wh).
     * 
     * @return cumulated solar charge energy (Wh)
     */
    Float getPowMcsSol();

    /**
     * Cumulated load energy (Wh).
     * 
     * @return cumulated load energy (Wh)
     */
    Float getPowSvenIn();

    /**
     * Cumulated battery energy (Wh).
     * 
     * @return cumulated battery energy (Wh)
     */
    Float getPowSvenBat();

    /**
     * Average voltage (V).
     * 
     * @return average voltage (V)
     */
    Float getVolAvg();

    /**
     * Minimum average voltage (V).
     * 
     * @return minimum average voltage (V)
     */
    Float getVolMin();

    /**
     * Maximum average voltage (V).
     * 
     * @return maximum average voltage (V)
     */
    Float getVolMax();

    /**
     * Minimum measured voltage, i.e. voltage drop (V).
     * 
     * @return minimum measured voltage, i.e. voltage drop (V)
     */
    Float getVolDrop();
}
