/*
 * Read access to the log catalogs, with title ordering and lookup.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.PdmLogCatalog;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface PdmLogCatalogRepository extends CrudRepository<PdmLogCatalog, Short> {

    /**
     * Ascending by title.
     */
    Iterable<PdmLogCatalog> findAllByOrderByTitle();

    Optional<PdmLogCatalog> findByTitle(String title);
}
