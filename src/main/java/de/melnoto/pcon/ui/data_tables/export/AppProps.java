/*
 * Configuration bound from the "pcon.app" properties: the application URL, which is required, and
 * a display name. When no name is configured, the constructor falls back to the URL's host, so a
 * URL with host h gets the name h.
 */
package de.melnoto.pcon.ui.data_tables.export;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("pcon.app")
@Validated
public class AppProps {
    @NotNull
    private URL url;

    private String name;

    public AppProps(URL url, String name) {
        this.url = url;

        // Because url.getHost() is called whenever no name is given, the url must already be
        // present when the constructor runs.
        if (name == null) {
            this.name = url.getHost();
        } else {
            this.name = name;
        }
    }

    public URL getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
