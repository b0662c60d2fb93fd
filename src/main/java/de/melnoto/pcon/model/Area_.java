/*
 * Static JPA metamodel for Area, covering its scalar attributes and five list-valued associations:
 * zones, users, software descriptions, download plans and forwarding rules. The string constants
 * serve name-based queries and the typed handles serve Criteria queries. The handles stay null
 * until the persistence provider starts.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Area.class)
public abstract class Area_ {
	
	/**
	 * Each value must match the Area field name exactly, spelling included, or name-based lookups
	 * fail.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String TIME_ZONE_NAME = "timeZoneName";
	public static final String CLEAN_LPN_AFTER_DAYS = "cleanLpnAfterDays";
	public static final String ZONES = "zones";
	public static final String USERS = "users";
	public static final String SOFTWARE = "software";
	public static final String DOWNLOAD_PLANS = "downloadPlans";
	public static final String FROWARDING_RULES = "frowardingRules";

	public static volatile EntityType<Area> class_;
	public static volatile SingularAttribute<Area, Integer> id;
	public static volatile SingularAttribute<Area, String> name;
	public static volatile SingularAttribute<Area, String> timeZoneName;
	public static volatile SingularAttribute<Area, Integer> cleanLpnAfterDays;
	
	/**
	 * Criteria joins use these ListAttribute handles; for example, root.join(Area_.zones) lets a
	 * query filter areas by their zones.
	 */
	public static volatile ListAttribute<Area, Zone> zones;
	public static volatile ListAttribute<Area, User> users;
	public static volatile ListAttribute<Area, SoftwareDescription> software;	
	public static volatile ListAttribute<Area, DownloadPlan> downloadPlans;
	public static volatile ListAttribute<Area, MessageForwardingRule> frowardingRules;
}
