package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Pdm;

import java.util.List;
import java.util.Optional;

/**
 * Base for repositories of entities implementing interface {@link Principal}.
 */
public interface PrincipalRepository<T, ID> {

  /**
   * Declared only; implementing repositories decide which ids count as allowed.
   */
  List<T> findAllByIdAllowed(Iterable<ID> ids);

  Optional<Pdm> findByIdAllowed(int id);

}
