/*
 * Holds one page of exported status messages with its continuation token and more-data flag, all
 * fixed by the constructor. Unlike the payment and clearing pages, the XML form puts the token and
 * the flag as attributes on the root and lists the messages without a wrapper.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "StatusDataPage", description = "Wraps exported data by meta information.")
@JsonRootName("statuses")
class ExportedStatusDao {
			
	@Schema(description = "Token which needs to be send with next request to continue")
	@JacksonXmlProperty(isAttribute = true)
    private String continuationToken;
	    
    @Schema(description = "There is more data, continue reading")
	@JacksonXmlProperty(isAttribute = true)
	private boolean hasMore;
    
	/**
	 * The resulting XML shape is <statuses continuationToken="..." hasMore="true">, followed by
	 * one status element per message.
	 */
	@Schema(description = "Status message")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "status")
	private List<ExportedStatusMessageDao> stauses;
    
    public ExportedStatusDao(String continuationToken, List<ExportedStatusMessageDao> stauses, boolean hasMore) {
		this.continuationToken = continuationToken;
		this.hasMore = hasMore;
		this.stauses = stauses;
	}
	
	public String getContinuationToken() {
		return continuationToken;
	}
	
	public List<ExportedStatusMessageDao> getStauses() {
		return stauses;
	}
	
	public boolean isHasMore() {
		return hasMore;
	}
}
