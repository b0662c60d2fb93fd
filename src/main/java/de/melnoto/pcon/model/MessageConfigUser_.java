/*
 * Typed JPA metamodel for MessageConfigUser: the persistence provider fills the static attribute
 * fields at startup, and queries use them or the name constants to refer to its four attributes.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MessageConfigUser.class)
public abstract class MessageConfigUser_ {

	/**
	 * Each constant must equal the attribute name it pairs with, such as AREA and area.
	 */
	public static final String ID = "id";
	public static final String AREA = "area";
	public static final String NUMBER = "number";
	public static final String MANUAL = "manual";

	public static volatile EntityType<MessageConfigUser> class_;

	public static volatile SingularAttribute<MessageConfigUser, Integer> id;
	public static volatile SingularAttribute<MessageConfigUser, Area> area;
	public static volatile SingularAttribute<MessageConfigUser, Short> number;
	public static volatile SingularAttribute<MessageConfigUser, Boolean> manual;

}
