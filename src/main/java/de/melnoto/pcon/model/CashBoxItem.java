/*
 * Maps control.cash_box_item, which records how many pieces of one CashKind there are under a
 * generated key. toString nests the CashKind's own text to give a compact line.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(name = "cash_box_item", schema = "control")
public class CashBoxItem {
	
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name="cbi_id")
	private Long id;
	
	/**
	 * The join column is not declared NOT NULL, so an item may exist without a kind.
	 */
	@ManyToOne
	@JoinColumn(name="cbi_cash_kind_id")
	private CashKind cashKind;	

	/**
	 * Primitive, so a new item counts 0 until set.
	 */
	@Column(name="cbi_count", nullable=false)
	private int count;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public CashKind getCashKind() {
		return cashKind;
	}
	
	public void setCashKind(CashKind cashKind) {
		this.cashKind = cashKind;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * With id 5, kind "[id=2,EUR,0.50]" and count 3 this gives "[id=5,[id=2,EUR,0.50],3x]"; a
	 * missing kind shows as <null>.
	 */
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("id", getId());
		tsb.append(getCashKind());
		tsb.append(getCount() + "x");
		return tsb.toString();
	}
}
