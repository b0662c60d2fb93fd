/*
 * Defines the application's message source, which reads UTF-8 property bundles from two classpath
 * basenames and caches them without reloading.
 */
package de.melnoto.pcon.config.i18n;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Configuration for external message sources.
 * 
 */
@Configuration
public class MessageSourceConfig {

  @Bean
  ReloadableResourceBundleMessageSource messageSource() {
      ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
      // Basenames are searched in order, so a code defined in both bundles resolves from
      // nls/messages.
      ms.setBasenames("classpath:nls/messages", "classpath:nls/mnr");
      ms.setDefaultEncoding(StandardCharsets.UTF_8.toString());
      // Locales without their own bundle fall back to the base file, not to the JVM's locale.
      ms.setFallbackToSystemLocale(false);
      ms.setCacheSeconds(-1); // never reload once locale is cached
      return ms;
  }

}
