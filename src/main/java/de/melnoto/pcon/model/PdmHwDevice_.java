/*
 * JPA static metamodel for PdmHwDevice, with typed attribute handles filled by the persistence
 * provider at startup for criteria queries, plus String constants holding the same attribute
 * names.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.download.DownloadTarget;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(PdmHwDevice.class)
public abstract class PdmHwDevice_ {

	/**
	 * Each constant must match the field name in PdmHwDevice, so renaming a field there means
	 * renaming the constant and attribute here too.
	 */
	public static final String ID = "id";
	public static final String DEVICE_NAME = "deviceName";
	public static final String MODEL = "model";
	public static final String PART = "part";
	public static final String TARGET = "target";
	public static final String VERSION = "version";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String UPDATABLE = "updatable";
	public static final String TIMESTAMP = "timestamp";
	public static final String PROPERTIES = "properties";
	public static final String PDM = "pdm";

	public static volatile EntityType<PdmHwDevice> class_;

	public static volatile SingularAttribute<PdmHwDevice, Integer> id;
	public static volatile SingularAttribute<PdmHwDevice, String> deviceName;
	public static volatile SingularAttribute<PdmHwDevice, String> model;
	public static volatile SingularAttribute<PdmHwDevice, PdmHwDevicePart> part;
	/**
	 * target may be null on a device, and SQL equality never matches null, so criteria filters
	 * that should include such rows need an explicit null check.
	 */
	public static volatile SingularAttribute<PdmHwDevice, DownloadTarget> target;
	public static volatile SingularAttribute<PdmHwDevice, String> version;
	public static volatile SingularAttribute<PdmHwDevice, String> serialNumber;
	/**
	 * Declared as Boolean because metamodel attributes use the wrapper type for the entity's
	 * primitive boolean field.
	 */
	public static volatile SingularAttribute<PdmHwDevice, Boolean> updatable;
	public static volatile SingularAttribute<PdmHwDevice, OffsetDateTime> timestamp;
	public static volatile SingularAttribute<PdmHwDevice, String> properties;
	public static volatile SingularAttribute<PdmHwDevice, Pdm> pdm;

}
