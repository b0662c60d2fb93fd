/*
 * Maps control.cash_kind, with one row per pair of currency code and value. The unique constraint
 * on csk_code and csk_value allows each pair only once. of() builds a new instance, and toString
 * gives a short form that CashBoxItem embeds.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(	name = "cash_kind", 
		schema = "control", 
		uniqueConstraints = @UniqueConstraint(columnNames = {"csk_code", "csk_value"}))
public class CashKind {
	
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name="csk_id")
	private Long id;
	
	// The field currency is stored in csk_code, at most three characters long.
	@Column(name="csk_code", length = 3, nullable=false)
	private String currency;

	@Column(name="csk_value", nullable=false)
	private BigDecimal value;
	
	// Builds a new object with a null id; persisting one whose currency and value already exist
	// breaks the unique constraint, so reusing the existing row avoids that error.
	public static final CashKind of(BigDecimal value, String currency) {
		CashKind cashKind = new CashKind();
		cashKind.setCurrency(currency);
		cashKind.setValue(value);
		return cashKind;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}
	
	// For id 2, currency "EUR" and value 0.50 this yields "[id=2,EUR,0.50]".
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("id", getId());
		tsb.append(getCurrency());
		tsb.append(getValue());
		return tsb.toString();
	}
}
