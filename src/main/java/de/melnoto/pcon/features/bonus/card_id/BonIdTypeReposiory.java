/*
 * Spring Data repository for bonus types, queried by zone, by zone and name, and through the rules
 * by key.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

interface BonIdTypeReposiory extends CrudRepository<BonIdTypeEntity, Integer> {

    List<BonIdTypeEntity> findByZone(Zone zone);

    /**
     * Returns types in the zone with a rule of this key; without DISTINCT a type appears once per
     * matching rule.
     */
    @Query("SELECT bt FROM #{#entityName} bt JOIN bt.definition def where bt.zone=?1 AND def.key=?2")
    List<BonIdTypeEntity> findByZoneAndKey(Zone zone, String key);

    Optional<BonIdTypeEntity> findByZoneAndName(Zone zone, String name);
}
