package de.melnoto.pcon.model.clearing;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A card clearing of an OCIF payment type, which also records the account name.
 * <p>
 * Stored in the clearing table with discriminator value 3.
 */
@Entity
@DiscriminatorValue("3")
public class OcifCardClearing extends CardClearing {

	@Column(name = "clr_account_name")
	private String accountName;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
