/*
 * Answers a search for the continuation token that matches a requested date and time. It keeps the
 * requested moment next to the moment actually found and that moment's token. Values are fixed by
 * the constructors, and there are no setters.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(name = "ContinuationTokenSearchResponse", description = "Finds continuation token for provided date. It returns first token after provided date.")
@JsonRootName("continuationTokenSearch")
class ExportedDateToTokenDao {
	
	@Schema(description = "Requested local date and time were to search from.")
	@JsonProperty("dtRequest")
	private LocalDateTime dtRequested;
	
	@Schema(description = "Real date and time belonging to found token.")
	@JsonProperty("dtFound")
	private LocalDateTime dtFound;
	
	@Schema(description = "Continuation token to be used for next request to get entries after this date.")
	private Long continuationToken;
	
	/**
	 * Used when only the request is known, so dtFound and continuationToken stay null.
	 */
	public ExportedDateToTokenDao(LocalDateTime dtRequested) {
		this.dtRequested = dtRequested;
	}
	
	public ExportedDateToTokenDao(LocalDateTime dtRequested, LocalDateTime dtFound, Long continuationToken) {
		this.dtRequested = dtRequested;
		this.dtFound = dtFound;
		this.continuationToken = continuationToken;
	}
	
	public LocalDateTime getDtRequested() {
		return dtRequested;
	}
	
	public LocalDateTime getDtFound() {
		return dtFound;
	}

	public Long getContinuationToken() {
		return continuationToken;
	}
}
