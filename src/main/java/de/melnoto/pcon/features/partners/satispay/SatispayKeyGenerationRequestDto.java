/*
 * Request body for register-shop; every field may be null, and the controller rejects a missing
 * shop token or environment.
 */
package de.melnoto.pcon.features.partners.satispay;

import com.fasterxml.jackson.annotation.JsonFormat;

import org.jspecify.annotations.Nullable;

record SatispayKeyGenerationRequestDto(
        @Nullable Boolean enabled,
        @Nullable String shopToken,
        @Nullable String appn,
        @JsonFormat(shape = JsonFormat.Shape.NUMBER) @Nullable SatispayEnvironment environment) {

    /**
     * The environment is read and written as its ordinal, e.g. STAGE as 1.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    public @Nullable SatispayEnvironment environment() {
        return environment;
    }
}
