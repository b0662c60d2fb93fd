/*
 * Incoming transfer message as a record, built by Jackson through fromJson, which reads short JSON
 * keys beginning with FT. Missing status, encoding and open mode get defaults, and the other
 * optional fields stay empty. An unknown enum value becomes a RealTimeRequestExecutionException
 * with ABORT_ERROR.
 */
package de.melnoto.pcon.core.user_data;

import static de.melnoto.pcon.core.user_data.UserDataFileMnemonics.ABORT_ERROR;
import static de.melnoto.pcon.core.user_data.UserDataFileMnemonics.ABORT_MNEM;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionException;
import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

/**
 * Keys not read by fromJson are dropped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record UserDataTransferRequestDto(

    TransferStatus transferStatus,

    // FTC
    Optional<String> contentType,

    // FTD
    Optional<String> encodedData,

    // FTE
    TransferEncoding transferEncoding,

    // FTN
    String fileName,

    // FTO
    OpenMode openMode,

    // FTS
    Optional<Integer> fileSize,

    // FTT
    Optional<LocalDateTime> fileCreationTime,

    // FTY
    Integer partNumber,

    // FTZ
    Optional<Integer> partsTotal

) {
    /**
     * Status and open mode arrive as integers and encoding as a string, each converted by its
     * enum's fromValue. fileName and partNumber are plain fields and stay null when absent.
     */
    @JsonCreator
    public static UserDataTransferRequestDto fromJson(
        @JsonProperty("FTA") Optional<Integer> transferStatus,

        // FTC
        @JsonProperty("FTC") Optional<String> contentType,

        // FTD
        @JsonProperty("FTD") Optional<String> encodedData,

        // FTE
        @JsonProperty("FTE") Optional<String> transferEncoding,

        // FTN
        @JsonProperty("FTN") String fileName,

        // FTO
        @JsonProperty("FTO") Optional<Integer> openMode,

        // FTS
        @JsonProperty("FTS") Optional<Integer> fileSize,

        // FTT
        @JsonProperty("FTT") Optional<LocalDateTime> fileCreationTime,

        // FTY
        @JsonProperty("FTY") Integer partNumber,

        // FTZ
        @JsonProperty("FTZ") Optional<Integer> partsTotal) {

        // With the defaults IN_PROGRESS, BASE_64 and APPEND, a message with only FTN, FTY and FTD
        // appends a Base64 part to an open transfer.
        try {
            return new UserDataTransferRequestDto(
                transferStatus.map(TransferStatus::fromValue)
                    .orElse(TransferStatus.IN_PROGRESS),
                contentType,
                encodedData,
                transferEncoding.map(TransferEncoding::fromValue)
                    .orElse(TransferEncoding.BASE_64),
                fileName,
                openMode.map(OpenMode::fromValue)
                    .orElse(OpenMode.APPEND),
                fileSize,
                fileCreationTime,
                partNumber,
                partsTotal);
        } catch (EnumIndexOutOfBoundsException e) {
            // Only EnumIndexOutOfBoundsException is mapped here, putting ABORT_ERROR into the
            // error result.
            throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_ERROR), "Can not parse request",
                    e);
        }
    }
}
