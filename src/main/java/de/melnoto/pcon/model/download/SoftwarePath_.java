/*
 * Static JPA metamodel for SoftwarePath. Criteria queries use these attributes to join a path to
 * its description or item, after the persistence provider has filled them in at bootstrap.
 */
package de.melnoto.pcon.model.download;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SoftwarePath.class)
public abstract class SoftwarePath_ {

	public static final String ID = "id";
	public static final String SOFTWARE_DESCRIPTION = "softwareDescription";
	public static final String SOFTWARE_ITEM = "softwareItem";
	public static final String PATH = "path";

	public static volatile EntityType<SoftwarePath> class_;

	public static volatile SingularAttribute<SoftwarePath, Integer> id;
	public static volatile SingularAttribute<SoftwarePath, SoftwareDescription> softwareDescription;
	public static volatile SingularAttribute<SoftwarePath, SoftwareItem> softwareItem;
	public static volatile SingularAttribute<SoftwarePath, String> path;

}
