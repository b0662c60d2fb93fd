/*
 * Holds one page of exported payment messages, with the token to continue from and a flag for
 * further data. All three values are set once through the constructor and only read afterwards.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "PaymentDataPage", description = "Wraps exported data by meta information.")
@JsonRootName("payments")
class ExportedPaymentDao {
	
	@Schema(description = "Token which needs to be send with next request to continue")
	private String continuationToken;
		
	@Schema(description = "There is more data, continue reading")
	private boolean hasMore;
	
	/**
	 * Listed in XML inside a payments wrapper, one payment element per message, so the root and
	 * the wrapper share the name payments.
	 */
	@Schema(description = "Payment messages")
	@JacksonXmlElementWrapper(localName = "payments")
	@JacksonXmlProperty(localName = "payment")
	private List<ExportedPaymentMessageDao> payments;

	/**
	 * The argument order is token, list, then flag, which differs from the field order.
	 */
	public ExportedPaymentDao(String continuationToken, List<ExportedPaymentMessageDao> payments, boolean hasMore) {
		this.continuationToken = continuationToken;
		this.payments = payments;
		this.hasMore = hasMore;
	}

	public String getContinuationToken() {
		return continuationToken;
	}

	public List<ExportedPaymentMessageDao> getPayments() {
		return payments;
	}

	public boolean isHasMore() {
		return hasMore;
	}	
	
}
