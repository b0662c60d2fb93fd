/*
 * Exposes area-scoped REST endpoints, limited to the ROLE_PCON_BONUS_MANAGE role, for reading,
 * replacing and deleting the Satispay partner configuration and for managing the RSA key used with
 * Satispay. Each endpoint first loads the area through the entity loader and then reads or writes
 * a SatispayConfigDto through the configuration service. Keys follow two paths: register-shop
 * generates a pair, registers the public key with Satispay and stores everything in one step,
 * while key/generate stores a new pair with an empty Satispay key id that key/register later
 * registers and fills in.
 */
package de.melnoto.pcon.features.partners.satispay;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

@RestController
@RequestMapping("/api/pcon/ui/areas/{areaId}/partners/satispay/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class SatispayController {

    private static final Logger log = LoggerFactory.getLogger(SatispayController.class);
    private final SatispayConfigService cfgService;
    private final SecureEntityLoaderService entityLoader;
    /**
     * Selected by the wc3rdPartyApi qualifier; every Satispay HTTP call in this controller goes
     * through it.
     */
    private final RestClient restClient;

    /**
     * Creates a controller for Satispay partner configuration.
     * @param cfgService  Service to retrieve configuration for partner
     * @param entityLoader utility service to provide entities by id
     * @param restClient  Rest client used to call Satispay API
     */
    public SatispayController(
            SatispayConfigService cfgService,
            SecureEntityLoaderService entityLoader,
            @Qualifier("wc3rdPartyApi") RestClient restClient) {
        this.cfgService = cfgService;
        this.entityLoader = entityLoader;
        this.restClient = restClient;
    }

    /**
     * Returns partner configuration for specified area.
     *
     * @param areaId area id
     * @return existing configuration
     */
    @GetMapping("config")
    @Transactional(readOnly = true)
    public Map<String, Object> getConfig(@PathVariable int areaId) {
        Area area = entityLoader.loadArea(areaId);
        SatispayConfigDto c = cfgService.fetchConfigController(area);
        HashMap<String, Object> result = new HashMap<>();
        result.put("enabled", c.enabled());
        // The environment is sent as its enum ordinal, so with the current declaration order
        // PRODUCTION is 0 and STAGE is 1; reordering the constants changes what clients receive.
        result.put("environment", c.environment().ordinal());
        SatispayConfigDto.SatispayKey satispayKey = c.key();
        // keyId is left out when no key is stored, and neither key half is ever put into this
        // response.
        if (satispayKey != null) {
            result.put("keyId", satispayKey.satispayId());
        }
        return result;
    }

    /**
     * Updates partner configuration for specified area.
     * <p>Key and environment types are managed by separate method.
     *
     * @param areaId area id
     * @param config new configuration to replace old configuration in database
     */
    @PutMapping("config")
    @Transactional
    public void setConfig(@PathVariable int areaId, @RequestBody SatispayConfigDto config) {
        Area area = entityLoader.loadArea(areaId);
        SatispayConfigDto dbConfig = cfgService.fetchConfigController(area);

        // Only the enabled flag comes from the request; environment and key are copied from the
        // stored configuration, so this PUT cannot overwrite or drop the key.
        SatispayConfigDto newConfig =
                new SatispayConfigDto(config.enabled(), dbConfig.environment(), dbConfig.key());
        cfgService.updateConfig(area, newConfig);
    }

    /**
     * Delete satispay configuration from database.
     *
     * @param areaId area id
     */
    @DeleteMapping("config")
    @Transactional
    public void deleteConfig(@PathVariable int areaId) {
        Area area = entityLoader.loadArea(areaId);
        cfgService.deleteConfig(area);
    }

    /**
     * Register shop and generate private key.
     *
     * This endpoint generates new RSA 4096 key, registers it by Satispay and
     * stores it in database.
     *
     * @param areaId    area id
     * @param body own JSON contract that represents request parameters (look into {@link
     *                  SatispayKeyGenerationRequestDto}).
     * @return 200 response if the registration was successful, 428 if the user
     *     should look into Satispay documentation to learn next steps.
     */
    @PostMapping("register-shop")
    @Transactional
    ResponseEntity<Object> registerShop(
            @PathVariable int areaId, @RequestBody SatispayKeyGenerationRequestDto body)
            throws NoSuchAlgorithmException {

        // Every failure path of this endpoint answers with 428 Precondition Required, while the
        // status Satispay returned, if any, is reported inside the body.
        int errorStatusCode = 428;

        try {
            // A missing enabled flag defaults to false.
            Boolean enabled = Optional.ofNullable(body.enabled()).orElse(false);
            // requireNonNull throws NullPointerException with the given message, which the generic
            // catch below returns as the error text.
            String shopToken = Objects.requireNonNull(body.shopToken(), "Please provide shop token");
            SatispayEnvironment environment =
                    Objects.requireNonNull(body.environment(), "Please provide environment type");
            // If loading the area throws, no key is generated and the generic catch answers with
            // 428.
            Area area = entityLoader.loadArea(areaId);

            log.info("Generating new RSA key");
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(4096);
            // The 4096-bit generation can take noticeable time; getEncoded yields PKCS#8 bytes for
            // the private key and X.509 SubjectPublicKeyInfo bytes for the public key.
            KeyPair keyPair = keyGen.generateKeyPair();

            String privateKeyBase64 =
                    Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
            String publicKeyBase64 =
                    Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

            log.info("Registering RSA key by Satispay");
            // Only the public key is sent, after formatting by SatispayUtils.formatKey; the
            // private key never leaves the server in this method.
            String publicKeyPem = SatispayUtils.formatKey(publicKeyBase64, "public");
            // Appends g_business, v1 and authentication_keys to the environment's base URI, which
            // the pcon.partner.satispay.url property can replace.
            URI uri =
                    UriComponentsBuilder.fromUri(environment.endpoint())
                            .pathSegment("g_business", "v1", "authentication_keys")
                            .build()
                            .toUri();
            Map<String, String> requestBody = Map.of("public_key", publicKeyPem, "token", shopToken);
            // The request's appn value goes into the x-satispay-appn header; retrieve turns 4xx
            // and 5xx answers into RestClientResponseException, handled by the first catch.
            ResponseEntity<ObjectNode> response =
                    restClient.post()
                            .uri(uri)
                            .contentType(MediaType.APPLICATION_JSON)
                            .header("x-satispay-appn", body.appn())
                            .body(requestBody)
                            .retrieve()
                            .toEntity(ObjectNode.class);

            Optional<String> keyId =
                    Optional.ofNullable(response.getBody().get("key_id"))
                            .map(JsonNode::stringValue);

            // Nothing is stored when Satispay answers without a key id; the body reports the
            // actual upstream status and body.
            if (keyId.isEmpty()) {
                return ResponseEntity.status(errorStatusCode)
                        .body(
                                Map.of(
                                        "error",
                                        "Key ID was not returned from Satispay",
                                        "httpStatus",
                                        response.getStatusCode().value(),
                                        "body",
                                        response.getBody()));
            }

            // Both key halves are stored as plain Base64 of their encoded bytes, not in the
            // formatted form, together with the id Satispay assigned.
            SatispayConfigDto.SatispayKey satispayKey =
                    new SatispayConfigDto.SatispayKey(privateKeyBase64, publicKeyBase64, keyId.get());
            SatispayConfigDto newConfig = new SatispayConfigDto(enabled, environment, satispayKey);
            // The configuration is written only after a successful remote call, so the error paths
            // above and below leave the stored configuration untouched.
            cfgService.updateConfig(area, newConfig);

            return ResponseEntity.ok(Map.of("keyId", keyId));

        } catch (RestClientResponseException e) {
            // Satispay's own status and error body are passed back with 428 for diagnosis.
            return ResponseEntity.status(errorStatusCode)
                    .body(
                            Map.of(
                                    "error",
                                    "Key registration failed",
                                    "httpStatus",
                                    e.getStatusCode().value(),
                                    "body",
                                    e.getResponseBodyAs(ObjectNode.class)));
        } catch (Exception e) {
            // Any other failure, such as a missing shop token or environment, is reduced to its
            // message.
            return ResponseEntity.status(errorStatusCode).body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Generates RSA 4096 private key.
     *
     * <p>The generated key is returned already in PEM format and stored in database for later usage
     * with {@link SatispayService}.
     *
     * @param areaId area id
     * @return generated key in PEM format
     * @throws NoSuchAlgorithmException if RSA algorithm is not supported by JVM. This should not
     *     happen.
     */
    @GetMapping("key/generate")
    SatispayConfigDto.SatispayKey generateRsaPrivateKey(@PathVariable int areaId) throws NoSuchAlgorithmException {
        // Same 4096-bit RSA generation as register-shop, but this endpoint makes no call to
        // Satispay.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(4096);
        KeyPair keyPair = keyGen.generateKeyPair();

        Area area = entityLoader.loadArea(areaId);

        SatispayConfigDto config = cfgService.fetchConfigController(area);

        String privateKeyBase64 =
                Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        String publicKeyBase64 =
                Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

        // The Satispay key id stays empty until key/register stores the id Satispay returns; the
        // enabled flag and environment are kept from the stored configuration.
        SatispayConfigDto.SatispayKey key = new SatispayConfigDto.SatispayKey(privateKeyBase64, publicKeyBase64, "");
        SatispayConfigDto newConfig = new SatispayConfigDto(config.enabled(), config.environment(), key);
        cfgService.updateConfig(area, newConfig);

        // The database keeps plain Base64, while the caller receives both halves, including the
        // private key, formatted by SatispayUtils.formatKey, plus the still-empty key id.
        return new SatispayConfigDto.SatispayKey(
                SatispayUtils.formatKey(privateKeyBase64, "private"),
                SatispayUtils.formatKey(publicKeyBase64, "public"),
                key.satispayId());
    }

    /**
     * Register stored public key in Satispay using provided token.
     *
     * @param areaId area id
     * @param token Satispay authentication token
     * @return status and body of the Satispay response
     */
    @GetMapping("key/register")
    public Map<String, Object> registerKey(@PathVariable int areaId, @RequestParam String token) {
        Area area = entityLoader.loadArea(areaId);
        SatispayConfigDto config = cfgService.fetchConfigController(area);
        // Throws NullPointerException with this message when the stored configuration has no key
        // yet.
        SatispayConfigDto.SatispayKey key =
                Objects.requireNonNull(
                        config.key(), "Satispay key must exist to be able to register it.");

        // The stored public key is plain Base64, so it is formatted before sending.
        String publicKeyPem = SatispayUtils.formatKey(key.publicKey(), "public");

        log.info("Registering key, {}, {}", config.environment(), config.environment().endpoint());

        URI uri =
                UriComponentsBuilder.fromUri(config.environment().endpoint())
                        .pathSegment("g_business", "v1", "authentication_keys")
                        .build()
                        .toUri();
        Map<String, String> body = Map.of("public_key", publicKeyPem, "token", token);
        // exchange passes every response, error statuses included, to exchangeJsonSafeHeaders
        // instead of throwing, so the key_id lookup below runs on any answer.
        ResponseEntity<ObjectNode> response =
                Objects.requireNonNull(
                        restClient
                                .post()
                                .uri(uri)
                                .contentType(MediaType.APPLICATION_JSON)
                                .body(body)
                                .exchange(exchangeJsonSafeHeaders()),
                        "Satispay request did not returned any response");

        ObjectNode responseBody =
                Objects.requireNonNull(
                        response.getBody(), "Response body must be returned by  Satispay");

        // If the response has no key_id field, get returns null and the call fails with
        // NullPointerException before anything is stored.
        SatispayConfigDto.SatispayKey newKey =
                new SatispayConfigDto.SatispayKey(key.privateKey(), key.publicKey(), responseBody.get("key_id").asString());
        // Only the key id changes; the enabled flag, environment and both key halves are carried
        // over.
        SatispayConfigDto newConfig = new SatispayConfigDto(config.enabled(), config.environment(), newKey);
        cfgService.updateConfig(area, newConfig);

        log.info("Satispay response {}", responseBody);
        return Map.of("status", response.getStatusCode().value(), "body", response.getBody());
    }

    /**
     * Transform response to ResponseEntity and remove the headers 'content-length', 'date', 'server'
     * and ':status'.
     *
     * @return converter function that can be used in {@link RestClient.RequestHeadersSpec#exchange(RestClient.RequestHeadersSpec.ExchangeFunction)}.
     */
    static RestClient.RequestHeadersSpec.ExchangeFunction<ResponseEntity<ObjectNode>> exchangeJsonSafeHeaders() {
        // Header names are compared in lower case, so both Content-Length and content-length are
        // dropped; ":status" covers the HTTP/2 pseudo-header.
        Set<String> badHeaders = Set.of("content-length", "date", "server", ":status");
        UnaryOperator<HttpHeaders> filterHeaders = (h) -> {
            // A new HttpHeaders is filled instead of removing entries from the response's own
            // headers.
            HttpHeaders nh = new HttpHeaders();
            h.forEach((key, value) -> {
                if (!badHeaders.contains(key.toLowerCase())) {
                    nh.put(key, value);
                }
            });
            return nh;
        };

        // Status and body are copied as received, and the body is read as an ObjectNode whatever
        // the status.
        return (request, response) -> ResponseEntity.status(response.getStatusCode())
                .headers(filterHeaders.apply(response.getHeaders()))
                .body(response.bodyTo(ObjectNode.class));
    }
}
