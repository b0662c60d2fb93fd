/*
 * Static JPA metamodel for Pdm, giving string attribute names, typed attribute handles and entity
 * graph handles for criteria queries and fetch planning. The provider assigns the volatile fields
 * at bootstrap, so they are null before then.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.EntityGraph;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Pdm.class)
public abstract class Pdm_ {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String OP_MODE = "opMode";
    public static final String TAX_BPDN = "taxBpdn";
    public static final String TAX_EDID = "taxEdid";
    public static final String ACCU_LEVELS = "accuLevels";
    public static final String STATUSES = "statuses";
    public static final String STATUS_MESSAGES = "statusMessages";
    public static final String PAYMENTS = "payments";
    public static final String CLEARINGS = "clearings";
    public static final String DEVICES = "devices";
    public static final String ZONE = "zone";
    public static final String TARIFF_INFOS = "tariffInfos";
    /**
     * The GRAPH_ constants are the names of the two entity graphs, which can be passed to
     * EntityManager.getEntityGraph or used as a fetch hint. They must match the declared graph
     * names character for character, including the dot and the plus.
     */
    public static final String GRAPH_PDM__ZONE__AREA = "Pdm.Zone.Area";
    public static final String GRAPH_PDM__DEVICES__AREA = "Pdm.Devices+Area";

    public static volatile EntityType<Pdm> class_;

    public static volatile SingularAttribute<Pdm, Integer> id;
    public static volatile SingularAttribute<Pdm, Integer> number;
    public static volatile SingularAttribute<Pdm, String> name;
    public static volatile SingularAttribute<Pdm, String> phoneNumber;
    public static volatile SingularAttribute<Pdm, Double> latitude;
    public static volatile SingularAttribute<Pdm, Double> longitude;
    public static volatile SingularAttribute<Pdm, PdmOperationalMode> opMode;
    public static volatile SingularAttribute<Pdm, String> taxBpdn;
    public static volatile SingularAttribute<Pdm, String> taxEdid;
    /**
     * Collections come in two kinds: accuLevels, statuses, statusMessages, payments and clearings
     * are SetAttribute, while devices and tariffInfos are ListAttribute, so criteria code reaches
     * them through SetJoin and ListJoin respectively.
     */
    public static volatile SetAttribute<Pdm, AccuLevel> accuLevels;
    public static volatile SetAttribute<Pdm, PdmStatus> statuses;
    public static volatile SetAttribute<Pdm, StatusMessage> statusMessages;
    public static volatile SetAttribute<Pdm, PaymentTransaction> payments;
    public static volatile SetAttribute<Pdm, Clearing> clearings;
    public static volatile ListAttribute<Pdm, PdmHwDevice> devices;
    public static volatile SingularAttribute<Pdm, Zone> zone;
    public static volatile ListAttribute<Pdm, TariffInfo> tariffInfos;
    /**
     * Handles for the two entity graphs named by the GRAPH_ constants, set by the provider like
     * the attribute fields.
     */
    public static volatile EntityGraph<Pdm> _Pdm_Zone_Area;
    public static volatile EntityGraph<Pdm> _Pdm_Devices_Area;
}
