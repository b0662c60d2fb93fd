/*
 * Lists the possible card check outcomes, each tied to the code string exchanged with the PDM in
 * request and response maps.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

import java.util.Objects;

enum FeratelCardFeature {
    INVALID_CARD("invalid"),
    VALID_CARD("valid"),
    BONUS_50("bonus_50"),
    BONUS_100("bonus_100");

    private String pdmCode;

    FeratelCardFeature(String pdmCode) {
        this.pdmCode = pdmCode;
    }

    public String pdmCode() {
        return pdmCode;
    }

    /**
     * Lookup is linear, exact and case-sensitive. A null value throws NullPointerException, and a
     * code such as "Bonus_50" throws EnumIndexOutOfBoundsException.
     */
    public static FeratelCardFeature fromPdmCode(String value) {
        value = Objects.requireNonNull(value);

        for (FeratelCardFeature e : values())
            if (e.pdmCode().equals(value))
                return e;

        throw new EnumIndexOutOfBoundsException(value,
                FeratelCardFeature.class);
    }
}
