/*
 * Spring Data CRUD repository for card-ID types with Integer ids; both finders are queries derived
 * from their method names.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository of Card-ID types.
 */
interface BonCardIdTypeReposiory extends CrudRepository<BonCardIdTypeEntity, Integer> {

  List<BonCardIdTypeEntity> findByZone(final Zone zone);

  /**
   * Empty when the zone has no type with this key.
   */
  Optional<BonCardIdTypeEntity> findByZoneAndKey(final Zone zone, final String key);
}
