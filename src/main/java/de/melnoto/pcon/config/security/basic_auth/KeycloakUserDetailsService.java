/*
 * Checks a username and password by requesting a token from Keycloak's OpenID Connect token
 * endpoint with the password grant. It parses the returned access token as a signed JWT and maps
 * its claims through KeycloakUserService into a KeycloakUserDetails. The RestClient is bound once
 * to the configured Keycloak base URL, and the realm is filled into the path on each call.
 * Failures come back as an empty Optional, not as exceptions.
 */
package de.melnoto.pcon.config.security.basic_auth;

import com.nimbusds.jwt.SignedJWT;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserService;
import de.melnoto.pcon.ui.controllers.KeycloakProperties;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Service
class KeycloakUserDetailsService implements UserDetailsService {

    /**
     * Maps only the access_token field of the JSON response; the component name has to match that
     * key.
     */
    private record TokenResponse(String access_token) { }

    private static final Logger log = LoggerFactory.getLogger(KeycloakUserDetailsService.class);

    private final RestClient restClient;
    private final KeycloakProperties keycloakProps;
    private final KeycloakUserService keycloakUserService;

    KeycloakUserDetailsService(KeycloakProperties keycloakProps,
                               KeycloakUserService keycloakUserService,
                               RestClient.Builder restClientBuilder) {
        this.keycloakProps = keycloakProps;
        this.keycloakUserService = keycloakUserService;
        this.restClient = restClientBuilder.baseUrl(keycloakProps.getUrl()).build();
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Returns a user for any username without contacting Keycloak, with an empty password and
        // the single authority ROLE_EXTERNAL_SYSTEM.
        return User.builder()
                .username(username)
                .password("")
                .authorities("ROLE_EXTERNAL_SYSTEM")
                .build();
    }

    public Optional<UserDetails> authenticateWithKeycloak(String username, String password) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        // Form fields for the password grant, sent URL-encoded; client id and secret come from the
        // private client settings.
        formData.add("grant_type", "password");
        formData.add("client_id", keycloakProps.getClientPrivateId());
        formData.add("client_secret", keycloakProps.getClientPrivateSecret());
        formData.add("username", username);
        formData.add("password", password);
        formData.add("scope", "openid");
        try {
            TokenResponse response = Objects.requireNonNull(restClient.post()
                    .uri("/realms/{realm}/protocol/openid-connect/token", keycloakProps.getRealm())
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(formData)
                    .retrieve()
                    .body(TokenResponse.class), "Keycloak did not returned any user data");
            // A string that is not a well-formed JWT makes parse throw, which the catch below
            // turns into an empty result.
            SignedJWT jwt = SignedJWT.parse(response.access_token());
            KcUser kcUser = keycloakUserService.createUserFromClaims(jwt.getJWTClaimsSet().getClaims());
            // The stored password is empty; KeycloakAuthenticationProvider puts the submitted
            // password into the authenticated token instead.
            return Optional.of(new KeycloakUserDetails(kcUser.login(),
                    "",
                    kcUser.authorities(),
                    kcUser.firstName(),
                    kcUser.lastName(),
                    kcUser.email(),
                    kcUser.timeZone(),
                    kcUser.areaIds()));
        } catch (Exception e) {
            // Reached on any failure, such as an error response, an empty body or a parse error.
            // Only the username and the exception message are logged at info level, and the empty
            // result makes the provider reject the login.
            log.atInfo().setMessage("Failed to authenticate user '{}'. Reason: {}")
                    .addArgument(username)
                    .addArgument(e.getMessage())
                    .log();
            return Optional.empty();
        }
    }

}
