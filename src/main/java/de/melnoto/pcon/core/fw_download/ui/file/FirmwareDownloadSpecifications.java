/*
 * Builds Spring Data JPA query criteria for software descriptions: each static factory returns a
 * stateless lambda Specification that tests one attribute through the generated metamodel. Callers
 * can combine them with and/or, and the private constructor keeps the class from being
 * instantiated.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.model.download.SoftwareDescription_;

import jakarta.persistence.criteria.Predicate;

import org.springframework.data.jpa.domain.Specification;

/**
 * JPA specifications for software descriptions.
 */
final class FirmwareDownloadSpecifications {

	private FirmwareDownloadSpecifications() {

	}

	public static Specification<SoftwareDescription> hasArea(Area area) {
		return (root, query, builder) -> builder.equal(root.get(SoftwareDescription_.area), area);
	}

	/**
	 * Matches descriptions that have no area at all, which hasArea cannot express.
	 */
	public static Specification<SoftwareDescription> isAreaNull() {
		return (root, query, builder) -> builder.isNull(root.get(SoftwareDescription_.area));
	}

	public static Specification<SoftwareDescription> isVisible() {
		return (root, query, builder) -> builder.isTrue(root.get(SoftwareDescription_.visible));
	}

	public static Specification<SoftwareDescription> isHidden() {
		return (root, query, builder) -> builder.isFalse(root.get(SoftwareDescription_.visible));
	}

	public static Specification<SoftwareDescription> isDeviceType(DeviceType deviceType) {
		return (root, query, builder) -> builder.equal(root.get(SoftwareDescription_.deviceType), deviceType);
	}

	public static Specification<SoftwareDescription> containsText(String text) {
		return (root, query, builder) -> {
			// Case-insensitive substring match: the column and the text are both lowercased, so
			// text "V1.2" becomes the pattern "%v1.2%". Characters like % or _ in the text act as
			// LIKE wildcards.
			Predicate pName = builder.like(builder.lower(root.get(SoftwareDescription_.name)),
					"%" + text.toLowerCase() + "%");

			Predicate pNote = builder.like(builder.lower(root.get(SoftwareDescription_.note)),
					"%" + text.toLowerCase() + "%");

			Predicate pVersion = builder.like(builder.lower(root.get(SoftwareDescription_.version)),
					"%" + text.toLowerCase() + "%");
			// A row matches if any one of name, note or version contains the text; a null column
			// fails only its own test.
			return builder.or(pName, pNote, pVersion);
		};
	}

}
