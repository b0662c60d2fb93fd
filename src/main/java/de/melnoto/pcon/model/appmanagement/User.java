/*
 * Maps control.app_user, a local account with profile fields, a time zone name, two flags and an
 * update time. It is tied to its sign-in identity by a unique keycloakId. Roles live in the
 * control.user_role collection table, and the area and forwarding-rule lists are inverse sides
 * written from the other entity. The named entity graph lets a query fetch roles and areas
 * together with the user. Equality and hashing use the database id, as in TariffInfo.
 */
package de.melnoto.pcon.model.appmanagement;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A local user, linked to the sign-in server by its Keycloak id. Roles are authority strings such
 * as ROLE_PCON_VIEW; the areas are owned by {@link Area#getUsers()}.
 */
// Roles and areas are read on every request to build the signed-in user, outside a transaction.
@NamedEntityGraph(name = "User.WithRoles", attributeNodes = {@NamedAttributeNode("roles"), @NamedAttributeNode("areas")})
@Entity
@Table(name = "app_user", schema = "control")
public class User {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	// Unique, so each sign-in identity maps to at most one local user. UiUser shows this value,
	// not the database id, as the user's id.
	@Column(name = "keycloak_id", unique = true)
	private UUID keycloakId;

	@Column(name = "login")
	private String login;

	@Column(name = "first_name")
	private String firstName;

	@Column(name = "last_name")
	private String lastName;

	@Column(name = "email")
	private String email;

	@Column(name = "password_hash")
	private String passwordHash;

	@Column(name = "time_zone_name")
	private String timeZoneName;

	// Boxed, so isEnabled() may return null; a caller that unboxes it needs a null check first.
	@Column(name = "enabled")
	private Boolean enabled;

	// Primitive, so a new user starts with false until something sets it.
	@Column(name = "found_in_keycloak")
	private boolean foundInKeycloak;

	@Column(name = "updated")
	private OffsetDateTime updated;

	// Each role is one row of control.user_role keyed by user_id. The Set holds each role string
	// once.
	@ElementCollection
	@CollectionTable(name = "user_role", schema = "control", joinColumns = @JoinColumn(name = "user_id"))
	@Column(name = "role")
	private Set<String> roles;

	// Changes made only to this list are not stored; the join rows come from the area's side.
	@ManyToMany(mappedBy = "users")
	private List<Area> areas;

	// Inverse of MessageForwardingRule.user; the rule row holds user_id, so adding a rule here
	// alone writes nothing.
	@OneToMany(mappedBy = "user")
	private List<MessageForwardingRule> msgfwRules;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public UUID getKeycloakId() {
		return keycloakId;
	}

	public void setKeycloakId(UUID keycloakId) {
		this.keycloakId = keycloakId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isFoundInKeycloak() {
		return foundInKeycloak;
	}

	public void setFoundInKeycloak(boolean foundInKeycloak) {
		this.foundInKeycloak = foundInKeycloak;
	}

	public OffsetDateTime getUpdated() {
		return updated;
	}

	public void setUpdated(OffsetDateTime updated) {
		this.updated = updated;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public List<Area> getAreas() {
		return areas;
	}

	public void setAreas(List<Area> areas) {
		this.areas = areas;
	}

	public List<MessageForwardingRule> getMsgfwRules() {
		return msgfwRules;
	}

	public void setMsgfwRules(List<MessageForwardingRule> msgfwRules) {
		this.msgfwRules = msgfwRules;
	}

	@Override
	public int hashCode() {
		// Based only on id: 0 while the user is unsaved, and different once the id is assigned.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// Two unsaved users are equal only if they are the same instance; after that, equality
		// needs the same non-null id.
		return this == obj || (obj instanceof User other && id != null && id.equals(other.id));
	}

	@Override
	public String toString() {
		// Includes only id, keycloakId and login, so logging a user leaves out names, email and
		// the password hash.
		return "User[id=" + id + ", keycloakId=" + keycloakId + ", login=" + login + "]";
	}
}
