/*
 * Binds two immutable flags under pcon.compatibility through the constructor: exit-on-exception
 * and mute-pdm5-errors. Both are true when the property is missing, so both behaviours are on
 * unless they are switched off.
 */
package de.melnoto.pcon.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "pcon.compatibility")
public class CompatibilityProperties {

    /**
     * Whether PDM.control exits on exceptions.
     */
    private final boolean exitOnException;

    /**
     * Whether errors of PDM5000 devices are muted.
     */
    private final boolean mutePdm5Errors;

    public CompatibilityProperties(@DefaultValue("true") boolean exitOnException,
                                   @DefaultValue("true") boolean mutePdm5Errors) {
        this.exitOnException = exitOnException;
        this.mutePdm5Errors = mutePdm5Errors;
    }

    public boolean isExitOnException() {
        return exitOnException;
    }

    /**
     * The getter name is singular, isMutePdm5Error, while the field it returns is mutePdm5Errors.
     * Callers must use this exact name.
     */
    public boolean isMutePdm5Error() {
        return mutePdm5Errors;
    }
}
