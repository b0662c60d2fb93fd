/*
 * Gives callers two ways to read localized texts from the Spring message source bean named
 * messageSource: getMessage throws when a code is missing, while getMessageO returns an Optional
 * instead.
 */
package de.melnoto.pcon.ui.services;

import jakarta.annotation.Resource;

import java.util.Locale;
import java.util.Optional;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Service;

@Service
public class I18nMessageSourceService {
  @Resource(name = "messageSource")
  private ReloadableResourceBundleMessageSource msgTextProvider;

  public String getMessage(String code, Object[] args, Locale locale)
      throws NoSuchMessageException {
    return this.msgTextProvider.getMessage(code, args, locale);
  }

  /**
   * Any exception, not only a missing code, yields an empty Optional.
   */
  public Optional<String> getMessageO(String code, Object[] args, Locale locale) {
    try {
      return Optional.of(getMessage(code, args, locale));
    } catch (Exception e) {
      return Optional.empty();
    }
  }
}
