/*
 * JPA entity for a row of control.pdm, holding its number, name, location, tax fields and
 * operational mode, and linking it to a zone, hardware devices, tariff infos and several
 * one-to-many children. Two named entity graphs let callers fetch the lazy zone with its area, and
 * optionally the devices, in one query. Identity is the database-generated id only, since equals
 * and hashCode ignore every other field. toString reads through the zone, so its cost depends on
 * whether the zone was already fetched.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * Pass one of these graph names as a fetch or load hint: "Pdm.Zone.Area" loads zone and the zone's
 * area, and "Pdm.Devices+Area" also loads the devices list.
 */
@NamedEntityGraphs({
	@NamedEntityGraph(
		name = "Pdm.Zone.Area",
		attributeNodes = {
			@NamedAttributeNode(value = "zone", subgraph = "zoneArea")},
		subgraphs = {
			@NamedSubgraph(name = "zoneArea", attributeNodes = @NamedAttributeNode("area"))}),
	@NamedEntityGraph(
		name = "Pdm.Devices+Area",
		attributeNodes = {
			@NamedAttributeNode(value = "zone", subgraph = "zoneArea"),
			@NamedAttributeNode(value = "devices")},
		subgraphs = {
			@NamedSubgraph(name = "zoneArea", attributeNodes = @NamedAttributeNode("area"))})
})
@Entity
@Table(name = "pdm", schema = "control")
public class Pdm {

	// Assigned by the database on insert, so it is null on a new instance until the entity is
	// persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "pdm_id", nullable = false)
	private Integer id;

	@Column(name = "pdm_number", nullable = true)
	private Integer number;

	@Column(name = "pdm_name", nullable = true, length = 30)
	private String name;

	@Column(name = "pdm_phone_number", nullable = true, length = 40)
	private String phoneNumber;

	@Column(name = "pdm_lat")
	private Double latitude;

	@Column(name = "pdm_lon")
	private Double longitude;

	// Stored by constant name into a PostgreSQL enum column, so each PdmOperationalMode name must
	// exist as a label of that database type.
	@Column(name = "pdm_operational_mode")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private PdmOperationalMode opMode;

	@Column(name = "pdm_tax_bpdn")
	private String taxBpdn;

	@Column(name = "pdm_tax_edid")
	private String taxEdid;

	// These sets are inverse sides (mappedBy). The child's pdm field owns the foreign key, so
	// adding to a set here alone writes nothing.
	@OneToMany(mappedBy = "pdm")
	private Set<AccuLevel> accuLevels;

	@OneToMany(mappedBy = "pdm")
	private Set<PdmStatus> statuses;

	@OneToMany(mappedBy = "pdm")
	private Set<StatusMessage> statusMessages;

	/**
	 * Mapped by the pdm part of the composite {@link PaymentTransactionId}.
	 */
	@OneToMany(mappedBy = "id.pdm")
	private Set<PaymentTransaction> payments;

	@OneToMany(mappedBy = "pdm")
	private Set<Clearing> clearings;

	@OneToMany(mappedBy = "pdm")
	private List<PdmHwDevice> devices;

	// Lazy, so reading zone fields outside a session needs the zone fetched first, for example by
	// one of the named graphs.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_zone_id")
	private Zone zone;

	// Owned from this side through the pdm_x_tariff_info join table, so changes to this list,
	// including its order, are what gets persisted.
	@OneToMany // unidirectional list/set!
	@JoinTable(name = "pdm_x_tariff_info", schema = "control",
		joinColumns = {@JoinColumn(name = "pti_pdm_id")},
		inverseJoinColumns = {@JoinColumn(name = "pti_tariff_info_id")}
	)
	// to store elements order in list
	@OrderColumn(name = "pti_tariff_order")
	private List<TariffInfo> tariffInfos;


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public PdmOperationalMode getOpMode() {
		return opMode;
	}

	public void setOpMode(PdmOperationalMode serviceMode) {
		this.opMode = serviceMode;
	}

	public String getTaxBpdn() {
		return taxBpdn;
	}

	public void setTaxBpdn(String taxBpdn) {
		this.taxBpdn = taxBpdn;
	}

	public String getTaxEdid() {
		return taxEdid;
	}

	public void setTaxEdid(String taxEdid) {
		this.taxEdid = taxEdid;
	}

	public Set<AccuLevel> getAccuLevels() {
		return accuLevels;
	}

	public void setAccuLevels(Set<AccuLevel> accuLevels) {
		this.accuLevels = accuLevels;
	}

	public Set<PdmStatus> getStatuses() {
		return statuses;
	}

	public void setStatuses(Set<PdmStatus> statuses) {
		this.statuses = statuses;
	}

	public Set<StatusMessage> getStatusMessages() {
		return statusMessages;
	}

	public void setStatusMessages(Set<StatusMessage> logbooks) {
		this.statusMessages = logbooks;
	}

	public Set<PaymentTransaction> getPayments() {
		return payments;
	}

	public void setPayments(Set<PaymentTransaction> payments) {
		this.payments = payments;
	}

	public Set<Clearing> getClearings() {
		return clearings;
	}

	public void setClearings(Set<Clearing> clearings) {
		this.clearings = clearings;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public List<TariffInfo> getTariffInfos() {
		return tariffInfos;
	}

	public void setTariffInfos(List<TariffInfo> tariffInfos) {
		this.tariffInfos = tariffInfos;
	}

	/** @return the devices */
	public List<PdmHwDevice> getDevices() {return devices;}

	/** @param devices the devices to set */
	public void setDevices(List<PdmHwDevice> devices) {this.devices = devices;}

	// Reads the zone's area when a zone is set. On a lazy zone this needs an open
	// session or the "Pdm.Zone.Area" graph.
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("id", this.getId());
		tsb.append("name", this.getName());
		// Appended without a field name. With id 5, name "Gate", number 12 and no zone, the result
		// is [id=5,name=Gate,(12@null)].
		tsb.append("(" + this.getNumber() + "@" + (this.getZone() == null ? null : this.getZone().getArea()) + ")");
		return tsb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash follows only the id: 31 * 1 + id.hashCode(), or 31 when the id is null.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Using instanceof rather than a class comparison lets Hibernate proxy subclasses of Pdm
		// compare equal to loaded instances.
		if (!(obj instanceof Pdm)) {
			return false;
		}
		Pdm other = (Pdm) obj;
		// Reads the other side through getId() so a proxy yields its id. Two instances that both
		// have a null id compare equal.
		if (id == null) {
			if (other.getId() != null) {
				return false;
			}
		} else if (!id.equals(other.getId())) {
			return false;
		}
		return true;
	}

}
