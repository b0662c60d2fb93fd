/*
 * Static JPA metamodel for the SoftwareItem entity, which holds one stored binary with its
 * checksums, length and compression flag; SoftwarePath rows refer to it.
 */
package de.melnoto.pcon.model.download;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.sql.Blob;

@StaticMetamodel(SoftwareItem.class)
public abstract class SoftwareItem_ {

	public static final String ID = "id";
	public static final String CRC = "crc";
	public static final String SHA = "sha";
	public static final String LENGTH = "length";
	public static final String COMPRESSED = "compressed";
	public static final String DATA = "data";
	public static final String SOFTWARE_PATHS = "softwarePaths";

	public static volatile EntityType<SoftwareItem> class_;

	public static volatile SingularAttribute<SoftwareItem, Integer> id;
	/**
	 * Both checksums are typed as String, so queries must compare them as text.
	 */
	public static volatile SingularAttribute<SoftwareItem, String> crc;
	public static volatile SingularAttribute<SoftwareItem, String> sha;
	public static volatile SingularAttribute<SoftwareItem, Integer> length;
	public static volatile SingularAttribute<SoftwareItem, Boolean> compressed;
	/**
	 * The payload is a java.sql.Blob; selecting this attribute loads binary data.
	 */
	public static volatile SingularAttribute<SoftwareItem, Blob> data;
	public static volatile ListAttribute<SoftwareItem, SoftwarePath> softwarePaths;

}
