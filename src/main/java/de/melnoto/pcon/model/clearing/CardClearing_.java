/*
 * Declares only its own class_; every attribute it offers is inherited from Clearing_.
 */
package de.melnoto.pcon.model.clearing;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CardClearing.class)
public abstract class CardClearing_ extends Clearing_ {

    public static volatile EntityType<CardClearing> class_;
}
