package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Data repository to load {@link de.melnoto.pcon.model.zone.Zone}-related bonus values and meta
 * information from database.
 */
interface BonMt2ConfigRepository extends JpaRepository<BonMt2ConfigEntity, Integer> {

    /**
     * Looks for bonus configuration.
     *
     * @param id ID of the configuration, equal to zone's ID.
     * @return Optional with found configuration or empty Optional if not.
     */
    @Override
    Optional<BonMt2ConfigEntity> findById(Integer id);

    /**
     * Looks for config by zone.
     *
     * @param z Zone of configuration.
     * @return Optional with found configuration or empty Optional if not.
     */
    Optional<BonMt2ConfigEntity> findByZone(Zone z);

}
