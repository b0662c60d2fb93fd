package de.melnoto.pcon.core.notification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Provides a resource loader to search in multiple locations and returns first match.
 */
@Slf4j
class PriorityResourceLoader implements ResourceLoader {

    private ResourceLoader resourceLoader;
    /**
     * Holds only the locations that existed at construction, in priority order; it is not checked
     * again later.
     */
    private List<Resource> locations;
    // Placeholder returned when no location contains the requested resource
    private static final Resource NON_EXISTING_RESOURCE = nonExistingResource();

    /**
     * Creates a new resource loader with a specific resource loader and a list of
     * locations it may search in.
     *
     * @param resourceLoader
     *            resource loader used to resolve the locations and to provide
     *            the class loader.
     * @param locations
     *            list of locations where resources are searched in priority order.
     *            Empty or non-existing locations are ignored.
     * @param logger
     *            used Logger instance
     */
    public PriorityResourceLoader(
        ResourceLoader resourceLoader, List<Optional<String>> locations, Logger logger
    ) {
        this.resourceLoader = resourceLoader;
        this.locations = new LinkedList<>();

        // Input order is kept, so an earlier location overrides a later one that has a file with
        // the same name.
        for (var location : locations) {
            if (location.isEmpty()) {
                // silently ignore empty locations
                continue;
            }
            // The trailing "/" makes createRelative resolve inside the directory; "classpath:tpl"
            // plus "a.ftl" would otherwise become "classpath:a.ftl".
            String path = Strings.CS.appendIfMissing(location.get(), "/");
            Resource pathResource = resourceLoader.getResource(path);
            // Existence is checked only once, here; a directory created later is never searched.
            if (pathResource.exists()) {
                this.locations.add(pathResource);
            }
            else {
                // The caller's logger is used, so the error appears under the caller's log
                // category.
                logger.error("Path '{}' does not exist and will be ignored", pathResource);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Resources will be loaded from locations: {}", this.locations.stream()
                .map(Resource::getDescription)
                .collect(Collectors.joining(", ")));
        }
    }

    /**
     * Creates a new resource loader with a specific resource loader and a list of
     * locations it may search in.
     *
     * @param resourceLoader
     *            resource loader used to resolve the locations and to provide
     *            the class loader.
     * @param locations
     *            list of locations where resources are searched in priority order.
     *            Empty or non-existing locations are ignored.
     */
    public PriorityResourceLoader(ResourceLoader resourceLoader, List<Optional<String>> locations) {
        // Errors about missing locations go to this class's own logger.
        this(resourceLoader, locations, log);
    }

    @Override
    public Resource getResource(String name) {
        // Starting from a resource that does not exist makes the loop run at least once when there
        // are locations.
        Resource resource = NON_EXISTING_RESOURCE;
        Iterator<Resource> pathResourceIterator = this.locations.iterator();
        // search the locations in order until the resource is found
        while (pathResourceIterator.hasNext() && !resource.exists()) {
            Resource pathResource = pathResourceIterator.next();
            try {
                resource = pathResource.createRelative(name);
            } catch (IOException e) {
                log.error("Cannot create relative resource {}.", resource);
                // The placeholder is restored so the search goes on with the next location.
                resource = NON_EXISTING_RESOURCE;
            }
        }

        // fallback to the non-existing resource
        resource = resource.exists() ? resource : NON_EXISTING_RESOURCE;

        if (log.isDebugEnabled()) {
            if (resource.exists()) {
                log.debug("Resource '{}' was resolved to '{}'.", name, resource.getDescription());
            }
            else {
                // Written at trace level, so it appears only when trace logging is enabled.
                log.trace("Resource '{}' was not found", name);
            }
        }
        // return result
        return resource;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Class loading is always delegated to the wrapped loader.
        return resourceLoader.getClassLoader();
    }

    /**
     * Creates a {@link Resource} object which represents a non existing resource.
     *
     * @return empty resource which does not exist
     */
    private static Resource nonExistingResource() {
        // One shared instance is used; getInputStream returns an empty stream rather than
        // throwing, so callers that skip exists() read nothing.
        return new AbstractResource() {
            @Override
            public boolean exists() {
                return false;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return InputStream.nullInputStream();
            }

            @Override
            public String getDescription() {
                return "Non existing resource";
            }
        };
    }
    
    /**
     * Normalizes the user input to a correct path to a file system {@link ResourceLoader} can work
     * with.
     *
     * @param userPath path to user resources entered by the user
     * @return path which can be passed to {@link ResourceLoader}.
     */
    public static String normalizeFileSystemPath(String userPath) {
        // A null input gives null as the result.
        String result = null;
        if (userPath != null) {
            File userTemplatesPath = new File(userPath);
            if (userTemplatesPath.isAbsolute()) {
                // "/opt/tpl" becomes "file:/opt/tpl", so the resource loader reads from the file
                // system instead of its default location.
                result = "file:" + userTemplatesPath.getPath();
                log.trace("Relative path '{}' converted to full with protocol '{}'",
                    userTemplatesPath.getPath(), result);
            }
            else {
                // Relative paths stay unchanged and are resolved by the resource loader's own
                // rules.
                result = userTemplatesPath.getPath();
            }

            if (log.isDebugEnabled()) {
                log.debug("User path resolved to '{}'",
                    Objects.requireNonNullElse(result, "null"));
            }
        }

        return result;
    }

}
