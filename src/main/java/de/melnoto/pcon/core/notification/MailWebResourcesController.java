/*
 * Serves images and other files for notification e-mail templates over GET under
 * NotificationProps.STATIC_RESOURCES_URL_PATH. Each name is looked up through the
 * PriorityResourceLoader from NotificationConfig, which is given the configured template location
 * before the classpath default. A found resource is streamed with its length and type; a missing
 * one gets a 404 status.
 */
package de.melnoto.pcon.core.notification;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Controller
class MailWebResourcesController {
    /**
     * The resource loader to find and load mail template related contents/images.
     */
    @Autowired
    private PriorityResourceLoader resourceLoader;

    @GetMapping(NotificationProps.STATIC_RESOURCES_URL_PATH + "/{resourceName}")
    public void mailResourceProviderEndpoint(HttpServletRequest request, HttpServletResponse response, @PathVariable String resourceName) throws IOException {
        // Provide resources to the email-template only.
        Resource resource = resourceLoader.getResource(resourceName);
        if (resource.exists()) {
            response.setContentLength((int) resource.contentLength());
            // The servlet container guesses the type from the file name and returns null for an
            // unknown extension.
            response.setContentType(request.getServletContext().getMimeType(resource.getFilename()));
            // Try-with-resources closes the resource stream; the response stream is not closed
            // here.
            try (InputStream in = resource.getInputStream()) {
                IOUtils.copy(in, response.getOutputStream());
            }
        } else {
            // A missing resource gets a 404 status with no body.
            response.setStatus(HttpStatus.NOT_FOUND.value());
        }
    }
}
