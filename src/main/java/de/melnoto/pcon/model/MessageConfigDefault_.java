/*
 * Static JPA metamodel for MessageConfigDefault: name strings and provider-filled typed handles
 * for the message number, solve number, alert level, impact kind and three flags.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MessageConfigDefault.class)
public abstract class MessageConfigDefault_ {
	
	public static final String NUMBER = "number";
	public static final String SOLVE_NUMBER = "solveNumber";
	public static final String ALERT_TYPE = "alertType";
	/**
	 * The name "type" refers to the impact field of MessageConfigDefault.
	 */
	public static final String TYPE = "type";
	public static final String MANUAL = "manual";
	public static final String IMPORTANT = "important";
	public static final String ESSENTIAL = "essential";
	
	public static volatile EntityType<MessageConfigDefault> class_;
	public static volatile SingularAttribute<MessageConfigDefault, Short> number;
	public static volatile SingularAttribute<MessageConfigDefault, Short> solveNumber;
	public static volatile SingularAttribute<MessageConfigDefault, AlertType> alertType;
	public static volatile SingularAttribute<MessageConfigDefault, ImpactType> type;
	/**
	 * The primitive boolean flags appear here as Boolean handles.
	 */
	public static volatile SingularAttribute<MessageConfigDefault, Boolean> manual;
	public static volatile SingularAttribute<MessageConfigDefault, Boolean> important;
	public static volatile SingularAttribute<MessageConfigDefault, Boolean> essential;
}
