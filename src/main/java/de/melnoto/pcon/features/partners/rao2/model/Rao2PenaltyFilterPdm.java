package de.melnoto.pcon.features.partners.rao2.model;

import org.jspecify.annotations.Nullable;

/**
 * Search filter parameters for GetPenalties operations including optional pagination parameters.
 *
 * This class is used as request parameter object in the REST API.
 *
 * @param lpn the License Plate Number (LPN) to filter by
 * @param penaltyNumber the reference number to filter by
 * @param skip number of records to skip
 * @param limit number of records to send
 */
public record Rao2PenaltyFilterPdm(
        @Nullable String lpn,
        @Nullable String penaltyNumber,
        @Nullable Integer skip,
        @Nullable Integer limit) { }
