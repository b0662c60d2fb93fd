/*
 * UI transfer object for a bonus type, filled from the entity by fromEntity and read by the
 * service when a type is created or edited. The mode travels in JSON as the number "tariffIdType"
 * rather than as the enum field.
 */
package de.melnoto.pcon.features.bonus.card_id;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import org.apache.commons.lang3.StringUtils;

class BonIdTypeDtoUi {

    /**
     * A null cron pattern becomes an empty string, so the UI sees "" for an unscheduled type; the
     * service's blank check treats both alike.
     */
    public static BonIdTypeDtoUi fromEntity(BonIdTypeEntity ent) {
        var obj = new BonIdTypeDtoUi();
        obj.setId(ent.getId());
        obj.setName(ent.getName());
        obj.setDescription(ent.getDescription());
        obj.setType(ent.getMode());
        obj.setMaxIssues(ent.getMaxIssues());
        obj.setResetPattern(StringUtils.defaultString(ent.getCronResetPattern()));

        return obj;
    }

    private Integer id;
    private String name;
    private String description;

    @JsonIgnore
    private BonIdTariffIdMode mode;

    private Integer maxIssues;

    private String resetPattern;

    /**
     * Written as the ordinal, INDEX as 0 and NAME as 1, so reordering BonIdTariffIdMode changes
     * what sent numbers mean.
     */
    @JsonGetter("tariffIdType")
    public Integer getTypeJson() {
        return mode != null ? mode.ordinal() : null;
    }

    /**
     * A null leaves the mode as it was; a number outside 0 to 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    @JsonSetter("tariffIdType")
    public void setTypeJson(Integer type) {
        if (type != null) {
            mode = BonIdTariffIdMode.values()[type];
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String key) {
        this.name = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BonIdTariffIdMode getMode() {
        return mode;
    }

    public void setType(BonIdTariffIdMode type) {
        this.mode = type;
    }

    public Integer getMaxIssues() {
        return maxIssues;
    }

    public void setMaxIssues(Integer maxIssues) {
        this.maxIssues = maxIssues;
    }

    public String getResetPattern() {
        return resetPattern;
    }

    public void setResetPattern(String resetPattern) {
        this.resetPattern = resetPattern;
    }
}
