/*
 * Builds the export tree by wrapping each Area in an ExportedAreaDao, in the collection's
 * iteration order.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonRootName;

import de.melnoto.pcon.model.Area;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "Project", description = "Tree of all areas and PDMs accessible by current user.")
@JsonRootName("areas")
class ExportedProjectDao {
	
	/**
	 * There is no wrapper, so each area is written as an area element directly under the areas
	 * root.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "area")
	private List<ExportedAreaDao> areas;

	public ExportedProjectDao(Collection<Area> areas) {
		// Stream.toList yields an unmodifiable list. An empty collection gives an empty list, and
		// a null one throws.
		this.areas = areas.stream()
				.map(ExportedAreaDao::new)
				.toList();
	}
	
	public List<ExportedAreaDao> getAreas() {
		return areas;
	}

}
