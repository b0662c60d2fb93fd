/*
 * JPA static metamodel for the User entity, used to build type-checked criteria queries. When the
 * persistence unit starts, the JPA provider fills the volatile static attribute fields and class_;
 * until then they are null. The String constants hold the same attribute names as plain text, so
 * they can be used before that, or with string-based APIs such as root.get(User_.LOGIN).
 */
package de.melnoto.pcon.model.appmanagement;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Meta model definition for class {@link User}.
 */
@StaticMetamodel(User.class)
@SuppressWarnings(value = "unused")
public abstract class User_ {

	/**
	 * Each constant's value must match the attribute name on User exactly, or string-based path
	 * lookups fail only at runtime.
	 */
	public static final String LAST_NAME = "lastName";
	public static final String ROLES = "roles";
	public static final String MSGFW_RULES = "msgfwRules";
	public static final String AREAS = "areas";
	public static final String LOGIN = "login";
	/**
	 * This is a named entity graph name, not an attribute, so it is meant for lookups such as
	 * EntityManager.getEntityGraph rather than root.get.
	 */
	public static final String GRAPH_USER__WITH_ROLES = "User.WithRoles";
	public static final String ENABLED = "enabled";
	public static final String PASSWORD_HASH = "passwordHash";
	public static final String FIRST_NAME = "firstName";
	public static final String TIME_ZONE_NAME = "timeZoneName";
	/**
	 * The id attribute is typed Integer in the metamodel below, so typed queries on it compare
	 * Integer values.
	 */
	public static final String ID = "id";
	public static final String EMAIL = "email";
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#lastName
	 **/
	public static volatile SingularAttribute<User, String> lastName;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#roles
	 **/
	public static volatile SetAttribute<User, String> roles;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#msgfwRules
	 **/
	public static volatile ListAttribute<User, MessageForwardingRule> msgfwRules;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#areas
	 **/
	public static volatile ListAttribute<User, Area> areas;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#login
	 **/
	public static volatile SingularAttribute<User, String> login;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#enabled
	 **/
	public static volatile SingularAttribute<User, Boolean> enabled;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#passwordHash
	 **/
	public static volatile SingularAttribute<User, String> passwordHash;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#firstName
	 **/
	public static volatile SingularAttribute<User, String> firstName;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#timeZoneName
	 **/
	public static volatile SingularAttribute<User, String> timeZoneName;

	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#id
	 **/
	public static volatile SingularAttribute<User, Integer> id;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User#email
	 **/
	public static volatile SingularAttribute<User, String> email;
	
	/**
	 * @see de.melnoto.pcon.model.appmanagement.User
	 **/
	public static volatile EntityType<User> class_;

}
