/*
 * Serves two single-page apps, control and watchman, from classpath folders apps/<app>/<locale>/,
 * and maps the root, login and error URLs. A request under /control/ or /watchman/ goes to
 * writeAngularRespnse. That method either streams an existing file through
 * writeResourceToResponse, serves a locale folder's index.html for in-app routes, or redirects to
 * a locale picked by findAngularAppLocalizedPathPart from the browser's locales.
 * writeResourceToResponse picks the content type, swaps in a precompressed sibling file when the
 * client accepts one, and sets cache headers from the file name. Shared state is limited to the
 * fixed encoding table and the injected ResourceLoader.
 */
package de.melnoto.pcon.ui.controllers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class IndexController {

    private static final Logger log = LoggerFactory.getLogger(IndexController.class);

    /**
     * Matches names that carry a 16-hex-digit hash before the extension, e.g.
     * main.1a2b3c4d5e6f7a8b.js; such files get the long immutable cache header in
     * writeResourceToResponse.
     */
    private static final Pattern RESOURCE_WITH_HASH = Pattern.compile("\\w+\\.[a-f\\d]{16}\\.[\\w\\.]+$");

    // Keep the order
    private final Map<String, String> encodingExtensions = new LinkedHashMap<>();
    {
        // Insertion order sets the preference: br is tried before gzip, so a client accepting both
        // gets the .br file when it exists, and the LinkedHashMap keeps that order while
        // iterating.
        encodingExtensions.put("br", ".br");
        encodingExtensions.put("gzip", ".gz");
    }

    @Autowired
    private ResourceLoader resourceLoader;

    @GetMapping(value = { "/" })
    ModelAndView getRoot(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // The browser then requests /control/, which getControlPage handles with an empty resource
        // path and so redirects on to a locale folder.
        return new ModelAndView(new RedirectView("/control/"));
    }

    @GetMapping(value = { "/login.html", "/login", "/index**" })
    public String redirectedLogin(RedirectAttributes attributes) {
        return "login";
    }

    @GetMapping(value = { "/error.html", "/error" })
    ModelAndView getErrorPage() {
        return new ModelAndView("error.html");
    }

    @GetMapping(value = "/control/**")
    public void getControlPage(HttpServletRequest request, HttpServletResponse response, Locale locale)
            throws IOException {
        // Every path under /control/, including /control/ itself, is resolved against classpath
        // apps/control by the shared method.
        writeAngularRespnse("control", request, response);
    }

    @GetMapping(value = "/watchman/**")
    public void getWatchmanPage(HttpServletRequest request, HttpServletResponse response, Locale locale)
            throws IOException {
        // Same flow as the control app, resolved against classpath apps/watchman.
        writeAngularRespnse("watchman", request, response);
    }

    /**
     * Finds Angular resources and servers them to the web. Resources are looked for in classpath directory
     * {@code apps/<appName>}.
     * <p>
     * The {@code appName} is "control" or "watchman".
     * <p>
     * If resource is not found just return to the Angular app. <strong>Angular must take care of asking for not
     * existing resources!</strong>
     *
     * @param appName name of the Angular application.
     * @param request request being processed.
     * @param response response being processed.
     * @throws IOException if error occurs while transferring the resource to the {@code response}.
     */
    private void writeAngularRespnse(String appName, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // extract path part specified by application name
        String resourcePath = StringUtils.substringAfter(request.getRequestURI(), appName);
        // remove all leading and trailing / (there may be many of them)
        resourcePath = StringUtils.strip(resourcePath, "/");

        log.trace("Requested resource path is '{}/{}'", appName, resourcePath);

        // Example: /control/ or /control/// strips to an empty path, so the user is redirected to
        // the locale root chosen from the browser settings.
        if (StringUtils.isBlank(resourcePath)) {
            redirectToLocalizedApp(appName, request, response, "");

            return;
        }

        // is there an extension in the file name?
        String directResourcePath = UriComponentsBuilder
                .fromUriString("classpath:/apps")
                .pathSegment(appName, resourcePath)
                .build()
                .toString();
        // Example: /control/de/main.js probes classpath:/apps/control/de/main.js directly.
        Resource resource = resourceLoader.getResource(directResourcePath);

        // Only names with an extension count as files, judged by the name alone, so an existing
        // folder such as de never gets streamed and falls through.
        if (resource.exists() && isFile(resource.getFilename())) {
            // we have found file with extension to it (vector image, text file etc.)
            log.trace("Loading direct resource {}/{}", appName, resourcePath);
            writeResourceToResponse(resource, request, response);

            return;

        }

        log.debug("Angular resource '{}/{}' was not found.", appName, resourcePath);

        // resourcePath is not blank and has no leading slash, so the path is relative and has at
        // least one segment; getFirstSegment cannot throw here.
        AngularAppPath angularPath = new AngularAppPath(resourcePath);
        String pathLocaleCandidate = angularPath.getFirstSegment();

        String appLocalizedRootDirectory = UriComponentsBuilder.fromPath("classpath:/apps")
                .pathSegment(appName, pathLocaleCandidate)
                .build()
                .toString();
        // The first segment is tried as a locale folder, e.g. de/dashboard/7 probes
        // classpath:/apps/<app>/de.
        Resource appDirectoryResource = resourceLoader.getResource(appLocalizedRootDirectory);

        // An existing extension-less first segment is taken as the locale and the rest as a
        // client-side route, so de/dashboard/7 is answered with apps/<app>/de/index.html and the
        // app's router handles dashboard/7.
        if (appDirectoryResource.exists() && isDirectory(appDirectoryResource.getFilename())) {
            // we have found a directory with missing extension. Serve index.html.
            angularPath.removeFirstSegment();
            log.trace("Application locale '{}' exists but not file '{}'. Serving index.html.", pathLocaleCandidate,
                    angularPath.getPath());

            String indexPath = UriComponentsBuilder.fromPath("classpath:/apps")
                    .pathSegment(appName, pathLocaleCandidate, "index.html")
                    .build()
                    .toString();

            Resource indexResource = resourceLoader.getResource(indexPath);
            writeResourceToResponse(indexResource, request, response);

            return;
        }

        // application is generally asked to serve directory with missing locale of the application. Resource may
        // contain locale inside the application. Try to redirect user with correct application locale.
        redirectToLocalizedApp(appName, request, response, angularPath.toString());

    }

    /**
     * Builds /<app>/<locale>/<inAppPath> and keeps the query string. Example:
     * /control/dashboard?id=3 with browser locale de and an apps/control/de folder becomes
     * /control/de/dashboard?id=3. The repeated request then resolves through the locale-folder
     * branch of writeAngularRespnse.
     */
    private void redirectToLocalizedApp(String appName, HttpServletRequest request, HttpServletResponse response,
            String inAppPath)
            throws IOException {
        String localizedPathPart = findAngularAppLocalizedPathPart(appName, request.getLocales());
        log.trace("Path locale is not provided. Redirecting to '{}/{}' based on browser settings.", appName,
                localizedPathPart);

        String redirectPath = UriComponentsBuilder.fromUriString("/")
                .pathSegment(appName, localizedPathPart, inAppPath)
                .query(request.getQueryString())
                .build().toString();
        response.sendRedirect(redirectPath);
    }

    /**
     * All headers are set before the body is copied, because writing to the servlet output stream
     * can commit the response, after which headers no longer take effect.
     */
    private void writeResourceToResponse(Resource resource, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The original name is kept for the type and cache decisions even after a compressed
        // sibling replaces resource, so main.js.br is sent with the type and caching of main.js.
        String resourceFileName = resource.getFilename();
        // The servlet container's mapping is asked first; the lambda runs only when that returns
        // null and covers .ico, .js.map and .webmanifest.
        Optional<String> detectedMimeType = Optional
                .ofNullable(request.getServletContext().getMimeType(resource.getFilename()))
                .or(() -> {
                    Optional<String> mimeType = Optional.empty();

                    if (resourceFileName.endsWith(".ico")) {
                        mimeType = Optional.of("image/x-icon");

                    } else if (resourceFileName.endsWith(".js.map")) {
                        mimeType = Optional.of("application/json");

                    } else if (resourceFileName.endsWith(".webmanifest")) {
                        mimeType = Optional.of("application/manifest+json");
                    }

                    return mimeType;
                });

        // Unknown types are logged and then sent as application/octet-stream.
        if (detectedMimeType.isEmpty()) {
            log.error("Mime type for file '{}' was not detected.", resourceFileName);
        }

        String mimeType = detectedMimeType.orElse("application/octet-stream");

        // Add mime type to response
        response.setContentType(mimeType);

        // serve smaller files or files with hash except images
        // select smaller file in case client supports gzip or brotli

        response.addHeader(HttpHeaders.VARY, HttpHeaders.ACCEPT_ENCODING);
        // Lower-casing makes the substring checks below case-insensitive; a missing header stays
        // null and skips the loop.
        String acceptEncoding = StringUtils.lowerCase(request.getHeader(HttpHeaders.ACCEPT_ENCODING));
        if (StringUtils.isNotBlank(acceptEncoding)) {
            // Encodings are tried in table order and the first whose precompressed file exists
            // wins; the header is matched as plain text, so q-values are not parsed.
            for (Entry<String, String> codingEntry : encodingExtensions.entrySet()) {
                String encodingName = codingEntry.getKey();
                String extension = codingEntry.getValue();

                if (acceptEncoding.contains(encodingName)) {
                    // Example: for main.js and br this looks for main.js.br next to it.
                    Resource encoded = resource.createRelative(resource.getFilename() + extension);
                    if (encoded.exists()) {
                        // The header is added only when the sibling exists, so a missing .br falls
                        // back to .gz and then to the uncompressed file.
                        response.addHeader(HttpHeaders.CONTENT_ENCODING, encodingName);
                        resource = encoded;
                        break;
                    }
                }
            }
        }

        Matcher matcher = RESOURCE_WITH_HASH.matcher(resourceFileName);
        // matches() covers a name made of one word, the hash and the extension; find() also
        // accepts names with a longer prefix, such as a-b.1a2b3c4d5e6f7a8b.js, where only the tail
        // matches.
        if (matcher.matches() || matcher.find()) {
            // 31536000 seconds is 365 days, and immutable tells the browser not to revalidate
            // within that time.
            response.addHeader(HttpHeaders.CACHE_CONTROL, "max-age=31536000,immutable");

        } else {
            if (mimeType.startsWith("image")) {
                // 1209600 seconds is 14 days for unhashed images; every other unhashed file,
                // index.html included, gets no-cache so the browser revalidates it before reuse.
                response.addHeader(HttpHeaders.CACHE_CONTROL, "max-age=1209600");

            } else {
                response.addHeader(HttpHeaders.CACHE_CONTROL, "no-cache");
            }
        }

        log.atTrace()
                .setMessage("Served resource {}. Mime type: {}, Cache control: {}")
                .addArgument(resourceFileName)
                .addArgument(mimeType)
                .addArgument(() -> response.getHeader(HttpHeaders.CACHE_CONTROL))
                .log();

        // The length is taken from the chosen, possibly compressed, file, so it matches the bytes
        // copied below.
        response.setContentLength((int) resource.contentLength());
        // try-with-resources closes the resource stream; the response stream stays with the
        // container.
        try (InputStream in = resource.getInputStream()) {
            IOUtils.copy(in, response.getOutputStream());
        }
    }

    /**
     * Finds first locale available in the resources.
     * 
     * @param appName name of the Angular application.
     * @param locales locales to choose from. Use browser's locales.
     * @return found locale or the default one - <pre>en</pre>.
     */
    private String findAngularAppLocalizedPathPart(String appName, Enumeration<Locale> locales) {
        // Example: for app control and browser locales de_AT then fr, this probes
        // apps/control/de_AT, then apps/control/de, then apps/control/fr, and stops at the first
        // folder that exists. If none exists, en is returned without checking that apps/control/en
        // exists.
        final String appPrefix = "classpath:/apps/" + appName + "/";

        final String separator = "_";
        String localizedPathPart = null;
        // resource carries over between locales and is replaced only when a candidate is built, so
        // a locale with empty parts keeps the previous miss and the loop goes on.
        Resource resource = null;
        while (locales.hasMoreElements()) {
            Locale locale = locales.nextElement();
            if (locale != null) {
                String lang = locale.getLanguage();
                String country = locale.getCountry();
                String variant = locale.getVariant();
                // Candidates run from most to least specific; each is tried only when its part is
                // non-empty and the previous probe found nothing.
                if (variant.length() > 0) {
                    localizedPathPart = lang + separator + country + separator + variant;
                    String location = appPrefix + localizedPathPart;
                    resource = resourceLoader.getResource(location);
                }

                if (resource == null || !resource.exists()) {
                    if (country.length() > 0) {
                        localizedPathPart = lang + separator + country;
                        String location = appPrefix + localizedPathPart;
                        resource = resourceLoader.getResource(location);
                    }
                }

                if (resource == null || !resource.exists()) {
                    if (lang.length() > 0) {
                        localizedPathPart = lang;
                        String location = appPrefix + localizedPathPart;
                        resource = resourceLoader.getResource(location);
                    }
                }
            }

            if (resource != null && resource.exists()) {
                break;
            }
        }

        if (resource == null || !resource.exists()) {
            // default locale
            localizedPathPart = "en";
        }

        return localizedPathPart;
    }

    /**
     * Judged by name only: de counts as a directory and main.js does not.
     */
    private static boolean isDirectory(String fileName) {
        return FilenameUtils.getExtension(fileName).isEmpty();
    }

    private static boolean isFile(String fileName) {
        return !FilenameUtils.getExtension(fileName).isEmpty();
    }

    /**
     * Keeps a path as a mutable list of segments split on '/', so repeated slashes collapse, and
     * remembers a leading slash so getPath can restore it. Example: de//dashboard/ gives [de,
     * dashboard] and getPath returns de/dashboard.
     */
    private static class AngularAppPath {
        private List<String> pathSegments;
        private boolean absolutePath = false;

        public AngularAppPath(String path) {
            if (path.startsWith("/")) {
                absolutePath = true;
            }
            this.pathSegments = new LinkedList<>();
            CollectionUtils.addAll(pathSegments, StringUtils.split(path, "/"));
        }

        /**
         * Throws IndexOutOfBoundsException on an empty path instead of returning null.
         */
        public String getFirstSegment() {
            if (pathSegments.isEmpty()) {
                throw new IndexOutOfBoundsException("Path segments are already empty");
            }

            return pathSegments.get(0);
        }

        public String removeFirstSegment() {
            if (pathSegments.isEmpty()) {
                throw new IndexOutOfBoundsException("Path segments are already empty");
            }

            return pathSegments.remove(0);
        }

        public String getPath() {
            String path = pathSegments.stream().collect(Collectors.joining("/"));
            if (absolutePath) {
                return "/" + path;
            }
            return path;
        }

        @Override
        public String toString() {
            return getPath();
        }
    }

}
