package de.melnoto.pcon.config.mvc;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserService;

import org.springframework.core.MethodParameter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolver for current rtb keycloak user.
 * 
 */
class RtbUserAuthenticationResolver implements HandlerMethodArgumentResolver {
  public final KeycloakUserService keycloakUserService;

  public RtbUserAuthenticationResolver(KeycloakUserService keycloakUserService) {
    this.keycloakUserService = keycloakUserService;
  }

  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // Only an exact KcUser type matches, so subclasses and wrapped types such as Optional<KcUser>
    // are not resolved here.
    return parameter.getParameterType().equals(KcUser.class);
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, 
        ModelAndViewContainer mavContainer, NativeWebRequest webRequest, 
        WebDataBinderFactory binderFactory) {
    // The request and binder are not consulted. Whatever currentUser() returns, null included, is
    // passed to the handler as is. A request without a token gets null, so that the handler's
    // @PreAuthorize answers it (401) before anything reads the user.
    if (SecurityContextHolder.getContext().getAuthentication() instanceof AnonymousAuthenticationToken) {
      return null;
    }
    return keycloakUserService.currentUser();
  }
}
