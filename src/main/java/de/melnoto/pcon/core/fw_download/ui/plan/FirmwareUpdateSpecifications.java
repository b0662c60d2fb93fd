/*
 * Static factory for Spring Data JPA Specification predicates on DownloadPlan, built on the
 * DownloadPlan_ metamodel so attribute names are checked at compile time. Callers combine them,
 * for example hasArea(a).and(isVisible()), and run the result as one query.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadPlan_;

import org.springframework.data.jpa.domain.Specification;

/**
 * JPA specifications for update plans.
 */
final class FirmwareUpdateSpecifications {

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private FirmwareUpdateSpecifications() {

	}

	public static Specification<DownloadPlan> hasArea(Area area) {
		return (root, query, builder) -> builder.equal(root.get(DownloadPlan_.area), area);
	}

	public static Specification<DownloadPlan> isVisible() {
		// A plan whose visible column is null matches neither isVisible nor isHidden, because SQL
		// comparisons with null are not true.
		return (root, query, builder) -> builder.isTrue(root.get(DownloadPlan_.visible));
	}

	public static Specification<DownloadPlan> isHidden() {
		return (root, query, builder) -> builder.isFalse(root.get(DownloadPlan_.visible));
	}

	/** Case-insensitive substring match on name or note. */
	public static Specification<DownloadPlan> containsText(String text) {
		// Both sides are lower-cased and the text is wrapped in %, so "Fw" matches a name "New FW
		// build". A null text throws only when the specification is applied, not when it is
		// created.
		return (root, query, builder) -> builder.or(
				builder.like(builder.lower(root.get(DownloadPlan_.name)), "%" + text.toLowerCase() + "%"),
				builder.like(builder.lower(root.get(DownloadPlan_.note)), "%" + text.toLowerCase() + "%"));
	}

}
