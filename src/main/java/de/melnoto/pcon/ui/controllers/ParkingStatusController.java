package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.open_messages.OpenMessagesService;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.controllers.model.filter.FilterPdmInclusive;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/")
public class ParkingStatusController {

    private final PdmFilterRepository pdmFilterRepo;
    private final OpenMessagesService statusMsgService;

    public ParkingStatusController(PdmFilterRepository pdmFilterRepo, OpenMessagesService statusMsgService) {
        this.pdmFilterRepo = pdmFilterRepo;
        this.statusMsgService = statusMsgService;
    }

    /**
     * List the open messages of the selected objects. If no objects are selected, then return the open messages according
     * to the subordinate objects of the current user.
     * 
     * @param areaIds IDs of the selected areas
     * @param zoneIds IDs of the selected zones
     * @param pdmIds IDs of the selected parking devices
     * @param user currently logged-in user
     * @return Lists of open messages of the selected objects mapped to the parking device's IDs.
     */
    @GetMapping(path = "openMessages")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public Map<Integer, List<UiStatusMessage>> getOpenMessagesByInclusiveFilter(
            @RequestParam(name = "area", required = false) Set<Integer> areaIds,
            @RequestParam(name = "zone", required = false) Set<Integer> zoneIds,
            @RequestParam(name = "pdm", required = false) Set<Integer> pdmIds,
            KcUser user) {

        // Omitted parameters arrive as null. With all three empty, the repository returns every
        // device in the user's allowed areas.
        FilterPdmInclusive pdmFilter = new FilterPdmInclusive(areaIds, zoneIds, pdmIds);
        List<Pdm> pdms = pdmFilterRepo.findPdmsByInclusiveFilter(pdmFilter);

        // Entries are re-keyed by device id. Collectors.toMap throws IllegalStateException if two
        // keys share an id.
        return statusMsgService.listUiOpenMessages(user, pdms).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));
    }

}
