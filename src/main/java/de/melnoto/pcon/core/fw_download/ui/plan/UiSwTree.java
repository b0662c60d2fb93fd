/*
 * Builds the JSON tree of one device type's software descriptions: they are grouped by model into
 * UiSwTreeModel nodes, each listing its versions newest first as UiSwTreeVersion leaves. All the
 * work happens once, from the constructor down through the inner classes, and afterwards the
 * objects only carry data for serialization.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.model.download.SoftwareDescription;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

class UiSwTree {

    /**
     * Null when no area was given; Jackson ignores it, so it never reaches the client.
     */
    @JsonIgnore
    final Integer areaId;

    @Getter
    @Setter
    private DeviceType type;

    @Getter
    @Setter
    private List<UiSwTreeModel> models;

    /**
     * Model nodes come out in the grouping map's order, not sorted; a description whose model is
     * null makes groupingBy throw a NullPointerException.
     */
    public UiSwTree(DeviceType deviceType, List<SoftwareDescription> descs, Area area) {
        this.type = deviceType;
        this.areaId = Optional.ofNullable(area).map(Area::getId).orElse(null);

        // group the descriptions by model
        Map<String, List<SoftwareDescription>> modelMap = descs.stream()
                .collect(Collectors.groupingBy(SoftwareDescription::getModel));

        // create model elements while mapping map entries
        this.models = modelMap.entrySet().stream().map(entry -> new UiSwTreeModel(entry)).collect(Collectors.toList());
    }

    /**
     * Return int values for type.
     *
     * @return ordinal value of type
     */
    @JsonProperty("type")
    public int getTypeJson() {
        // Sends the enum position instead of its name, e.g. the third constant becomes 2, so
        // reordering DeviceType constants changes what clients receive.
        return type.ordinal();
    }

    /**
     * Models with one to many of versions each.
     */
    @Getter
    @Setter
    class UiSwTreeModel {
        private String model;
        private List<UiSwTreeVersion> versions;

        public UiSwTreeModel(Entry<String, List<SoftwareDescription>> entry) {
            this.model = entry.getKey();
            // Comparing b to a sorts descending, so a version created at 12:00 is listed before
            // one created at 10:00.
            this.versions = entry.getValue().stream()
                    .sorted((a, b) -> b.getTimeCreated().compareTo(a.getTimeCreated()))
                    .map(swd -> new UiSwTreeVersion(swd))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Version with some additional property and list of PDMs for config software for
     * reference.
     */
    @JsonInclude(Include.NON_NULL)
    @Getter
    @Setter
    class UiSwTreeVersion {
        private int id;
        private String version;
        private String name;
        private boolean global;
        private List<Integer> pdms;

        public UiSwTreeVersion(SoftwareDescription swd) {
            this.id = swd.getId();
            this.version = swd.getVersion();
            this.name = swd.getName();
            // True exactly when the description carries no area.
            this.global = swd.getArea() == null;

            // compute the assigned pdms for config software
            if (DeviceType.PDM_CONFIG.equals(swd.getDeviceType())) {
                // Blank paths are skipped, and each remaining path is parsed by ConfigSwPathDao to
                // get its PDM id, one per path, so duplicates stay.
                List<Integer> pdms = swd.getSoftwarePaths().stream()
                        .filter(p -> StringUtils.isNotBlank(p.getPath()))
                        .map(p -> new ConfigSwPathDao(p.getPath()))
                        .map(ConfigSwPathDao::getPdm)
                        .collect(Collectors.toList());
                // An empty list leaves pdms null, and NON_NULL then omits the field, so clients
                // get no pdms key rather than an empty array; non-config software omits it as
                // well.
                if (!pdms.isEmpty()) {
                    this.pdms = pdms;
                }
            }
        }
    }

}
