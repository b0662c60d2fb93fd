/*
 * Binds the pcon.wan configuration properties to one immutable flag, freeActuators, which is false
 * when the property is not set.
 */
package de.melnoto.pcon.config.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("pcon.wan")
@Validated
class WanSecurityProps {

    private final boolean freeActuators;

    public WanSecurityProps(@DefaultValue("false") boolean freeActuators) {
        super();
        this.freeActuators = freeActuators;
    }

    public boolean isFreeActuators() {
        return freeActuators;
    }
}
