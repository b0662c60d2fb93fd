/*
 * Typed JPA metamodel for ModemLogin, letting criteria queries name its attributes without string
 * literals; the static fields stay null until the persistence provider initializes them.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(ModemLogin.class)
public abstract class ModemLogin_ {

	public static final String ID = "id";
	public static final String PDM = "pdm";
	public static final String PDM_TIME = "pdmTime";
	public static final String SIGNAL_STRENGTH = "signalStrength";
	public static final String NET_TYPE = "netType";

	public static volatile EntityType<ModemLogin> class_;

	public static volatile SingularAttribute<ModemLogin, Integer> id;
	/**
	 * pdm is a many-to-one link, so criteria code can join through it to Pdm.
	 */
	public static volatile SingularAttribute<ModemLogin, Pdm> pdm;
	public static volatile SingularAttribute<ModemLogin, OffsetDateTime> pdmTime;
	public static volatile SingularAttribute<ModemLogin, Short> signalStrength;
	public static volatile SingularAttribute<ModemLogin, NetworkType> netType;

}
