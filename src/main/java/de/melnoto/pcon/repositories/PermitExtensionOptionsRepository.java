/*
 * Looks up the permit extension options stored for a zone; the result is empty when the zone has
 * none.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.zone.PermitExtensionOptions;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface PermitExtensionOptionsRepository extends CrudRepository<PermitExtensionOptions, Integer> {


    Optional<PermitExtensionOptions> findByZone(Zone zone);
}
