package de.melnoto.pcon.core.gdpr;

import de.melnoto.pcon.model.UserRole;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Implements runtime tests if GDPR sensible data is protected and which view
 * rights are used.
 */
@Service
public class GdprService {

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Needs an authentication in the current security context, otherwise this throws.
   */
  public boolean isLpnAllowed() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return hasLpnAuthority(authentication.getAuthorities());
  }

  /**
   * Checks the named user, not the caller, by the roles stored for its login (control.user_role).
   * An unknown login has no roles.
   */
  public boolean isLpnAllowed(String userName) {
    return entityManager.createQuery(
            "SELECT r FROM User u JOIN u.roles r WHERE u.login = :login", String.class)
        .setParameter("login", userName)
        .getResultList()
        .contains(UserRole.ROLE_PCON_VIEW_LPN.name());
  }

  public boolean isLpnProtected() {
    return !isLpnAllowed();
  }

  public boolean isLpnProtected(String userName) {
    return !isLpnAllowed(userName);
  }

  /**
   * Exact match against the enum name, so the authority string must equal it character for
   * character.
   */
  private boolean hasLpnAuthority(Collection<? extends GrantedAuthority> authorities) {
    return authorities.stream()
        .anyMatch(a -> UserRole.ROLE_PCON_VIEW_LPN.name().equals(a.getAuthority()));
  }

}
