/*
 * Starts the application inside an external servlet container by registering PdmControlApp as the
 * source, so its annotations apply just as they do when started through main.
 */
package de.melnoto.pcon.boot_app;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(PdmControlApp.class);
    }
}
