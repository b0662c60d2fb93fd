package de.melnoto.pcon.model.msgfw;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;

/**
 * A forwarding configuration for a given {@link de.melnoto.pcon.model.MessageConfigUser}.
 *
 */
@StaticMetamodel(MessageForwardingRule.class)
public abstract class MessageForwardingRule_ {
	/**
	 * String forms of the attribute names, for criteria paths and sort keys built from text. Each
	 * must equal the field name in MessageForwardingRule, or the lookup fails at runtime.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String RECEIVERS = "receivers";
	public static final String LANGUAGE_TAG = "languageTag";
	public static final String ACTIVE = "active";
	public static final String AREA = "area";
	public static final String USER = "user";
	/**
	 * These list-valued fields are SingularAttributes, not collection attributes, so criteria code
	 * cannot join into them and compares each list as one value.
	 */
	public static final String PDM_NUMBERS = "pdmNumbers";
	public static final String MESSAGE_NUMBERS = "messageNumbers";
	public static final String ALERT_TYPES = "alertTypes";
	public static final String DAYS_OF_WEEK = "daysOfWeek";
    public static final String TIME_BEGIN = "timeBegin";
	public static final String TIME_END = "timeEnd";

    /**
     * Filled in by the JPA provider when the persistence unit starts. Volatile so that all threads
     * see the assigned values. It is null before startup.
     */
    public static volatile EntityType<MessageForwardingRule> class_;

	/** PK */
	public static volatile SingularAttribute<MessageForwardingRule, Integer> id;
	/** A human readable name */
	public static volatile SingularAttribute<MessageForwardingRule, String> name;
	/** Comma separated list of receiver addresses (e-mail or phone) */
	public static volatile SingularAttribute<MessageForwardingRule, String> receivers;
	/** Each receiver may choose its language */
	public static volatile SingularAttribute<MessageForwardingRule, String> languageTag;
	/** Only active rules are processed periodically */
	public static volatile SingularAttribute<MessageForwardingRule, Boolean> active;

	/** {@link de.melnoto.pcon.model.clearing.Clearing}s must belong to this area */
	public static volatile SingularAttribute<MessageForwardingRule, Area> area;
	/** The given user must have access */
	public static volatile SingularAttribute<MessageForwardingRule, User> user;

	/** Only {@link de.melnoto.pcon.model.clearing.Clearing}s belonging to these PDMs are included. */
	public static volatile SingularAttribute<MessageForwardingRule, List<Integer>> pdmNumbers;
	/**
	 * Only {@link de.melnoto.pcon.model.MessageConfigPdm}s with message numbers contained in this set are
	 * included. Only single messages and errors (although possibly condensed) are included. Other
	 * notifications are not supported. Also pay attention to AlertType, which is copied from the
	 * last related {@link de.melnoto.pcon.model.clearing.Clearing}.
	 */
	public static volatile SingularAttribute<MessageForwardingRule, List<Integer>> messageNumbers;
	/**
	 * Only error {@link de.melnoto.pcon.model.MessageConfigPdm}s with AlertType contained in this set are
	 * included.
	 */
	public static volatile SingularAttribute<MessageForwardingRule, List<AlertType>> alertTypes;

	/** If not empty, only include the message on these days of the week */
	public static volatile SingularAttribute<MessageForwardingRule, List<DayOfWeek>> daysOfWeek;
	/** If not null, only include the message if its time (time of day) is later than or equal to this */
	public static volatile SingularAttribute<MessageForwardingRule, LocalTime> timeBegin;
	/** If not null, only include the message if its time (time of day) is before this */
	public static volatile SingularAttribute<MessageForwardingRule, LocalTime> timeEnd;
}
