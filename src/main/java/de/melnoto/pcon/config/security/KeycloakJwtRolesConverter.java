package de.melnoto.pcon.config.security;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;
import de.melnoto.pcon.config.security.auth.KeycloakUserService;

import java.util.Collection;

import org.jspecify.annotations.NullMarked;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Keycloak specific converter for jwt token.
 * 
 * Creates the rtb user from the jwt claims and provides its authorities. The user service is
 * looked up directly from the application context.
 * 
 */
@NullMarked
class KeycloakJwtRolesConverter
    implements Converter<Jwt, Collection<GrantedAuthority>> {
  /**
   * Fetched from the context instead of injected, because instances are created with new. The bean
   * must already exist when an instance is constructed.
   */
  public final KeycloakUserService kcUserService =
      ApplicationContextHolder.getBean(KeycloakUserService.class);

  @Override
  public Collection<GrantedAuthority> convert(Jwt source) {
    // A fresh user is built from the claims on each conversion. Its authorities are what the
    // request matchers and method security check.
    return kcUserService.createUserFromClaims(source.getClaims()).authorities();
  }

}
