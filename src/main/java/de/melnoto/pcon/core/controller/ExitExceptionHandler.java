package de.melnoto.pcon.core.controller;

import de.melnoto.pcon.config.CompatibilityProperties;

import java.sql.SQLTransientConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Enabled by the pcon.compatibility.exit-on-exception property. When a SQLTransientConnectionException
 * reports that no connection is available, this handler exits the application to trigger a full restart.
 */
@ControllerAdvice
@ConditionalOnProperty(name = "pcon.compatibility.exit-on-exception", havingValue = "true")
public class ExitExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ExitExceptionHandler.class);

    private final ConfigurableApplicationContext context;

    ExitExceptionHandler(ConfigurableApplicationContext context, CompatibilityProperties cp) {
        log.info("ExitExceptionHandler activated.");
        this.context = context;
    }

    @ExceptionHandler(value = {SQLTransientConnectionException.class})
    public String handleException1(Exception ex) throws Exception {
        // The "not available" text can sit on the top exception or on a wrapped cause, so the
        // whole cause chain is checked.
        boolean connectinPoolError = false;
        for (Throwable theException = ex; theException != null && !connectinPoolError; theException = theException.getCause()) {
            String message = theException.getMessage();
            connectinPoolError = message != null && message.toLowerCase().contains("connection is not available");
        }
        if (connectinPoolError) {
            log.error("Non-recoverable error. Exiting application.", ex);
            // SpringApplication.exit closes the context and yields its exit code, which then
            // becomes the JVM status so a full restart can follow.
            System.exit(SpringApplication.exit(context));
        }

        // Only reached when the message does not match; the exception is thrown on, so the request
        // gets the usual error answer.
        throw ex;
    }
}
