package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartner;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.repositories.AreaPartnerRepository;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads and writes the per-area partner configurations that are stored as JSON strings in
 * AreaPartner rows. Each partner type names its own configuration class through configClass().
 */
@Service
public class PartnerConfigurationService {

    private static final Logger log = LoggerFactory
            .getLogger(PartnerConfigurationService.class);

    @Autowired
    private AreaPartnerRepository configRepo;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Reads the configurations for the given area and creates instances.
     * <p>
     * Where a stored configuration is blank the method creates empty
     * instances with default values.
     *
     * @param area the area for which to read the configuration
     * @return the partner configuration for the area
     */
    public Map<AreaPartnerType, PartnerConfiguration> fetchConfigs(Area area) {
        // EnumMap keeps at most one configuration per partner type and iterates in enum
        // declaration order. If two rows share a type, the later row replaces the earlier one.
        EnumMap<AreaPartnerType, PartnerConfiguration> partnerConfigs =
                new EnumMap<>(AreaPartnerType.class);

        for (AreaPartner ap : configRepo.findByArea(area)) {
            // A blank stored string yields a default instance. Unreadable JSON throws
            // IllegalStateException, which aborts the fetch for the whole area.
            PartnerConfiguration cfg = readConfigString(
                    ap.getConfig(), ap.getType(), ap.getType().configClass());

            partnerConfigs.put(ap.getType(), cfg);
        }
        // The guard skips building the sorted partner list when debug logging is off.
        if (log.isDebugEnabled()) {
            String partners = partnerConfigs.keySet().stream()
                    .sorted().map(Enum::toString)
                    .collect(Collectors.joining(","));
            log.debug("Loaded partner configuration for area {} to cache. Partners: {}",
                    LoggerUtils.log(area), partners);
        }
        return partnerConfigs;
    }

    /**
     * Reads the transport configuration for the given area.
     * <p>
     * Only configurations that are transport configs and enabled are
     * returned.
     *
     * @param area the area for which to read the configuration
     * @return the partner transport configurations for the area
     */
    public List<ForeignRegisterConfig> fetchTransportConfig(Area area) {

        EnumMap<AreaPartnerType, ForeignRegisterConfig> transportConfigs =
                new EnumMap<>(AreaPartnerType.class);

        for (AreaPartner ap : configRepo.findByArea(area)) {
            PartnerConfiguration cfg = readConfigString(
                    ap.getConfig(), ap.getType(), ap.getType().configClass());

            // Disabled configurations are skipped, and so are configurations that do not implement
            // ForeignRegisterConfig.
            if (cfg instanceof ForeignRegisterConfig ftc && cfg.enabled()) {
                transportConfigs.put(ap.getType(), ftc);
            }
        }
        if (log.isDebugEnabled()) {
            String partners = transportConfigs.keySet().stream()
                    .sorted().map(Enum::toString)
                    .collect(Collectors.joining(","));
            log.debug("Loaded payment transport configuration for area {} to cache. Partners: {}",
                    LoggerUtils.log(area), partners);
        }
        // The copy is unmodifiable and in enum order. It is empty when no partner applies.
        return List.copyOf(transportConfigs.values());
    }


    /**
     * Updates or creates the configuration of the given associates
     * AreaPartner.
     *
     * @param area the area for which to persist the configuration
     * @param config the configuration to persist
     * @param partnerType the type of the configuration to store
     * @param <T> the type of the configuration
     */
    @Transactional
    public <T extends PartnerConfiguration> void updateConfig(
            Area area, T config, AreaPartnerType partnerType) {

        try {
            // A serialization failure leaves the stored row untouched. The error is only logged,
            // so the caller receives no exception.
            String json = objectMapper.writeValueAsString(config);

            // A row that is found is changed without calling save, so writing it back depends on
            // the surrounding transaction.
            configRepo.findByAreaAndType(area, partnerType).ifPresentOrElse(
                    ac -> ac.setConfig(json),
                    () -> {
                        AreaPartner ac = new AreaPartner();

                        ac.setArea(area);
                        ac.setType(partnerType);
                        ac.setConfig(json);
                        configRepo.save(ac);
                    });

        } catch (JacksonException e) {
            log.atError().setMessage("Cannot save configuration {}.")
                    .addArgument(config.getClass().getSimpleName())
                    .setCause(e)
                    .log();
        }
        log.debug("Cache evicted.");
    }

    /**
     * Deletes the given AreaPartner ('the configuration').
     *
     * @param area the area whoes configuration to delete
     * @param partnerType the partner to delete from the area
     */
    public void deleteConfig(
            final Area area,
            final AreaPartnerType partnerType) {

        this.configRepo.deleteByAreaAndType(area, partnerType);
    }

    /**
     * Creates a T from the given JSON configuration string.
     * <p>
     * Defaults to a new and empty configuration instance if the JSON string
     * is blank.
     *
     * @param configString the configuration as a JSON String
     * @param partnerType a partner type
     * @param configClass the class to return
     * @param <T> the type of the configuration to create
     *
     * @return a T created from the JSON string
     *
     * @throws IllegalStateException if the configuration cannot be read
     */
    private <T extends PartnerConfiguration> T readConfigString(
            final @Nullable String configString,
            final AreaPartnerType partnerType,
            final Class<T> configClass) {

        try {
            // Blank covers null, empty and whitespace-only strings. The configuration class needs
            // a public no-argument constructor; otherwise the reflective exceptions below become
            // IllegalStateException.
            if (StringUtils.isBlank(configString)) {
                // Records without a public no-argument constructor are read from a disabled empty object.
                return Arrays.stream(configClass.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)
                        ? configClass.getConstructor().newInstance() : objectMapper.readValue("{\"enabled\":false}", configClass);
            }
            return objectMapper.readValue(configString, configClass);

        } catch (JacksonException e) {
            // In MessageFormat a doubled single quote prints one literal quote, so the message
            // reads as Cannot read 'TYPE'.
            throw new IllegalStateException(
                    MessageFormat.format("Cannot read ''{0}''", partnerType), e);
        } catch (InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            throw new IllegalStateException(MessageFormat.format(
                    "Cannot create new configuration for partner ''{0}''",
                    partnerType), e);
        }
    }
}
