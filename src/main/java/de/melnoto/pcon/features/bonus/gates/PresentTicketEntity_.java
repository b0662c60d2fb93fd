/*
 * JPA static metamodel for PresentTicketEntity. The string constants name each attribute for
 * queries built by name. The volatile static fields are filled in by the JPA provider when the
 * persistence unit starts and stay null until then.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;
import java.util.List;

@StaticMetamodel(PresentTicketEntity.class)
public abstract class PresentTicketEntity_ {

	/**
	 * Each constant must match the entity's field name exactly. Renaming a field without updating
	 * its constant breaks queries that use the string.
	 */
	public static final String ID = "id";
	public static final String TICKET_NUMBER = "ticketNumber";
	public static final String ARRIVAL = "arrival";
	public static final String VALID_FROM = "validFrom";
	public static final String VALID_TO = "validTo";
	public static final String TYPE = "type";
	public static final String DATA = "data";
	public static final String FLAGS_ALLOWED = "flagsAllowed";
	public static final String FLAGS_ENABLED = "flagsEnabled";
	public static final String ZONE = "zone";


	/**
	 * Holds the entity type itself once the provider initializes the metamodel.
	 */
	public static volatile EntityType<PresentTicketEntity> class_;

	public static volatile SingularAttribute<PresentTicketEntity, Integer>        id;
	public static volatile SingularAttribute<PresentTicketEntity, String>         ticketNumber;
	public static volatile SingularAttribute<PresentTicketEntity, OffsetDateTime> arrival;
	public static volatile SingularAttribute<PresentTicketEntity, OffsetDateTime> validFrom;
	public static volatile SingularAttribute<PresentTicketEntity, OffsetDateTime> validTo;
	public static volatile SingularAttribute<PresentTicketEntity, String>         type;
	public static volatile SingularAttribute<PresentTicketEntity, String>         data;
	/**
	 * Both flag lists are declared as singular attributes whose value is the whole list, not as
	 * collection attributes. Queries therefore treat each list as one value.
	 */
	public static volatile SingularAttribute<PresentTicketEntity, List<String>>   flagsAllowed;
	public static volatile SingularAttribute<PresentTicketEntity, List<String>>   flagsEnabled;
	public static volatile SingularAttribute<PresentTicketEntity, Zone>           zone;

}
