/*
 * Sets up web security with two filter chains and the Keycloak admin client. Requests under
 * /api/export/v1 and /api/enforcement go to the first chain, which accepts HTTP basic credentials
 * checked by the Keycloak provider or a bearer JWT. Every other request reaches the second chain,
 * which accepts only bearer JWTs and opens or restricts paths by role. Both chains keep no session
 * and have CSRF off, and JWT authorities come from the converter bean defined here. Method
 * annotations such as @PreAuthorize and @RolesAllowed are enabled as well.
 */
package de.melnoto.pcon.config.security;

import de.melnoto.pcon.config.CloudFeaturesProperties;
import de.melnoto.pcon.config.DevelopmentProperties;
import de.melnoto.pcon.config.security.basic_auth.KeycloakAuthenticationProvider;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.ui.controllers.KeycloakProperties;

import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Deals with security related confiuration of the http layer, esp. uses keycloak.
 * 
 */
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true, jsr250Enabled = true)
@Configuration
class HttpSecurityConfig {

  /**
   * The resource-server JWT setup in both chains picks this bean up from the context, so
   * authorities come only from the Keycloak roles converter; the default scope authorities are
   * replaced, not added.
   */
  @Bean
  JwtAuthenticationConverter jwtAuthenticationConverter() {
    var converter = new JwtAuthenticationConverter();
    converter.setJwtGrantedAuthoritiesConverter(new KeycloakJwtRolesConverter());
    return converter;
  }

  /**
   * Order 1 puts this chain ahead of the web chain, and its security matcher limits it to the two
   * API trees, so requests matching them are handled here.
   */
  @Bean
  @Order(1)
  SecurityFilterChain basicAuthFilterChain(HttpSecurity http,
      KeycloakAuthenticationProvider authProvider) {
    // In this chain, enforcement paths other than v1 and aims2 need only a logged-in user. Because
    // no session is kept, basic credentials or a bearer token must come with every request.
    http.securityMatcher("/api/export/v1/**", "/api/enforcement/**")
        .authenticationProvider(authProvider)
        .authorizeHttpRequests(auth -> auth
            .requestMatchers("/api/export/v1/**")
            .hasAuthority(UserRole.ROLE_PCON_VIEW.name())
            .requestMatchers("/api/enforcement/v1/**")
            .hasAuthority(UserRole.ROLE_ENFORCEMENT_VIEW.name())
            .requestMatchers("/api/enforcement/aims2/**")
            .hasAuthority(UserRole.ROLE_ENFORCEMENT_VIEW.name())
            .anyRequest()
            .authenticated())
        .httpBasic(Customizer.withDefaults())
        .oauth2ResourceServer(oauth2 -> oauth2.jwt(Customizer.withDefaults()))
        .sessionManagement(
            session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .csrf(csrf -> csrf.disable());

    return http.build();
  }

  /** Configuration for rtb administration interface (web/api/control js/css html). */
  @Bean
  @Order(100)
  SecurityFilterChain web(HttpSecurity http, DevelopmentProperties devProps,
      CloudFeaturesProperties cloudProps) {
    // Rules are matched top to bottom and the first match decides. Public pages, downloads,
    // actuator, control and watchman paths pass without login, while the APIs, the API docs and
    // the welcome page need a named role.
    http.authorizeHttpRequests(auth -> {
      auth
          .requestMatchers("/legal/**", "/legal_mr/**", "/res/notification/**", "/about.html", "/favicon.ico")
          .permitAll()
          .requestMatchers("/file/download/job/**")
          .permitAll()
          .requestMatchers("/", "/login", "/login.html", "/logout", "/logout.html", "/error",
              "/error.html")
          .permitAll()
          .requestMatchers("/api/pcon/ui/system/**")
          .permitAll()
          .requestMatchers("/actuator/**")
          .permitAll()
          .requestMatchers("/api/export/v1/**")
          .hasAuthority(UserRole.ROLE_PCON_VIEW.name())
          .requestMatchers("/api/enforcement/v1/**")
          .hasAnyAuthority(UserRole.ROLE_ENFORCEMENT_VIEW.name())
          .requestMatchers("/api/enforcement/aims2/**")
          .hasAuthority(UserRole.ROLE_ENFORCEMENT_VIEW.name())
          .requestMatchers("/api/pcon/ui/**")
          .hasAuthority(UserRole.ROLE_PCON_VIEW.name())
          .requestMatchers("/control/**")
          .permitAll()
          .requestMatchers("/watchman/**")
          .permitAll()
          .requestMatchers("/swagger-ui.html", "/swagger-ui/**", "/api-docs/v3/**")
          .hasAuthority(UserRole.ROLE_GENERAL_VIEW_API_DOC.name())
          .requestMatchers("/welcome.html")
          .hasAuthority(UserRole.ROLE_PCON_VIEW.name());

      if (cloudProps.isEnableS95OverHttp()) {
        auth.requestMatchers("/pdm/**")
            .permitAll();
      }
    });
    // Bearer JWT is the only login this chain sets up; no form or basic login is configured.
    http.oauth2ResourceServer(oauth2 -> oauth2.jwt(Customizer.withDefaults()));
    http.sessionManagement(
        session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

    http.csrf(csrf -> csrf.disable());

    return http.build();
  }

  /**
   * Admin client that authenticates itself with the client-credentials grant of the configured
   * private client; close releases it when the context shuts down.
   */
  @Bean(destroyMethod = "close")
  Keycloak keycloak(KeycloakProperties keycloakProps) {
    return KeycloakBuilder.builder()
        .serverUrl(keycloakProps.getUrl())
        .realm(keycloakProps.getRealm())
        .clientId(keycloakProps.getClientPrivateId())
        .clientSecret(keycloakProps.getClientPrivateSecret())
        .grantType("client_credentials").build();
  }

}
