/*
 * Serves finished background-job result files from the job service's temp directory. The requested
 * name and extension are joined and resolved to a canonical file. The request is redirected to the
 * error page unless that file lies under the canonical base directory and exists. Xlsx files get
 * spreadsheet and download headers, and every file is then streamed to the response with its
 * length set.
 */
package de.melnoto.pcon.ui.data_tables.export;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Handles download of job results.
 */
@Controller
public class BackgroundJobController {
    final private BackgroundJobProcessorService service;

    BackgroundJobController(BackgroundJobProcessorService service) {
        this.service = service;
    }

    @GetMapping("/file/download/job/{name}.{ext}")
    public String downloadResult(
            @PathVariable("name") String jobName,
            @PathVariable("ext") String jobExt,
            HttpServletResponse response
    ) throws IOException {
        var fileName = jobName + "." + jobExt;
        // Both paths are made canonical before they are compared, so "..", "." and symbolic links
        // are resolved before the prefix check.
        var baseDir = service.getTempDir().getCanonicalFile();
        var requestedFile = new File(baseDir, fileName).getCanonicalFile();

        // Path.startsWith compares whole name elements, not characters, so a sibling directory
        // such as "job_results2" does not count as lying inside "job_results".
        if (!requestedFile.toPath().startsWith(baseDir.toPath()) || !requestedFile.exists()) {
            return "redirect:/error.html";
        }

        // Only "xlsx" gets a content type and headers. Any other extension is still streamed, but
        // without a Content-Disposition or explicit content type.
        switch (jobExt) {
            case "xlsx" -> {
                // ContentType, HTTP headers
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                // The Content-Disposition filename is the joined request name, so the browser
                // saves the file under the same name it was stored with.
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");

                // current date header
                response.setHeader("Date",
                        ZonedDateTime.now(ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME));

                // set the content disposition for download (with download name)
                response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            }
        }

        // The length is set before the copy so the response carries an exact Content-Length
        // instead of being chunked.
        response.setContentLengthLong(requestedFile.length());

        // Returning null after writing to the output stream tells Spring MVC that the response has
        // already been handled.
        Files.copy(requestedFile.toPath(), response.getOutputStream());

        // There is no redirect. A simple file download is processed.
        return null;
    }
}
