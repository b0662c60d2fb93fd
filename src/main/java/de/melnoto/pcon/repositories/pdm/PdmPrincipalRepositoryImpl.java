/*
 * Fetches Pdm entities by id, keeping only those whose zone's area lists a user with the current
 * login among its users. The single-id lookup reuses the list query, so both share the anonymous
 * check.
 */
package de.melnoto.pcon.repositories.pdm;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * The implementation of the security-aware fetch operations of {@link Pdm} entities.
 */
public class PdmPrincipalRepositoryImpl implements PdmPrincipalRepository {

  @PersistenceContext
  EntityManager em;

  @Override
  @Transactional
  public List<Pdm> findAllByIdAllowed(final Iterable<Integer> ids) {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    // An anonymous token yields an empty list before any query runs.
    if (authentication instanceof AnonymousAuthenticationToken) {
      return List.of();
    }

    // Ids that do not exist, or whose area has no user with this login, are left out of the result
    // rather than raising an error.
    final List<Pdm> pdms = em
        .createQuery("SELECT pdm FROM Pdm pdm "
            + "JOIN pdm.zone.area a "
            + "JOIN a.users u "
            + "WHERE u IN (FROM User WHERE login = :login) AND pdm.id in (:ids)", Pdm.class)
        .setParameter("login", authentication.getName())
        .setParameter("ids", ids)
        .getResultList();
    return pdms;
  }

  @Override
  @Transactional
  public Optional<Pdm> findByIdAllowed(final int id) {
    final List<Pdm> pdms = findAllByIdAllowed(List.of(id));
    // An empty result covers both a missing id and one the caller may not see.
    if (pdms.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(pdms.get(0));
  }

}
