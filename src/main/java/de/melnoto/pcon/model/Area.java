package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Objects;

/**
 * An area groups zones and their PDMs. The id is the area number and is assigned, not generated.
 * The area owns the membership of its users.
 */
@Entity
@Table(name = "area", schema = "control")
public class Area {

	/**
	 * Not generated, so the caller must set the area number before persisting; nullable is false.
	 */
	@Id
	@Column(name = "id", nullable = false)
	private Integer id;

	@Column(name = "name")
	private String name;

	// Must be a valid java.time.ZoneId.
	@Column(name = "time_zone_name")
	private String timeZoneName;

	/**
	 * An Integer that may be null.
	 */
	@Column(name = "clean_lpn_after_days")
	private Integer cleanLpnAfterDays;

	@Column(name = "api_key")
	private String apiKey;

	/**
	 * An inverse side (mappedBy), so Zone.area owns the foreign key; adding a zone only to this
	 * list writes nothing.
	 */
	@OneToMany(mappedBy = "area")
	private List<Zone> zones;

	/**
	 * The owning side of the membership. Changes to this list are written as rows of user_x_area
	 * with area_id and user_id.
	 */
	@ManyToMany
	@JoinTable(name = "user_x_area", schema = "control",
		joinColumns = {@JoinColumn(name = "area_id")},
		inverseJoinColumns = {@JoinColumn(name = "user_id")})
	private List<User> users;

	/**
	 * An inverse side; SoftwareDescription.area owns the link.
	 */
	@OneToMany(mappedBy = "area")
	private List<SoftwareDescription> software;

	/**
	 * An inverse side; DownloadPlan.area owns the link.
	 */
	@OneToMany(mappedBy = "area")
	private List<DownloadPlan> downloadPlans;

	/**
	 * An inverse side; MessageForwardingRule.area owns the link.
	 */
	@OneToMany(mappedBy = "area")
	private List<MessageForwardingRule> frowardingRules;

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

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}

	public Integer getCleanLpnAfterDays() {
		return cleanLpnAfterDays;
	}

	public void setCleanLpnAfterDays(Integer cleanLpnAfterDays) {
		this.cleanLpnAfterDays = cleanLpnAfterDays;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public List<Zone> getZones() {
		return zones;
	}

	public void setZones(List<Zone> zones) {
		this.zones = zones;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<SoftwareDescription> getSoftware() {
		return software;
	}

	public void setSoftware(List<SoftwareDescription> software) {
		this.software = software;
	}

	public List<DownloadPlan> getDownloadPlans() {
		return downloadPlans;
	}

	public void setDownloadPlans(List<DownloadPlan> downloadPlans) {
		this.downloadPlans = downloadPlans;
	}

	public List<MessageForwardingRule> getFrowardingRules() {
		return frowardingRules;
	}

	public void setFrowardingRules(List<MessageForwardingRule> frowardingRules) {
		this.frowardingRules = frowardingRules;
	}

	@Override
	public int hashCode() {
		// Depends on the id alone and gives 0 while the id is null.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when it is the same instance or both ids are the same non-null value, so two Areas
		// with id 5 match. An Area with a null id equals only itself, and a null argument fails
		// the instanceof test.
		return this == obj || (obj instanceof Area other && id != null && id.equals(other.id));
	}

	@Override
	public String toString() {
		// Reads only id and name, so printing never touches the collections.
		return "Area[id=" + id + ", name=" + name + "]";
	}
}
