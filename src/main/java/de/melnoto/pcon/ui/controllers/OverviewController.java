/*
 * Answers two JSON endpoints for the overview screen. getProblems turns per-alert-type device
 * counts from PdmService into one warning total and one error total. listPdmsWithOpenMessages
 * loads the status entries for the areas SecurityService returns, groups them by device and
 * converts each entry to a UiStatusMessage in the caller's time zone.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmStatus;
import de.melnoto.pcon.repositories.PdmStatusRepository;
import de.melnoto.pcon.ui.controllers.model.UiPdmWithIssue;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.services.PdmService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/overview2")
public class OverviewController {

    private final SecurityService securityService;
    private final PdmService pdmService;
    private final PdmStatusRepository pdmStatusRepo;

    OverviewController(SecurityService securityService, PdmService pdmService, PdmStatusRepository pdmStatusRepo) {
        this.securityService = securityService;
        this.pdmService = pdmService;
        this.pdmStatusRepo = pdmStatusRepo;
    }

    @GetMapping("issues")
    public UiProblemOverview getProblems() {
        // map with alert types and number of pdm
        Map<AlertType, Integer> issueMap = pdmService.countPdmsWithIssue();
        // CRITICAL and ERROR both count as errors, and a type missing from the map counts as 0.
        // Example: CRITICAL=2, ERROR=3, WARNING=1 gives errorCount 5 and warningCount 1.
        int errorCount = Optional.ofNullable(issueMap.get(AlertType.CRITICAL)).orElse(0)
                + Optional.ofNullable(issueMap.get(AlertType.ERROR)).orElse(0);
        int warningCount = Optional.ofNullable(issueMap.get(AlertType.WARNING)).orElse(0);
        return new UiProblemOverview(warningCount, errorCount);
    }

    @GetMapping("open_messages/list")
    @Transactional(readOnly = true)
    public List<UiPdmWithIssue> listPdmsWithOpenMessages(KcUser user) {
        // groupingBy collects into a HashMap keyed by Pdm, so grouping depends on Pdm equality and
        // the order of the returned list is not fixed; the mapping step keeps each status
        // unchanged.
        Map<Pdm, List<PdmStatus>> appData = pdmStatusRepo
                .findByPdmZoneAreaIn(securityService.findAreas())
                .stream()
                .collect(Collectors.groupingBy(PdmStatus::getPdm, Collectors.mapping(st -> st, Collectors.toList())));
        ArrayList<UiPdmWithIssue> uiResult = new ArrayList<>(appData.size());

        // One resolver is created per request and shared by every message conversion below, inside
        // the same read-only transaction.
        KeycloakUserResolver userResolver = securityService.createUserResolver();

        for (Map.Entry<Pdm, List<PdmStatus>> entry : appData.entrySet()) {
            Pdm pdm = entry.getKey();
            List<PdmStatus> pdmStatuses = entry.getValue();

            List<UiStatusMessage> pdmIssues = pdmStatuses.stream()
                    .map(s -> new UiStatusMessage(s, user.timeZone(), userResolver))
                    .toList();
            uiResult.add(new UiPdmWithIssue(pdm, pdmIssues));
        }

        return uiResult;
    }

}
