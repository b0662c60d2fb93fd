/*
 * Maps control.rtp_session, a session whose unique name groups the payment transactions linked to
 * it.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A real-time parking session that groups the payments made under one name.
 */
@Entity
@Table(name = "rtp_session", schema = "control")
public class RtpSession {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	@Column(name = "name", unique = true)
	private String name;

	/**
	 * Inverse side: the link is stored through PaymentTransaction's rtpSession field, so adding to
	 * this list alone writes nothing. The list starts empty, not null, for a new session.
	 */
	@OneToMany(mappedBy = "rtpSession")
	private List<PaymentTransaction> payments = new ArrayList<>();

	public RtpSession() {
	}

	/**
	 * The id stays null until the session is inserted.
	 */
	public RtpSession(String name) {
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PaymentTransaction> getPayments() {
		return payments;
	}

	public void setPayments(List<PaymentTransaction> payments) {
		this.payments = payments;
	}
}
