/*
 * Server-admin endpoints that trigger system-wide pushes and a user sync. Two endpoints publish
 * events asking for all areas or all partners to be updated, and the third copies users from
 * Keycloak into the local user table. The sync first resets the found flag in its own transaction.
 * It then reads Keycloak 100 users per page and upserts each page in a separate transaction by
 * Keycloak ID. Each user written is marked as found and stamped with one shared update time.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.events.PartnerUpdatedEvent;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.repositories.UserRepository;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/admin/system")
@PreAuthorize("hasRole('ROLE_ADMIN_SERVER')")
class AdminSystemController {

  private final ApplicationEventPublisher applicationEventPublisher;
  private final SecurityService securityService;
  private final TransactionTemplate transactionTemplate;
  private final UserRepository userRepo;

  AdminSystemController(
    ApplicationEventPublisher applicationEventPublisher,
    SecurityService securityService,
    TransactionTemplate transactionTemplate,
    UserRepository userRepo
  ) {
    this.applicationEventPublisher = applicationEventPublisher;
    this.securityService = securityService;
    this.transactionTemplate = transactionTemplate;
    this.userRepo = userRepo;
  }

  @PostMapping("/s3/push/areas")
  void pushAreas() {
    // Only publishes an event covering all areas; listeners do the work.
    applicationEventPublisher.publishEvent(AreaUpdatedEvent.allAreas(this));
  }

  @PostMapping("/s3/push/partners")
  void pushPartners() {
    // Publishes an update request for every partner in every area.
    applicationEventPublisher.publishEvent(PartnerUpdatedEvent.updateAllPartnersInAllAreas(this));
  }

  @PostMapping("/kc/pull")
  void syncKeycloakUsers() {
    // Truncated to whole seconds and fixed once, so all users in one run get the same stamp;
    // 10:15:42.731 becomes 10:15:42.
    final OffsetDateTime updateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    // Runs once before any page, in its own transaction; every user seen in Keycloak below has the
    // flag set to true again.
    transactionTemplate.executeWithoutResult(status -> {
      userRepo.resetKcFoundFlag();
    });
    // Starts at page 0 with 100 users per page.
    var pageRequest = PageRequest.of(0, 100);
    Page<KcUser> userPage;
    do {
      userPage = securityService.listAllUsers(pageRequest, "");
      Page<KcUser> userPageF = userPage; // use effectively final inside lambda below
      // Each page commits on its own, so a failure on a later page leaves earlier pages saved.
      transactionTemplate.executeWithoutResult(status -> {
        for (var kcUser : userPageF) {
          // A user unknown locally is created with only its Keycloak ID, and the fields below fill
          // in the rest.
          User dbUser = userRepo.findByKeycloakId(kcUser.id()).orElseGet(() -> {
            var u = new User();
            u.setKeycloakId(kcUser.id());
            return u;
          });
          dbUser.setEmail(kcUser.email());
          dbUser.setEnabled(kcUser.enabled());
          dbUser.setFirstName(kcUser.firstName());
          dbUser.setFoundInKeycloak(true);
          dbUser.setLastName(kcUser.lastName());
          dbUser.setLogin(kcUser.login());
          dbUser.setUpdated(updateTime);
          userRepo.save(dbUser);
        }
      });
      // The loop always fetches at least one page and stops when Keycloak reports no next page.
      pageRequest = pageRequest.next();
    } while (userPage.hasNext());
  }
}
