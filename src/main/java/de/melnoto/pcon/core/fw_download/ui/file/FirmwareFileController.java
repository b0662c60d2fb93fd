package de.melnoto.pcon.core.fw_download.ui.file;

import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.model.download.SoftwarePath;
import de.melnoto.pcon.repositories.fw_update.DownloadEntryRepository;
import de.melnoto.pcon.repositories.fw_update.SoftwareDescriptionRepository;
import de.melnoto.pcon.config.security.auth.SecurityService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Provides the API to download the firmware.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/fw-update/files")
class FirmwareFileController {

    private static final Logger log = LoggerFactory.getLogger(FirmwareFileController.class);

    @Autowired
    private SecurityService securityService;

    @Autowired
    private DownloadEntryRepository downloadEntryRepo;

    @Autowired
    private SoftwareDescriptionRepository softwareDescriptionRepo;

    /**
     * Download the software package of download entry (file will be compressed, if necessary).
     * @param response
     * @param id ID of download entry.
     */
    @GetMapping("download/entry/{id}")
    @Transactional(readOnly = true)
    @PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
    public void downloadEntry(HttpServletResponse response, @PathVariable("id") int id) {
        // An entry whose PDM the user has no right to is answered with 404, the same as a missing
        // id. Blob reads happen inside the method's read-only transaction.
        downloadEntryRepo //
                .findById(id) //
                .filter(de -> securityService.hasRightFor(de.getPdm())) //
                .ifPresentOrElse(de -> writeDownloadEntry(de, response), //
                        () -> response.setStatus(HttpStatus.NOT_FOUND.value()));
    }

    /**
     * Download the software described by this description (file will be compressed, if necessary).
     * @param response
     * @param id ID of software description.
     */
    @GetMapping("download/software/{id}")
    @Transactional(readOnly = true)
    @PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
    public void downloadSoftware(HttpServletResponse response, @PathVariable("id") int id) {

        // A description the user may not access gets the same 404 as an unknown id.
        softwareDescriptionRepo //
                .findById(id) //
                .filter(canUserDownloadFile) //
                .ifPresentOrElse(swd -> writeSoftwareDescription(swd, response), //
                        () -> response.setStatus(HttpStatus.NOT_FOUND.value()));
    }

    /**
     * Determine if the user is admitted to download file.
     */
    Predicate<SoftwareDescription> canUserDownloadFile = swd -> {
        // Descriptions without an area are shared, so the role check alone admits them.
        if (swd.getArea() == null) {
            return true; // common files
        }
        return securityService.hasRightFor(swd.getArea());
    };

    /**
     * Set the HTTP headers.
     * @param response
     * @param swd
     */
    private void setResponseHeaders(HttpServletResponse response, SoftwareDescription swd) {

        // Headers are only effective before the first body byte is written, so every output path
        // calls this first.
        response.setContentType("application/octet-stream");
        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Date",
                ZonedDateTime.now(ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME));

