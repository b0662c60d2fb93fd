/*
 * Static JPA metamodel for the DownloadEntry entity, which the persistence provider fills in at
 * startup so that criteria queries can refer to entity attributes in a type-checked way.
 */
package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(DownloadEntry.class)
public abstract class DownloadEntry_ {

	/**
	 * These string constants must match the entity's field names exactly, because string-based
	 * queries and fetch graphs resolve attributes by name.
	 */
	public static final String ID = "id";
	public static final String PDM = "pdm";
	public static final String DOWNLOAD_CONFIRMATION = "downloadConfirmation";
	public static final String ACTIVATION_CONFIRMATION = "activationConfirmation";
	public static final String STATUS = "status";
	public static final String PATH = "path";
	public static final String PLAN = "plan";

	/**
	 * The volatile static fields stay null until the persistence unit has bootstrapped, so code
	 * reading them earlier gets null.
	 */
	public static volatile EntityType<DownloadEntry> class_;

	public static volatile SingularAttribute<DownloadEntry, Integer> id;
	public static volatile SingularAttribute<DownloadEntry, Pdm> pdm;
	public static volatile SingularAttribute<DownloadEntry, OffsetDateTime> downloadConfirmation;
	public static volatile SingularAttribute<DownloadEntry, OffsetDateTime> activationConfirmation;
	public static volatile SingularAttribute<DownloadEntry, DownloadStatus> status;
	public static volatile SingularAttribute<DownloadEntry, String> path;
	public static volatile SingularAttribute<DownloadEntry, DownloadPlan> plan;

}
