/*
 * Converts a validated JWT into an authentication token whose authorities join the standard scope
 * authorities with the roles of the user built from the token's claims.
 */
package de.melnoto.pcon.config.security;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;

/**
 * Keycloak specific converter for jwt token. It extends the roles converter by the default jwt
 * mechanism of the spring oauth client.
 * 
 */
@NullMarked
class KeycloakJwtAuthenticationConverter implements
    Converter<Jwt, AbstractAuthenticationToken> {
  /**
   * Created together with this instance, and the roles converter fetches the user service from the
   * application context when it is constructed, so this class may only be instantiated once that
   * context is available.
   */
  private final Converter<Jwt, Collection<GrantedAuthority>> rolesConverter =
      new KeycloakJwtRolesConverter();

  @Override
  public AbstractAuthenticationToken convert(Jwt source) {
    // A fresh default converter reads the scope or scp claim as SCOPE_ authorities; collecting
    // into a set drops any authority that both sources produce.
    return new JwtAuthenticationToken(source,
        Stream.concat(
            new JwtGrantedAuthoritiesConverter().convert(source).stream(),
            rolesConverter.convert(source).stream())
            .collect(Collectors.toSet()));
  }

}
