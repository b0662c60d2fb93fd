/*
 * Serves system-level REST data under /api/pcon/ui/system/: the Keycloak parameters a client needs
 * to log in, the build version, and the signed-in user. Version data comes from optional build
 * properties and is copied into the mutable UiSystemVersion holder, whose defaults describe a test
 * build with version "0.0.0" and no VCS or CI details.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.ui.controllers.model.UiUserFull;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoint for top-level system functions.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/system/")
public class SystemController {

    /**
     * Empty when the application context has no BuildProperties bean; getVersion then returns the
     * default holder marked as a test build.
     */
    private final Optional<BuildProperties> buildProperties;
    private final KeycloakProperties keycloakProperties;

    SystemController(Optional<BuildProperties> properties,
                     KeycloakProperties keycloakProperties) {
        this.buildProperties = properties;
        this.keycloakProperties = keycloakProperties;
    }

    /**
     * Return the currently configured keycloak parameters to authenticate against.
     */
    @GetMapping("auth")
    public Map<String, Object> getAuthProperties() {
        // Map.of rejects null values, so a missing URL, realm or client ID makes this call throw
        // instead of returning a partial map.
        return Map.of(
            "server", keycloakProperties.getUrl(),
            "realm", keycloakProperties.getRealm(),
            "client", keycloakProperties.getClientMainId());
    }

    /**
     * Return information about the running application.
     * 
     * @return the information, never {@code null}
     */
    @GetMapping("version")
    public UiSystemVersion getVersion() {
        if (buildProperties.isEmpty()) {
            // test mode
            var ver = new UiSystemVersion();
            ver.setTest(true);
            return ver;
        }

        var uiversion = new UiSystemVersion();

        // Cannot throw here because the empty case has already returned above.
        var bp = buildProperties.orElseThrow();
        var pomVersion = bp.getVersion();
        // The version is split at the first '-': "2.1.0-rc1" gives version "2.1.0" and test true,
        // while "2.1.0" has no '-', so substringAfter yields an empty suffix and test becomes
        // false.
        if (StringUtils.isNotBlank(pomVersion)) {
            // a suffix after '-' marks a test build
            var verNumber = StringUtils.substringBefore(bp.getVersion(), "-");
            var verSuffix = StringUtils.substringAfter(bp.getVersion(), "-");
            uiversion.setVersion(verNumber);
            uiversion.setTest(StringUtils.isNotBlank(verSuffix));
        } else {
            // no version: treat as test build
            uiversion.setTest(true);
        }
        // set properties filled by the CI pipeline
        uiversion.setVcsHash(bp.get("scm.changesescm.changeset.sha.short"));
        // Blank values and the placeholder "N/A" are skipped, so the CI link and build number stay
        // null in the reply.
        var buildUrl = bp.get("ci.pipeline.url");
        if (StringUtils.isNotBlank(buildUrl) && !"N/A".equals(buildUrl))
            uiversion.setCiLink(buildUrl);
        var buildNumber = bp.get("ci.pipeline.id");
        if (StringUtils.isNotBlank(buildNumber) && !"N/A".equals(buildNumber))
            uiversion.setCiBuildNumber(buildNumber);
        uiversion.setBuildTime(bp.getTime());

        return uiversion;
    }

    /**
     * Container for server information to be returned to the REST client.
     */
    public static class UiSystemVersion {
        /**
         * Reported when no version is known; test also starts as true, so only a version without a
         * suffix clears it.
         */
        private static final String NULL_VERSION = "0.0.0";
        private String version = NULL_VERSION;
        private String vcsHash = null;
        private String ciLink = null;
        private String ciBuildNumber = null;
        private Instant buildTime;
        private boolean test = true;

        public UiSystemVersion() {
            buildTime = null;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getVcsHash() {
            return vcsHash;
        }

        public void setVcsHash(String scmHash) {
            this.vcsHash = scmHash;
        }

        public boolean isTest() {
            return test;
        }

        public void setTest(boolean test) {
            this.test = test;
        }

        public String getCiLink() {
            return ciLink;
        }

        public void setCiLink(String ciLink) {
            this.ciLink = ciLink;
        }

        public String getCiBuildNumber() {
            return ciBuildNumber;
        }

        public void setCiBuildNumber(String ciBuildNumber) {
            this.ciBuildNumber = ciBuildNumber;
        }

        public Instant getBuildTime() {
            return buildTime;
        }

        public void setBuildTime(Instant buildTime) {
            this.buildTime = buildTime;
        }

    }


    /**
     * Requires an authenticated caller; the KcUser argument is wrapped into UiUserFull inside a
     * read-only transaction.
     */
    @PreAuthorize("isAuthenticated()")
    @GetMapping("user")
    @Transactional(readOnly = true)
    public UiUserFull getUser(KcUser user) {
        return new UiUserFull(user);
    }

}
