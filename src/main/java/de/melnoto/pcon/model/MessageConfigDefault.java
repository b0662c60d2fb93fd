/*
 * Maps control.message_config_default, with one row per message number holding its default
 * settings: a related solve number, an alert level, an impact kind and three flags. The number is
 * the key and is set by code, not generated. Alert level and impact go into PostgreSQL enum
 * columns by constant name. AlertType and ImpactType names must therefore match the database
 * labels, while their declaration order does not matter here.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

@Entity
@Table(name = "message_config_default", schema = "control")
public class MessageConfigDefault {

    /**
     * There is no generator, so the number must be set before persisting, and a duplicate number
     * clashes with the existing row.
     */
    @Id
    @Column(name = "mcd_number")
    private Short number;

    @Column(name="mcd_solve")
    private Short solveNumber;
    
	/**
	 * Stored by constant name through PostgreSQLEnumJdbcType into the PostgreSQL enum type named
	 * in columnDefinition.
	 */
	@Column(name = "mcd_alert", columnDefinition = "\"control\".\"status_message_alert\"\n")
    @Enumerated(EnumType.STRING)
    @JdbcType(PostgreSQLEnumJdbcType.class)
	private AlertType alertType;
    
    @Column(name = "mcd_impact", columnDefinition = "\"control\".\"status_message_impact\"\n")
    @Enumerated(EnumType.STRING)
    @JdbcType(PostgreSQLEnumJdbcType.class)
    private ImpactType type;
    
    /**
     * The three flags are primitives, so a new object starts with all of them false.
     */
    @Column(name = "mcd_manual")
    private boolean manual;

    @Column(name = "mcd_important")
    private boolean important;
    
    @Column(name = "mcd_essential" )
    private boolean essential;
    
	public Short getNumber() {
		return number;
	}

	public void setNumber(Short number) {
		this.number = number;
	}

	public Short getSolveNumber() {
		return solveNumber;
	}

	public void setSolveNumber(Short solveNumber) {
		this.solveNumber = solveNumber;
	}

	public AlertType getAlertType() {
		return alertType;
	}

	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}

	public ImpactType getType() {
		return type;
	}

	public void setType(ImpactType type) {
		this.type = type;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}
	
	public boolean isEssential() {
		return essential;
	}

	public void setEssential(boolean essential) {
		this.essential = essential;
	}

	/**
	 * Type and essential are left out, and manual and important show only when true, as bare
	 * words; number 12, solve 13 and alert WARNING with manual set give
	 * "[nr=12,solve=13,alert=WARNING,manual]".
	 */
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("nr", getNumber());
		tsb.append("solve", getSolveNumber());
		tsb.append("alert", getAlertType());
		if (isManual()) {
			tsb.append("manual");
		}
		if (isImportant()) {
			tsb.append("important");
		}		
		return tsb.toString();
	}
}
