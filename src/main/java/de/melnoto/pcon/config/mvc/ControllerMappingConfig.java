/*
 * Serves the about page without a controller class: a URL mapping sends about.html to a view
 * controller that renders the about view.
 */
package de.melnoto.pcon.config.mvc;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.ParameterizableViewController;

/**
 * Configuration for common mappings of html.
 * 
 */
@Configuration
class ControllerMappingConfig {

  @Bean
  ParameterizableViewController aboutController() {
    ParameterizableViewController c = new ParameterizableViewController();
    c.setViewName("about");
    return c;
  }
  
  @Bean
  SimpleUrlHandlerMapping urlMapping() {
      SimpleUrlHandlerMapping urlMapping = new SimpleUrlHandlerMapping();

      Properties mappings = new Properties();
      // Inside this proxied configuration class the call returns the singleton bean, not a new
      // controller; the mapping adds a leading slash to the pattern, so it matches /about.html.
      mappings.put("about.html", aboutController());
      urlMapping.setMappings(mappings);
      // Ahead of the static resource mapping, which otherwise answers 404 for /about.html.
      urlMapping.setOrder(0);

      return urlMapping;
  }
}
