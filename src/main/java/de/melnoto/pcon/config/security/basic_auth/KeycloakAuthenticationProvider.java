/*
 * Authenticates username and password tokens against Keycloak. The submitted credentials go to
 * KeycloakUserDetailsService, and a returned user becomes an authenticated token carrying that
 * user's authorities. An empty result becomes a BadCredentialsException.
 */
package de.melnoto.pcon.config.security.basic_auth;

import java.util.Objects;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class KeycloakAuthenticationProvider implements AuthenticationProvider {

    private final KeycloakUserDetailsService keycloakUserDetailsService;

    KeycloakAuthenticationProvider(KeycloakUserDetailsService keycloakUserDetailsService) {
        this.keycloakUserDetailsService = keycloakUserDetailsService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        // A token without credentials fails here with a NullPointerException before Keycloak is
        // contacted; otherwise the credentials object's string form is the password.
        String password = Objects.requireNonNull(authentication.getCredentials(), "Credentials must be provided")
                .toString();

        return keycloakUserDetailsService.authenticateWithKeycloak(username, password)
                .map(userDetails -> new UsernamePasswordAuthenticationToken(userDetails, password, userDetails.getAuthorities()))
                .orElseThrow(() -> new BadCredentialsException("Invalid Keycloak credentials"));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts UsernamePasswordAuthenticationToken and its subclasses, so Spring Security
        // passes other token types to other providers.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

}
