/*
 * Maps control.message_config_user, which records per area whether a message number uses manual
 * clearing. The unique constraint on message number and area allows one row per pair, so changing
 * a setting means updating that row rather than adding a new one. The area is loaded lazily, and
 * toString reads its id.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(name = "message_config_user", 
	   schema = "control",
	   uniqueConstraints = @UniqueConstraint(columnNames = { 
		   "msu_message_number", 
		   "msu_area_id" }))
public class MessageConfigUser {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "msu_id", nullable = false)
	private Integer id;

	// Lazy, so the Area is fetched only when its data is first read; the NOT NULL foreign key ties
	// each row to an area.
	@ManyToOne(fetch= FetchType.LAZY)
	@JoinColumn(name = "msu_area_id", nullable = false)
	private Area area;

	// A plain number column, not a relation to MessageConfigDefault.
	@Column(name = "msu_message_number")
	private short number;
	
    @Column(name = "msu_manual_clearing")
    private boolean manual;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public short getNumber() {
		return number;
	}

	public void setNumber(short number) {
		this.number = number;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manualClearing) {
		this.manual = manualClearing;
	}

	// Needs area to be set, or getArea().getId() throws NullPointerException; with number 12, area
	// 3 and manual set it gives "[nr=12,area=3,manual=true]".
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("nr", getNumber());
		tsb.append("area", getArea().getId());
		tsb.append("manual", isManual());
		return tsb.toString();
	}
}
