package de.melnoto.pcon.model.zone;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EnforcementMode {

    /** Enforcement is disabled, not allowed at all in this zone */
    DISABLED,

    /** Use LPN enforcement, allowed and enabled in this zone */
    LPN,

    /** Use PSN enforcement, allowed and enabled in this zone */
    PSN
    ;

    /**
     * Serialized to JSON as the ordinal: DISABLED 0, LPN 1, PSN 2. Reordering the constants
     * changes those values.
     */
    @JsonValue
    public int toValue() {
        return ordinal();
    }
}
