/*
 * Metamodel for OcifCardClearing, one level below CardClearing_. It adds accountName and inherits
 * the shared Clearing_ attributes, so a single root can filter on both.
 */
package de.melnoto.pcon.model.clearing;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OcifCardClearing.class)
public abstract class OcifCardClearing_ extends CardClearing_ {

    public static final String ACCOUNT_NAME = "accountName";

    public static volatile EntityType<OcifCardClearing> class_;
    public static volatile SingularAttribute<OcifCardClearing, String> accountName;
}
