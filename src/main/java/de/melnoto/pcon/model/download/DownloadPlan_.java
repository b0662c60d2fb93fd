/*
 * Static JPA metamodel for DownloadPlan. The persistence provider assigns the attribute objects at
 * bootstrap, and criteria queries use them to filter and join plans by area, target, software
 * description or editor without raw strings.
 */
package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;
import java.time.OffsetDateTime;

@StaticMetamodel(DownloadPlan.class)
public abstract class DownloadPlan_ {

	/**
	 * The names must match the DownloadPlan field names, not the column names, for example
	 * downloadTime rather than dwp_upload_date_time.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String NOTE = "note";
	public static final String DOWNLOAD_TIME = "downloadTime";
	public static final String ACTIVATION_DATE = "activationDate";
	public static final String ENABLED = "enabled";
	public static final String VISIBLE = "visible";
	public static final String AREA = "area";
	public static final String SOFTWARE_DESCRIPTION = "softwareDescription";
	public static final String DOWNLOAD_TARGET = "downloadTarget";
	public static final String ENTRIES = "entries";
	public static final String MODIFIED_BY = "modifiedBy";
	public static final String MODIFIED_AT = "modifiedAt";

	/**
	 * This field and the attribute fields below are null until the persistence unit initializes
	 * them.
	 */
	public static volatile EntityType<DownloadPlan> class_;

	public static volatile SingularAttribute<DownloadPlan, Integer> id;
	public static volatile SingularAttribute<DownloadPlan, String> name;
	public static volatile SingularAttribute<DownloadPlan, String> note;
	public static volatile SingularAttribute<DownloadPlan, OffsetDateTime> downloadTime;
	public static volatile SingularAttribute<DownloadPlan, LocalDate> activationDate;
	/**
	 * These use the Boolean wrapper because metamodel generics cannot take primitives, although
	 * the entity stores primitive booleans.
	 */
	public static volatile SingularAttribute<DownloadPlan, Boolean> enabled;
	public static volatile SingularAttribute<DownloadPlan, Boolean> visible;
	public static volatile SingularAttribute<DownloadPlan, Area> area;
	public static volatile SingularAttribute<DownloadPlan, SoftwareDescription> softwareDescription;
	public static volatile SingularAttribute<DownloadPlan, DownloadTarget> downloadTarget;
	/**
	 * A ListAttribute, because the entity maps entries as a List over the inverse side of
	 * DownloadEntry.plan.
	 */
	public static volatile ListAttribute<DownloadPlan, DownloadEntry> entries;
	public static volatile SingularAttribute<DownloadPlan, User> modifiedBy;
	public static volatile SingularAttribute<DownloadPlan, OffsetDateTime> modifiedAt;

}
