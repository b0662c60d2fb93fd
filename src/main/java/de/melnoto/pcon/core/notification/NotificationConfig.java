/*
 * Builds the template resource loader with two candidate locations: the optional configured
 * template path, then the classpath default.
 */
package de.melnoto.pcon.core.notification;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

@Configuration
class NotificationConfig {

    @Bean
    PriorityResourceLoader notificationTemplateResourceLoader(NotificationProps notificationProps, ResourceLoader platformResourceLoader) {
        // Stays empty when no template path is configured, so only the default location holds a
        // value.
        Optional<String> userLocation = Optional.ofNullable(notificationProps.getTemplatePath()).map(PriorityResourceLoader::normalizeFileSystemPath);
        Optional<String> defaultLocation = Optional.of(NotificationProps.NOTIFICATION_RESOURCE_LOCATION);
        // Given in this order: the configured location first, then the default.
        return new PriorityResourceLoader(platformResourceLoader, List.of(userLocation, defaultLocation));
    }
}
