/*
 * Static JPA metamodel for the SoftwareDescription entity. It lists that entity's attributes: its
 * file, device type, model and version; its owning area and author; its software paths; and the
 * plans that use it. The persistence provider assigns the static fields at bootstrap, so criteria
 * queries can use them only after the persistence unit is ready.
 */
package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(SoftwareDescription.class)
public abstract class SoftwareDescription_ {

	/**
	 * These attribute names are used for string-based queries and must match the entity's field
	 * names.
	 */
	public static final String ID = "id";
	public static final String VISIBLE = "visible";
	public static final String FILE_NAME = "fileName";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String MODEL = "model";
	public static final String VERSION = "version";
	public static final String NAME = "name";
	public static final String NOTE = "note";
	public static final String TIME_CREATED = "timeCreated";
	public static final String AREA = "area";
	public static final String AUTHOR = "author";
	public static final String SOFTWARE_PATHS = "softwarePaths";
	public static final String PLANS = "plans";

	public static volatile EntityType<SoftwareDescription> class_;

	public static volatile SingularAttribute<SoftwareDescription, Integer> id;
	public static volatile SingularAttribute<SoftwareDescription, Boolean> visible;
	public static volatile SingularAttribute<SoftwareDescription, String> fileName;
	/**
	 * The attribute is typed as the DeviceType enum, so queries compare it against enum constants
	 * rather than the numeric codes returned by getWiw.
	 */
	public static volatile SingularAttribute<SoftwareDescription, DeviceType> deviceType;
	public static volatile SingularAttribute<SoftwareDescription, String> model;
	public static volatile SingularAttribute<SoftwareDescription, String> version;
	public static volatile SingularAttribute<SoftwareDescription, String> name;
	public static volatile SingularAttribute<SoftwareDescription, String> note;
	public static volatile SingularAttribute<SoftwareDescription, OffsetDateTime> timeCreated;
	public static volatile SingularAttribute<SoftwareDescription, Area> area;
	public static volatile SingularAttribute<SoftwareDescription, User> author;
	/**
	 * These two list attributes link to SoftwarePath and DownloadPlan and are the ones to use when
	 * joining from a description to its paths or plans.
	 */
	public static volatile ListAttribute<SoftwareDescription, SoftwarePath> softwarePaths;
	public static volatile ListAttribute<SoftwareDescription, DownloadPlan> plans;

}
