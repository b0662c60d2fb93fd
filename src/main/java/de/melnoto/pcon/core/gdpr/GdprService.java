package de.melnoto.pcon.core.gdpr;

import de.melnoto.pcon.model.UserRole;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Service;

/**
 * Implements runtime tests if GDPR sensible data is protected and which view
 * rights are used.
 */
@Service
public class GdprService {

  @Autowired
  private UserDetailsService userDetailService;

  /**
   * Needs an authentication in the current security context, otherwise this throws.
   */
  public boolean isLpnAllowed() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return hasLpnAuthority(authentication.getAuthorities());
  }

  /**
   * Checks the named user, not the caller. Unknown names are handled as the UserDetailsService
   * does, normally by throwing.
   */
  public boolean isLpnAllowed(String userName) {
    final UserDetails userDetails = userDetailService.loadUserByUsername(userName);
    return hasLpnAuthority(userDetails.getAuthorities());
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
