/*
 * Static JPA metamodel for UserDataFileEntity. The string constants hold the entity's attribute
 * names. The persistence provider fills the static volatile attribute fields at startup, so
 * type-checked Criteria queries can refer to each attribute without string literals.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.sql.Blob;
import java.time.OffsetDateTime;

@StaticMetamodel(UserDataFileEntity.class)
public abstract class UserDataFileEntity_ {

	/**
	 * Each constant equals the Java attribute name on the entity and can be used wherever an
	 * attribute is addressed by string, such as criteria path lookups. Renaming an entity field
	 * requires changing the matching constant here.
	 */
	public static final String PARTS_ANOUNCED = "partsAnounced";
	public static final String SIZE_RECEIVED = "sizeReceived";
	public static final String TRANSFER_STATUS = "transferStatus";
	public static final String PARTS_RECEIVED = "partsReceived";
	public static final String DATA = "data";
	public static final String SIZE_ANOUNCED = "sizeAnounced";
	public static final String CREATED_SRV = "createdSrv";
	public static final String CANCELED = "canceled";
	public static final String CREATED_PDM = "createdPdm";
	public static final String NAME = "name";
	public static final String PDM = "pdm";
	public static final String ID = "id";
	public static final String CONTENT_TYPE = "contentType";
	public static final String GROUP = "group";

	/**
	 * These fields stay null until the persistence unit has been initialized, so criteria code
	 * that uses them must run after bootstrap.
	 */
	public static volatile SingularAttribute<UserDataFileEntity, Integer> partsAnounced;
	public static volatile SingularAttribute<UserDataFileEntity, Integer> sizeReceived;
	public static volatile SingularAttribute<UserDataFileEntity, TransferStatus> transferStatus;
	public static volatile SingularAttribute<UserDataFileEntity, Integer> partsReceived;
	public static volatile SingularAttribute<UserDataFileEntity, Blob> data;
	public static volatile SingularAttribute<UserDataFileEntity, Integer> sizeAnounced;
	public static volatile SingularAttribute<UserDataFileEntity, OffsetDateTime> createdSrv;
	public static volatile SingularAttribute<UserDataFileEntity, Boolean> canceled;
	public static volatile SingularAttribute<UserDataFileEntity, OffsetDateTime> createdPdm;
	public static volatile SingularAttribute<UserDataFileEntity, String> name;
	public static volatile SingularAttribute<UserDataFileEntity, Pdm> pdm;
	public static volatile SingularAttribute<UserDataFileEntity, Integer> id;
	/**
	 * class_ holds the entity type itself, not a single attribute.
	 */
	public static volatile EntityType<UserDataFileEntity> class_;
	public static volatile SingularAttribute<UserDataFileEntity, String> contentType;
	public static volatile SingularAttribute<UserDataFileEntity, String> group;

}