        // This default name may be replaced by the caller before any output is written.
        response.setHeader("Content-Disposition", "attachment; filename=" + swd.getFileName());
    }

    private void writeDownloadEntry(DownloadEntry de, HttpServletResponse response) {

        DownloadPlan plan = de.getPlan();
        SoftwareDescription swd = plan.getSoftwareDescription();
        // Any later header change, such as the PDM_CONFIG file name below, must also happen before
        // output starts.
        setResponseHeaders(response, swd);

        switch (swd.getDeviceType()) {
        case PDM_FW -> outputFirmware(swd, response);
        case PDM_CONFIG -> {
            // if this config entry has a path, use it for the content disposition
            if (StringUtils.isNoneBlank(de.getPath())) {
                // Example: path "a/b/c" gives "a_b_c.pdm".
                String fileName = de.getPath().replace('/', '_') + ".pdm";
                response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            }
            // The entry's path selects the matching software path. A blank path falls back to any
            // path of the description.
            outputSingleSoftware(swd, de.getPath(), response);
        }
        case PRINTER, MODEM, DISPLAY, COIN_SELECTOR, CARD_READER -> outputSingleSoftware(swd, null, response);
        // Reached after headers are set. The exception aborts the request without a body.
        default -> {
            // throw an exception for unsupported file types
            throw new IllegalStateException(
                    "Download of file type '" + swd.getDeviceType() + "' is not supported.");
        }
        }
    }

    private void writeSoftwareDescription(SoftwareDescription swd, HttpServletResponse response) {
        setResponseHeaders(response, swd);

        switch (swd.getDeviceType()) {
        case PDM_FW -> outputFirmware(swd, response);
        case PDM_CONFIG -> {
            // A ".pdm" file name marks a single config. Any other name is served as a ZIP with one
            // entry per path.
            if (swd.getFileName().endsWith(".pdm")) {
                // write single PDM config
                log.debug("Writing '{}' single configuration '{}' => {}.", swd.getModel(), swd.getVersion(),
                        swd.getFileName());
                outputSingleSoftware(swd, null, response);
            } else {
                // write a ZIP with multiple PDM configs
                log.debug("Writing '{}' configuration bundle '{}' => {}.", swd.getModel(), swd.getVersion(),
                        swd.getFileName());
                // Example: path "x" becomes the entry "x.pdm".
                writeSoftwareBundle(swd, (p -> p + ".pdm"), response);
            }
        }
        case PRINTER, MODEM, DISPLAY, COIN_SELECTOR, CARD_READER -> outputSingleSoftware(swd, null, response);
        default -> {
            // throw an exception for unsupported file types
            throw new IllegalStateException(
                    "Writing of software of type '" + swd.getDeviceType() + "' is not supported.");
        }
        }
    }

    /**
     * Write the bytes of a single software entity of a software description with any number of paths. This method
     * will either use any available software path or the one associated by the specified path.
     * @param swDesc Software description.
     * @param singlePath Path or <code>null</code> to use any entry.
     * @param response
     */
    private void outputSingleSoftware(SoftwareDescription swDesc, String singlePath,
            HttpServletResponse response) {
        Optional<SoftwarePath> swItem;
        // Blank covers null, empty and whitespace-only. With several paths, which one findAny
        // returns is not defined.
        if (StringUtils.isBlank(singlePath)) { // take any entry
            swItem = swDesc.getSoftwarePaths() //
                    .stream() //
                    .findAny();
        } else { // take the entry associated by the path
            swItem = swDesc.getSoftwarePaths() //
                    .stream() //
                    .filter(p -> p.getPath().equals(singlePath)) //
                    .findAny();
        }

        // No matching path gives 404. The status is still settable because no body has been
        // written.
        swItem.ifPresentOrElse( //
                swPath -> copyBlob(swPath.getSoftwareItem().getData(), response), //
                () -> response.setStatus(HttpStatus.NOT_FOUND.value()));
    }

    private void outputFirmware(SoftwareDescription swDesc, HttpServletResponse response) {

        // Exactly one path is sent raw. Zero paths also go to the bundle and yield a ZIP without
        // entries.
        if (swDesc.getSoftwarePaths().size() == 1) {
            // only one firmware file - do not compress
            outputSingleSoftware(swDesc, null, response);
        } else {
            log.debug("Writing '{}' firmware '{}' => {}.", swDesc.getModel(), swDesc.getVersion(),
                    swDesc.getFileName());
            // Example: path "3" becomes the entry "pp0_3.h66".
            writeSoftwareBundle(swDesc, (p -> "pp0_" + p + ".h66"), response);
        }
    }

    /**
     * Copy the stream of the blob to the HTTP response.
     * @param blob
     * @param response
     */
    private void copyBlob(Blob blob, HttpServletResponse response) {
        try {
            // The length must be set before copying starts, because headers cannot change
            // afterwards.
            response.setContentLength((int) blob.length());
            try (InputStream in = blob.getBinaryStream()) {
                IOUtils.copy(in, response.getOutputStream());
            }
        } catch (IOException | SQLException e) {
            // Both I/O and database errors become a 500. The cause is not attached.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Cannot copy stream from database.");
        }
    }

    /**
     * Write all software paths of a software description as a ZIP bundle.
     * @param swd
     * @param zipEntryNameProvider
     * @param response
     */
    private void writeSoftwareBundle(SoftwareDescription swd, UnaryOperator<String> zipEntryNameProvider,
            HttpServletResponse response) {
        // Closing the ZIP stream writes the central directory and also closes the response output
        // stream.
        try (ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream())) {

            for (SoftwarePath swp : swd.getSoftwarePaths()) {

                ZipEntry zipEntry = new ZipEntry(zipEntryNameProvider.apply(swp.getPath()));
                // The declared size is the uncompressed length. ZipOutputStream throws a
                // ZipException when closing a deflated entry whose copied byte count differs.
                zipEntry.setSize(swp.getSoftwareItem().getData().length());
                zipOut.putNextEntry(zipEntry);

                // The guard skips formatting the size when trace logging is off.
                if (log.isTraceEnabled()) {
                    String fileSize = FileUtils.byteCountToDisplaySize(zipEntry.getSize());
                    log.trace("Created ZIP entry `{}`, {}", zipEntry.getName(), fileSize);
                }

                try (InputStream in = swp.getSoftwareItem().getData().getBinaryStream()) {
                    IOUtils.copy(in, zipOut);
                }
            }

            zipOut.flush();

        } catch (IOException | SQLException e) {
            // A failure after entries were written leaves a truncated body, since the response may
            // already be committed.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Cannot compress PDM5 firmware");
        }
    }
}
