/*
 * Carries one page of exported clearing messages together with paging data: a continuation token
 * for the next request and a flag telling whether more data follows. It has no explicit
 * constructor, so it starts empty and is filled through its setters; unset fields stay null and
 * hasMore stays false.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "ClearingDataPage", description = "Wraps exported data by meta information.")
@JsonRootName("clearings")
class ExportedClearingsDao {
	
	@Schema(description = "Token which needs to be send with next request to continue")
	private String continuationToken;
	
	@Schema(description = "There is more data, continue reading")
	private boolean hasMore;
	
	/**
	 * In XML the messages sit in a clearings wrapper with one clearing element each, nested inside
	 * the root element of the same name.
	 */
	@Schema(description = "Clearing messages")
	@JacksonXmlElementWrapper(localName = "clearings")
	@JacksonXmlProperty(localName = "clearing")
	private List<ExportedClearingMessageDao> clearings;

	public String getContinuationToken() {
		return continuationToken;
	}

	public void setContinuationToken(String continuationToken) {
		this.continuationToken = continuationToken;
	}

	public List<ExportedClearingMessageDao> getClearings() {
		return clearings;
	}

	public void setClearings(List<ExportedClearingMessageDao> clearings) {
		this.clearings = clearings;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
}
