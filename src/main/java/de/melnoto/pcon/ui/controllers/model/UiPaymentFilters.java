/*
 * Holds the filter choices offered for the payments of one area. Reasons and types are written to
 * JSON as lists of their numeric values, and tariff infos are written under the name tariffs.
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Data object holding the payment filter options (reasons, types, tariffs) of an area.
 */
public class UiPaymentFilters {
	private int area;
	private Collection<PaymentReason> reasons;
	private Collection<PaymentType> types;
	@JsonProperty("tariffs")
	private Collection<UiTariffInfo> tariffInfos;

	/**
	 * Maps each reason to its numeric value, keeping the collection's order. The reasons must be
	 * set before serialization, as the collection is streamed without a null check.
	 */
	@JsonGetter("reasons")
	public Collection<Integer> getReasonsJson() {
		return reasons.stream().map(r -> r.getValue()).collect(Collectors.toList());
	}

	/**
	 * Applies the same mapping to the payment types, which likewise must be set first.
	 */
	@JsonGetter("types")
	public Collection<Integer> getTypesJson() {
		return types.stream().map(r -> r.getValue()).collect(Collectors.toList());
	}

	public Collection<PaymentReason> getReasons() {
		return reasons;
	}

	public int getArea() {
		return area;
	}
	
	public void setArea(int area) {
		this.area = area;
	}
	
	public void setReasons(Collection<PaymentReason> reasons) {
		this.reasons = reasons;
	}
	
	public Collection<PaymentType> getTypes() {
		return types;
	}
	
	public void setTypes(Collection<PaymentType> types) {
		this.types = types;
	}
	
	public Collection<UiTariffInfo> getTariffInfos() {
		return tariffInfos;
	}
	
	public void setTariffInfos(Collection<UiTariffInfo> tariffInfos) {
		this.tariffInfos = tariffInfos;
	}
}
