package de.melnoto.pcon.repositories.fw_update;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.download.SoftwareDescription;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Provides CRUD for software description
 */
public interface SoftwareDescriptionRepository extends
        JpaRepository<SoftwareDescription, Integer>,
        JpaSpecificationExecutor<SoftwareDescription> {

   /**
    * Groups the area's descriptions and those without an area by device type. Example: 2 visible
    * and 1 hidden of the area plus 1 without an area gives countAll 4 and countVisible 2, since
    * the subquery ignores descriptions without an area.
    */
   @Query("""
        SELECT new de.melnoto.pcon.repositories.fw_update.DeviceTypeWithCountDao(
        swdext.deviceType,
        (SELECT count(*) FROM #{#entityName} sq WHERE sq.area = ?1 AND sq.deviceType = swdext.deviceType AND sq.visible = true),
        count(*)
        )
        FROM #{#entityName} swdext WHERE swdext.area = ?1 OR swdext.area IS NULL GROUP BY swdext.deviceType""")
    List<DeviceTypeWithCountDao> findDeviceTypesWithCount(Area area);

    /**
     * Limit the download plans related software to those part of given selection.
     * <p>
     * This determines which of the selected elements are actually in use by any plan.
     *
     * @param selection to be checked
     * @return entities
     */
    @Query("SELECT DISTINCT s FROM #{#entityName} s JOIN s.plans WHERE s IN (?1)")
    Set<SoftwareDescription> findSoftwareInUse(Collection<SoftwareDescription> selection);

    /**
     * Reads required data for building the software tree for the given area.
     *
     * @param area area to search for
     * @return list of software descriptions
     */
    @Query("SELECT DISTINCT s FROM #{#entityName} s JOIN FETCH s.softwarePaths WHERE s.visible = true AND (s.area = ?1 OR s.area IS NULL)")
    List<SoftwareDescription> loadForSwTree(Area area);


}
