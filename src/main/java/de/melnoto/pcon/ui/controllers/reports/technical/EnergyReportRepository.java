package de.melnoto.pcon.ui.controllers.reports.technical;

import de.melnoto.pcon.model.AccuLevel;
import de.melnoto.pcon.model.Pdm;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Aggregated technical report accumulating the collected {@link AccuLevel}
 * data for the assigned PDMs based on different {@link ReportAggregation}.
 */
interface EnergyReportRepository extends Repository<AccuLevel, Long> {
    /**
     * Accumulate and return energy data over several {@link Pdm}s by day.
     * 
     * @param pdms      PDMs to include
     * @param startDate start date (inclusive)
     * @param endDate   end date (exclusive)
     * @return collected energy data for each PDM by day
     */
    @Query("SELECT\n" + //
            "p AS pdm,\n" + //
            "year(a.pdmTime) AS year, month(a.pdmTime) AS month, day(a.pdmTime) AS day,\n" + //
            "SUM(a.powMcsSol) AS powMcsSol, SUM(a.powSvenIn) AS powSvenIn, SUM(a.powSvenBat) AS powSvenBat,\n"
            + //
            "AVG(a.voltageAvg) AS volAvg, MIN(a.voltageAvg) AS volMin, MAX(a.voltageAvg) AS volMax, MIN(a.voltageMin) AS volDrop\n"
            + //
            "FROM #{#entityName} a\n" + //
            "JOIN a.pdm p\n" + //
            "WHERE p IN(:pdms) AND a.pdmTime >= :startDate AND a.pdmTime < :endDate\n" + //
            "GROUP BY year(a.pdmTime), month(a.pdmTime), day(a.pdmTime), p\n" + //
            "ORDER BY year(a.pdmTime), month(a.pdmTime), day(a.pdmTime), p\n" + //
            "")
    List<EnergyEntryProjection> energyReportByDay(//
            @Param("pdms") Collection<Pdm> pdms, //
            @Param("startDate") OffsetDateTime startDate, //
            @Param("endDate") OffsetDateTime endDate);

    /**
     * Accumulate and return energy data over several {@link Pdm}s by month.
     * 
     * @param pdms      PDMs to include
     * @param startDate start date (inclusive)
     * @param endDate   end date (exclusive)
     * @return collected energy data for each PDM by month
     */
    @Query("SELECT\n" + //
            "p AS pdm,\n" + //
            "year(a.pdmTime) AS year, month(a.pdmTime) AS month, 1 AS day,\n" + //
            "SUM(a.powMcsSol) AS powMcsSol, SUM(a.powSvenIn) AS powSvenIn, SUM(a.powSvenBat) AS powSvenBat,\n"
            + //
            "AVG(a.voltageAvg) AS volAvg, MIN(a.voltageAvg) AS volMin, MAX(a.voltageAvg) AS volMax, MIN(a.voltageMin) AS volDrop\n"
            + //
            "FROM #{#entityName} a\n" + //
            "JOIN a.pdm p\n" + //
            "WHERE p IN(:pdms) AND a.pdmTime >= :startDate AND a.pdmTime < :endDate\n" + //
            "GROUP BY year(a.pdmTime), month(a.pdmTime), p\n" + //
            "ORDER BY year(a.pdmTime), month(a.pdmTime), p\n" + //
            "")
    List<EnergyEntryProjection> energyReportByMonth(//
            @Param("pdms") Collection<Pdm> pdms, //
            @Param("startDate") OffsetDateTime startDate, //
            @Param("endDate") OffsetDateTime endDate);

    /**
     * Accumulate and return energy data over several {@link Pdm}s by year.
     * 
     * @param pdms      PDMs to include
     * @param startDate start date (inclusive)
     * @param endDate   end date (exclusive)
     * @return collected energy data for each PDM by year
     */
    @Query("SELECT\n" + //
            "p AS pdm,\n" + //
            "year(a.pdmTime) AS year, 1 AS month, 1 AS day,\n" + //
            "SUM(a.powMcsSol) AS powMcsSol, SUM(a.powSvenIn) AS powSvenIn, SUM(a.powSvenBat) AS powSvenBat,\n"
            + //
            "AVG(a.voltageAvg) AS volAvg, MIN(a.voltageAvg) AS volMin, MAX(a.voltageAvg) AS volMax, MIN(a.voltageMin) AS volDrop\n"
            + //
            "FROM #{#entityName} a\n" + //
            "JOIN a.pdm p\n" + //
            "WHERE p IN(:pdms) AND a.pdmTime >= :startDate AND a.pdmTime < :endDate\n" + //
            "GROUP BY year(a.pdmTime), p\n" + //
            "ORDER BY year(a.pdmTime), p\n" + //
            "")
    List<EnergyEntryProjection> energyReportByYear(//
            @Param("pdms") Collection<Pdm> pdms, //
            @Param("startDate") OffsetDateTime startDate, //
            @Param("endDate") OffsetDateTime endDate);
}
