package de.melnoto.pcon.config.mvc;

import de.melnoto.pcon.config.security.auth.KeycloakUserService;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration for http message processing.
 * 
 */
@Configuration
class MessageConverterConfig implements WebMvcConfigurer {
 
  private final KeycloakUserService keycloakUserService;
  
  MessageConverterConfig(KeycloakUserService keycloakUserService) {
    this.keycloakUserService = keycloakUserService;
  }
  /** 
   * Add resolvers for any web request method param of type KcUser. This means always current user is provided. 
   */
  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
    // Custom resolvers run after Spring's built-in ones. A KcUser parameter that carries a binding
    // annotation is therefore claimed by that annotation's resolver first.
    resolvers.add(new RtbUserAuthenticationResolver(keycloakUserService));
  }
  
  /**
   * Configuration of objectmapper only for PDM messages.
   * @see PdmObjectMapperWrapper
   */
  @Bean
  PdmObjectMapperWrapper pdmObjectMapperWrapper() {
    // Exposed as a wrapper type so that this relaxed mapper is only used where the wrapper is
    // injected explicitly, not where a plain ObjectMapper is expected.
    return new PdmObjectMapperWrapper();
  }
}
