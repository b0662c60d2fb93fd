/*
 * REST endpoints for a device's stored user files, open only to the service role set on the class.
 * Listing returns files grouped and sorted by group, then by name; download streams the stored
 * blob; delete removes the blob and then the row; abort only sets the canceled flag. Each per-file
 * endpoint loads the file first, answering 404 if absent, then 403 if the security service denies
 * its device.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
@RequestMapping("/api/pcon/ui/pdms/")
class UserDataController {

  private static final Logger log = LoggerFactory.getLogger(UserDataController.class);
  
  private final SecureEntityLoaderService entityLoader;
  private final SecurityService securityService;
  private final UserDataFileRepositoty userDataFileRepo;

  public UserDataController(SecureEntityLoaderService entityLoader,
      SecurityService securityService,
      UserDataFileRepositoty userDataFileRepo) {
    this.entityLoader = entityLoader;
    this.securityService = securityService;
    this.userDataFileRepo = userDataFileRepo;
  }
  
  @GetMapping( path="{pdmId}/user-files" )
  @Transactional(readOnly = true)
  public List<UiUserDataFileGroup> listFiles(@PathVariable("pdmId") int pdmId, KcUser user) {
    var pdm = entityLoader.loadPdm(pdmId);
    // Every file needs a non-null group here, since groupingBy rejects null keys; group order
    // comes from the sort after grouping, as the grouped map has no order of its own.
    return userDataFileRepo.findByPdm(pdm).stream()
        .collect(Collectors.groupingBy(UserDataFileEntity::getGroup))
        .entrySet().stream()
        .map(en -> new UiUserDataFileGroup(en.getKey(), en.getValue(), user.timeZone()))
        .sorted(Comparator.comparing(UiUserDataFileGroup::getGroup))
        .toList();
  }
  
  /**
   * The transaction stays open while the blob is streamed, since the stream is opened from the
   * entity inside this method.
   */
  @GetMapping( path="user-files/{id}" )
  @Transactional(readOnly = false)
  public void download(@PathVariable("id") int fileId, HttpServletResponse response) {
    var userFile = userDataFileRepo.findById(fileId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    if ( securityService.deniedFor(userFile.getPdm()) ) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }
    // A row whose blob is null answers 404 as well, even though the row exists.
    if ( userFile.getData()==null ) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }
    // Headers must be set before the body is copied, since writing the body can commit the
    // response.
    response.setContentType(userFile.getContentType());
    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
    // RFC 1123 in GMT is the date format HTTP headers use.
    response.setHeader("Date", ZonedDateTime.now(ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME));
    // file name comes from the device, so it is encoded to keep the header intact
    response.setHeader("Content-Disposition",
        ContentDisposition.attachment().filename(userFile.getName(), StandardCharsets.UTF_8).build().toString());
    
    // Try-with-resources closes the blob stream whether or not the copy succeeds.
    try (InputStream in = userFile.getData().getBinaryStream()) {
      // A copy error is logged and rethrown. The status and part of the body may already be sent.
      IOUtils.copy( in, response.getOutputStream() );
    } catch (IOException | SQLException e) {
      log.error("Can not copy user data to HTTP response", e);
      throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Can not copy user data", e);
    }
    
  }
  
  @DeleteMapping( path="user-files/{id}" )
  @Transactional()
  public void delete(@PathVariable("id") int fileId) {
    var userFile = userDataFileRepo.findById(fileId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    if ( securityService.deniedFor(userFile.getPdm()) ) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }
    // Only a present blob is unlinked, and this happens before the row is deleted within the same
    // transaction.
    if ( userFile.getData()!=null ) {
      userDataFileRepo.unlinkDataObject(userFile.getId());
    }
    userDataFileRepo.delete(userFile);
    // The deleted entity's fields are still in memory, so they can be logged after the delete.
    log.info("User file {}/{} (#{}) deleted.", userFile.getGroup(), userFile.getName(), userFile.getId());
  }
  
  @PostMapping( path="user-files/{id}/abort" )
  @Transactional()
  public void abort(@PathVariable("id") int fileId) {
    var userFile = userDataFileRepo.findById(fileId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    if ( securityService.deniedFor(userFile.getPdm()) ) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }
    // Only the flag changes; the transfer status stays as it is. The entity is managed in this
    // transaction, so the change is written at commit without an explicit save.
    userFile.setCanceled(true);
    log.info("User file {}/{} (#{}) aborted.", userFile.getGroup(), userFile.getName(), userFile.getId());
  }
  
}
