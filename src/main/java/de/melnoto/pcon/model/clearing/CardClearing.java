package de.melnoto.pcon.model.clearing;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Represents a card clearing.
 * <p>
 * This entity is a subclass of {@link Clearing}, stored in the same table with discriminator value 2.
 */
@Entity
@DiscriminatorValue("2")
public class CardClearing extends Clearing {
}
