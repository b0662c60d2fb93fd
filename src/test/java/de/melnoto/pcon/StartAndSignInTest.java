/*
 * Drives the running application over HTTP through the base class helpers get, getBasic and token,
 * and checks status codes and body substrings. It covers health, bearer-token and Basic sign-in,
 * and the API docs.
 */
package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * Start, sign-in on both chains and the OpenAPI docs.
 */
class StartAndSignInTest extends AppTestBase {

    @Test
    void startsWithDatabaseUp() throws Exception {
        var health = get("/actuator/health", null);
        assertThat(health.statusCode()).isEqualTo(200);
        // This is an exact substring match with no spaces, so it depends on compact JSON output.
        assertThat(health.body()).contains("\"status\":\"UP\"");
    }

    @Test
    void bearerTokenUserGetsAuthoritiesFromDatabase() throws Exception {
        // Both a missing token and a string that is not a token must give 401 on each protected UI
        // endpoint.
        assertThat(get("/api/pcon/ui/user-profile/info", null).statusCode()).isEqualTo(401);
        assertThat(get("/api/pcon/ui/user-profile/info", "not-a-token").statusCode()).isEqualTo(401);
        assertThat(get("/api/pcon/ui/system/user", null).statusCode()).isEqualTo(401);
        // ROLE_ADMIN_SERVER is granted only by the database, never by the token's realm roles.
        assertThat(get("/api/pcon/ui/system/user", token("admin")).body()).contains("ROLE_ADMIN_SERVER");
        // The match includes the brackets, so any extra role for viewer fails the test.
        assertThat(get("/api/pcon/ui/system/user", token("viewer")).body())
                .contains("\"roles\":[\"ROLE_PCON_VIEW\"]");
    }

    @Test
    void basicAuthPasswordIsCheckedBySigninServer() throws Exception {
        var ok = getBasic("/api/export/v1/project", "admin", "admin");
        assertThat(ok.statusCode()).isEqualTo(200);
        // The areas key shows the export body was returned, not only a 200 status.
        assertThat(ok.body()).contains("\"areas\"");
        assertThat(getBasic("/api/export/v1/project", "admin", "wrong").statusCode()).isEqualTo(401);
    }

    @Test
    void apiDocsListBothGroupsForDocReadersOnly() throws Exception {
        var config = get("/api-docs/v3/swagger-config", token("admin"));
        assertThat(config.statusCode()).isEqualTo(200);
        // swagger-config must list both groups. The Export group's document must then contain the
        // export paths.
        assertThat(config.body()).contains("/api-docs/v3/Enforcement", "/api-docs/v3/Export");
        assertThat(get("/api-docs/v3/Export", token("admin")).body()).contains("/api/export/v1/");
        // A signed-in viewer gets 403, not 401: signed in, but not allowed to read the docs.
        assertThat(get("/swagger-ui/index.html", token("viewer")).statusCode()).isEqualTo(403);
    }
}
