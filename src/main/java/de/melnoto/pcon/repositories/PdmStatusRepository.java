/*
 * Keeps the open status rows that link a PDM to a logbook message. setStatus adds a row, and
 * removeStatus clears the rows that a message number resolves. The finder pair and the fetch pair
 * each choose between all results and essential-only results through a showAll flag. The fetch
 * queries also attach the default message config and any area-specific user config, and return the
 * three together as PdmStatusWithUserConfig.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.MessageConfigUser;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface PdmStatusRepository extends CrudRepository<PdmStatus, Long> {


    /**
     * ON CONFLICT DO NOTHING turns a repeated insert of an existing status into a no-op; the
     * parameters bind by name, so the argument order need not match the column list.
     */
    @Modifying
    @Query(value = "INSERT INTO control.pdm_status (pds_pdm_id, pds_log_id, pds_msg_nr) "
            + "VALUES (:pdmId, :statusId, :nr) ON CONFLICT DO NOTHING", nativeQuery = true)
    void setStatus(int pdmId, int nr, long statusId);

    /**
     * Removes every status of the PDM whose logged message number has a default config solved by
     * nr; for example, nr 5 clears all rows whose mcd_solve is 5.
     */
    @Modifying
    @Query(value = "DELETE FROM control.pdm_status USING control.logbook, "
            + "control.message_config_default WHERE "
            + "    pds_pdm_id = :pdmId AND "
            + "    pds_log_id = logbook.log_id AND "
            + "    log_msg_nr = message_config_default.mcd_number AND "
            + "    message_config_default.mcd_solve = :nr", nativeQuery = true)
    void removeStatus(int pdmId, int nr);

    Optional<PdmStatus> findByPdmAndMessageConfigNumber(Pdm pdm, short messageConfigNumber);

    // query to fetch one to avoid lazy loading problems
    @EntityGraph(attributePaths = {"statusMessage", "messageConfig", "pdm"})
    List<PdmStatus> findByPdmZoneAreaIn(Collection<Area> areas);

    @EntityGraph(attributePaths = {"statusMessage", "messageConfig", "pdm"})
    List<PdmStatus> findByPdmZoneAreaInAndMessageConfigEssentialTrue(Collection<Area> areas);

    default List<PdmStatus> findInAreas(Collection<Area> areas, boolean showAll) {
        return showAll
                ? findByPdmZoneAreaIn(areas)
                : findByPdmZoneAreaInAndMessageConfigEssentialTrue(areas);
    }


    /**
     * The LEFT JOIN keeps statuses that have no user config for the message number in the zone's
     * area; such rows get a null userConfig.
     */
    @Query("SELECT s, mcd, mcu FROM PdmStatus s "
            + "JOIN FETCH s.statusMessage "
            + "JOIN FETCH s.pdm p "
            + "JOIN FETCH p.zone z "
            + "JOIN s.messageConfig mcd "
            + "LEFT JOIN MessageConfigUser mcu ON mcu.number = mcd.number AND mcu.area = z.area "
            + "WHERE p IN (:pdms)\n")
    List<PdmStatusWithUserConfig> fetchStatusesWithDefaultConfig(Collection<Pdm> pdms);

    /**
     * Same as the unfiltered fetch, but limited to essential message configs.
     */
    @Query("SELECT s, mcd, mcu FROM PdmStatus s "
            + "JOIN FETCH s.statusMessage "
            + "JOIN FETCH s.pdm p "
            + "JOIN FETCH p.zone z "
            + "JOIN s.messageConfig mcd "
            + "LEFT JOIN MessageConfigUser mcu ON mcu.number = mcd.number AND mcu.area = z.area "
            + "WHERE p IN (:pdms) AND s.messageConfig.essential = true\n")
    List<PdmStatusWithUserConfig> fetchEssentialStatusesWithDefaultConfig(Collection<Pdm> pdms);

    default List<PdmStatusWithUserConfig> findOpenStatusMessages(Collection<Pdm> pdms, boolean showAll) {
        return showAll
                ? fetchStatusesWithDefaultConfig(pdms)
                : fetchEssentialStatusesWithDefaultConfig(pdms);
    }

    record PdmStatusWithUserConfig(
            PdmStatus status, MessageConfigDefault defaultConfig, MessageConfigUser userConfig) {
    }
}
