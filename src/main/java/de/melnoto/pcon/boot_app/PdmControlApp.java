/*
 * Starts the Spring Boot application and turns on the framework features the rest of the program
 * depends on. These are component scanning over the listed packages, JPA repositories and entity
 * scanning, binding of configuration properties, scheduling, caching, asynchronous methods and
 * resilient methods. Each enable annotation is what makes the matching method annotations take
 * effect. For example, without @EnableCaching a CacheManager bean can exist but cache annotations
 * do nothing, and @Async methods run on the caller's thread without @EnableAsync.
 */
package de.melnoto.pcon.boot_app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.resilience.annotation.EnableResilientMethods;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The scan lists the de.melnoto.pcontrol packages one by one alongside de.melnoto.pcon, but JPA
 * repositories, entities and configuration properties are found only under de.melnoto.pcon. A bean
 * class placed anywhere else is silently ignored.
 */
@SpringBootApplication
@ComponentScan(basePackages = {
        "de.melnoto.pcontrol.api",
        "de.melnoto.pcontrol.config",
        "de.melnoto.pcontrol.dao",
        "de.melnoto.pcontrol.ui.ng.repository",
        "de.melnoto.pcontrol.pdm.service",
        "de.melnoto.pcontrol.service",
        "de.melnoto.pcontrol.ui.controller",
        "de.melnoto.pcontrol.ui.enf",
        "de.melnoto.pcontrol.ui.ng",
        "de.melnoto.pcontrol.ui.service",
        "de.melnoto.pcontrol.ui.view",
        "de.melnoto.pcon"})
@EnableJpaRepositories(basePackages = "de.melnoto.pcon")
@EntityScan("de.melnoto.pcon")
@EnableScheduling
@EnableConfigurationProperties
@ConfigurationPropertiesScan("de.melnoto.pcon")
@EnableCaching
@EnableAsync
@EnableResilientMethods
public class PdmControlApp {

    // Entry point when the application runs on its own. The command-line arguments go to
    // SpringApplication.run, which turns --key=value options into property values.
    public static void main(String[] args) {
        SpringApplication.run(PdmControlApp.class, args);
    }
}
