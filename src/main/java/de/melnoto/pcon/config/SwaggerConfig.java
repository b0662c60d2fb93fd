/*
 * Publishes the generated OpenAPI documentation in two groups, Enforcement and Export, each
 * selected by a URL path prefix. A base OpenAPI bean sets the title, description, contact and
 * license. Each group bean attaches a customizer that overwrites the info description with the
 * shared HTML disclaimer followed by that group's own HTML text, so within each group the short
 * description from apiInfo is replaced. All descriptions are fixed strings assembled when the
 * beans are created, and nothing here reads a request or a configuration value.
 */
package de.melnoto.pcon.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig {

    /**
     * HTML prefix shared by both groups. It is placed in front of each group's description, so it
     * renders first under its own h3 heading and the group text follows, starting with an h2.
     * Because it is public and static, other classes can read it without an instance of this
     * configuration.
     */
    public static final String DISCLAIMER =
            "<h3 style='margin-top: 0;'>Disclaimer</h3>\n" +
                    "\n" +
                    "<p><strong>This is not official Example Vendor documentation.</strong>\n" +
                    "Content is automatically generated from for source code by <a href='https://springdoc.org/'>SpringDoc library</a> without any warranty.\n" +
                    "Always contact <a href='mailto:helpdesk@vendor.example'>parking help desk</a> for official documentation.\n" +
                    "</p>";

    @Bean
    GroupedOpenApi enforcementRtbV1Group() {
        // Description written as HTML with explicit newlines between elements. The role name and
        // the two call steps it lists are documentation text only, and nothing in this class
        // checks or enforces them.
        String apiDescription =
                "<h2>Enforcement API</h2>\n" +
                        "<h3>Description</h3>\n" +
                        "<p>Allows checking of parking permits validity. Role <code>ROLE_ENFORCEMENT_VIEW</code> is required.</p>\n" +
                        "<h3>Typical use case</h3>\n" +
                        "<ol>\n" +
                        "  <li>Read zones available for enforcement by calling <code>.../zones/tree</code> </li>\n" +
                        "  <li>Verify permit by calling " +
                        "<code>.../zones/{id}/permit/{permit}</code> where {id} is id of zone were permit has to be checked and {permit} is either LPN or PSN.</li>\n" +
                        "</ol>";

        // The customizer runs on the group's generated document and calls setDescription on
        // getInfo() without a null check. It therefore depends on the document already carrying an
        // Info, such as the one built in apiInfo. It replaces rather than appends, so any
        // description set elsewhere is lost for this group.
        return GroupedOpenApi.builder()
                .group("Enforcement")
                .pathsToMatch("/api/enforcement/v1/**")
                .addOpenApiCustomizer(openApi -> openApi.getInfo().setDescription(DISCLAIMER + apiDescription))
                .build();
    }

    /**
     * Group for the data export endpoints, built the same way as the enforcement group but with
     * its own name, path pattern and description.
     */
    @Bean
    GroupedOpenApi dataExportGroup() {
        // Long HTML text for export clients covering authentication, time zones, content
        // negotiation, paging and the continuation-token reading loop. It names
        // pcon.api.export.maxPageSize as the cap on records per request, but this class neither
        // reads nor enforces that property.
        String apiDescription =
                "<h2>Data export API</h2>\n" +
                        "<h3>Description</h3>\n" +
                        "<p>\n" +
                        "<em>Exports data from database outside of PDM.control. </em>\n" +
                        "API is intended to be used by 3rd party systems which needs <em>raw</em> data from PDMs for additional processing.\n" +
                        "</p>\n" +
                        "\n" +
                        "<h4>Security</h4>\n" +
                        "<p>\n" +
                        "In order to access API user needs to have valid account in PDM.control and <code>ROLE_PCON_VIEW</code>.\n" +
                        "Additionally it is necessary have <code>ROLE_ECONOMIST</code> if you want monetary values should be visible.\n" +
                        "Together with request it is necessary to provide credentials using <a href=\"https:en.wikipedia.org/wiki/Basic_access_authentication\">Basic Authorization</a> method.\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "Status messages which can be read depend on which Areas can the authenticated user access.\n" +
                        "If administrator changes Area assignment for current user the result of methods may change.\n" +
                        "</p>\n" +
                        "\n" +
                        "<h4>Time format</h4>\n" +
                        "<p>\n" +
                        "Data and time is internally stored with UTC time zone.\n" +
                        "However to the API are all time stamps recalculated to caller's time zone.\n" +
                        "Time zone can be set in account properties in PDM control.\n" +
                        "Time stamps are formatted in <a href=\"https:en.wikipedia.org/wiki/ISO_8601\">ISO-8601</a> format e.g. 2020-05-28T17:11:12.\n" +
                        "</p>\n" +
                        "\n" +
                        "<h4>Content negotiation</h4>\n" +
                        "<p>\n" +
                        "API can provide data in two formats JSON and XML.\n" +
                        "By default are the data send in JSON format.\n" +
                        "Output format can be selected by setting <code>Accept</code> header.\n" +
                        "Allowed values are <code>application/json</code> for JSON format and <code>application/xml</code> for XML format.\n" +
                        "If nothing is specified JSON is used.\n" +
                        "Unfortunately the tool does not build XML responses correctly therefore they are not included.\n" +
                        "However the general structure and field names are same as in case of JSON.\n" +
                        "Feel free to experiment with REST client.\n" +
                        "</p>\n" +
                        "\n" +
                        "<h4>Slicing</h4>\n" +
                        "<p>\n" +
                        "Every method returns at most <code>${pcon.api.export.maxPageSize}</code> (configuration parameter) records within one request." +
                        "\nTo changed it adjust property of PDM.control if different value is needed.\n" +
                        "Be careful to provide to high value.\n" +
                        "Data from database need to be loaded to memory in order to convert them to appropriate format (JSON / XML).\n" +
                        "Higher page size requires more memory.\n" +
                        "</p>\n" +
                        "<p>\n" +
                        "It is possible to use request parameter parameter <code>pageSize</code> to decrease number of returned elements.\n" +
                        "Nevertheless provided page size will never excite configured value (<code>${pcon.api.export.maxPageSize}</code>).\n" +
                        "If provided number is higher then default value then default value is used.\n" +
                        "Default page size is 10 000 at the time of writing this documentation.\n" +
                        "Repeat request multiple times to read all data.\n" +
                        "</p>\n" +
                        "\n" +
                        "<h3>Typical use case</h3>\n" +
                        "<p>\n" +
                        "Be aware that it importing historical data from deep past can be slow and usually not needed.\n" +
                        "Our system returns recent data quickly, but it may take some time to find old data.\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "<ol>\n" +
                        "  <li>\n" +
                        "    Optionally read project structure by calling <code>.../project</code>.\n" +
                        "  </li>\n" +
                        "  <li>\n" +
                        "    Find continuation token for the date from which you want to import.\n" +
                        "    Call <code>.../&lt;payments|status&gt;/findToken?date=2021-04-20T11%3A53</code> to get value of continuation token.\n" +
                        "  </li>\n" +
                        "  <li>\n" +
                        "    Read data by calling <code>.../&lt;payments|status&gt;byOrder?continuationToken=4738563</code> with value of continuation token returned in step 2.\n" +
                        "    As long as response indicates more entries by field <code>hasMore</code> with value <code>true</code>continue reading.\n" +
                        "    Number of entries in the response can be controlled by query parameter <code>pageSize</code>.\n" +
                        "  </li>\n" +
                        "</ol>\n" +
                        "</p>";

        return GroupedOpenApi.builder()
                .group("Export")
                .pathsToMatch("/api/export/v1/**")
                .addOpenApiCustomizer(openApi -> openApi.getInfo().setDescription(DISCLAIMER + apiDescription))
                .build();
    }

    /**
     * Base document info for the generated documentation. Each group's customizer overwrites the
     * description set here, while the title, contact and license stay as built.
     */
    @Bean
    OpenAPI apiInfo() {
        // The builder calls return the object they were called on, so the nested Contact and
        // License end up attached to the Info that is passed to info().
        return new OpenAPI()
                .info(new Info()
                        .title("PDM.control")
                        .description("Central software for Park and Display Machines (PDM).")
                        .contact(new Contact()
                                .name("Example Vendor")
                                .url("http://www.vendor.example/")
                                .email("helpdesk@vendor.example"))
                        .license(new License().name("Unknown license").url("https://www.vendor.example/"))
                );
    }

}
