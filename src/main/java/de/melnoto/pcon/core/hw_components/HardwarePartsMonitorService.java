package de.melnoto.pcon.core.hw_components;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwDevice;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.repositories.PdmHwDevicesRepository;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * <p>
 * Keeps track of changes in PDM's hardware by processing the hardware reports
 * of a PDM.
 */
@Service
public class HardwarePartsMonitorService {
  private static final Logger log = LoggerFactory.getLogger(HardwarePartsMonitorService.class);

  @Autowired
  private PdmHwDevicesRepository hwDeviceRepo;

  /**
   * The parser is created here with both mappers, not injected.
   */
  private final HardwareInfoParser hwInfoParser;

  // JSON mapper for comparing device properties
  private final ObjectMapper objectMapper;

  public HardwarePartsMonitorService(PdmObjectMapperWrapper pdmObjectMapperW,
      ObjectMapper stdObjectMapper) {
    this.hwInfoParser = new HardwareInfoParser(pdmObjectMapperW.unwrap(), stdObjectMapper);
    this.objectMapper = stdObjectMapper;
  }

  /**
   * Identity is device name plus part only; model, version and serial may differ.
   */
  Predicate<PdmHwDevice> isDeviceSame(PdmHwDevice pdmDev) {
    return d -> Objects.equals(pdmDev.getDeviceName(), d.getDeviceName())
        && Objects.equals(pdmDev.getPart(), d.getPart());
  }

  /**
   * Full content check. Properties that differ as text are compared again as JSON trees, so
   * whitespace and key order are ignored. If one side is null or cannot be parsed, they count as
   * different.
   */
  Predicate<PdmHwDevice> isDeviceEquual(PdmHwDevice pdmDev) {
    return d -> {
      boolean eqDev = Objects.equals(pdmDev.getModel(), d.getModel());
      boolean eqSer = Objects.equals(pdmDev.getSerialNumber(), d.getSerialNumber());
      boolean eqVer = Objects.equals(pdmDev.getVersion(), d.getVersion());
      // - Updatable
      boolean eqUpd = pdmDev.isUpdatable() == d.isUpdatable();
      // - Properties
      boolean eqJsn = Objects.equals(pdmDev.getProperties(), d.getProperties());
      if (!eqJsn && Objects.nonNull(pdmDev.getProperties()) && Objects.nonNull(d.getProperties())) {
        try {
          eqJsn = Objects.equals(
              this.objectMapper.readTree(pdmDev.getProperties()),
              this.objectMapper.readTree(d.getProperties()));
        } catch (JacksonException e) {
          log.warn("Can not compare JSON of device properties '{}' <-> '{}'. {}",
              pdmDev.getProperties(), d.getProperties(), e.getMessage());
        }
      }
      // All properties of the devices have to match
      return eqDev && eqSer && eqVer && eqUpd && eqJsn;
    };
  }


  @Transactional
  public void processHardwareComponents(PdmMessageDto m) {
    Optional<DeviceReport> hwReport = Optional.empty();
    if (m.getMdl() != null) {
      log.debug("~ Hardware report v7");
      hwReport = this.hwInfoParser.parseMdl2020(m.getMdl());
    } else if (m.getMnr() != null && StringUtils.startsWith(m.getVer(), "5.")) {
      log.debug("~ Hardware change detection for PDM5");
      hwReport = this.hwInfoParser.parseV5(m);
    }
    hwReport.ifPresent(hr -> {
      switch (hr.meta().operation()) {
        case PUT:
          this.saveHardwareInfoPut(m.getPdm(), m.getDatTim(), hr.devices());
          break;
        case ADD:
          this.saveHardwareInfoAdd(m.getPdm(), m.getDatTim(), hr.devices(), Optional.empty());
          break;
        case DELETE:
          this.saveHardwareInfoDelete(m.getPdm(), hr.devices());
          break;
      }
    });
  }

  /**
   * Adds new components. Updates existing. Deletes missing.
   * @param pdm
   * @param pdmTime
   * @param pdmDevices
   */
  void saveHardwareInfoPut(Pdm pdm, OffsetDateTime pdmTime, List<PdmHwDevice> pdmDevices) {
    // Device list from DB
    List<PdmHwDevice> dbDevices = hwDeviceRepo.findByPdm(pdm);
    // Add or update reported devices
    this.saveHardwareInfoAdd(pdm, pdmTime, pdmDevices, Optional.of(dbDevices));
    // Remove devices
    for (final PdmHwDevice dbDev : dbDevices) {
      // Modem devices are never removed here
      if (DownloadTarget.MODEM.equals(dbDev.getTarget())) {
        continue;
      }
      // A stored device with no matching name and part in the report is deleted.
      if (pdmDevices.stream()
          .filter(this.isDeviceSame(dbDev))
          .findAny()
          .isEmpty()) {
        removeDevice(dbDev, pdm);
      }
    }
  }

  /**
   * Adds new components. Update existing.
   *
   * @param pdm
   * @param pdmTime
   * @param pdmDevices
   * @param dbDevicesPreloaded
   */
  private void saveHardwareInfoAdd(Pdm pdm, OffsetDateTime pdmTime, List<PdmHwDevice> pdmDevices, Optional<List<PdmHwDevice>> dbDevicesPreloaded) {
    // PUT passes its already loaded list so the devices are queried only once.
    List<PdmHwDevice> dbDevices = dbDevicesPreloaded.orElseGet(() -> hwDeviceRepo.findByPdm(pdm));
    // Process device information
    for (final PdmHwDevice pdmDev : pdmDevices) {
      // If several stored entries share a name and part, only one of them is updated.
      dbDevices.stream()
          .filter(this.isDeviceSame(pdmDev))
          .findAny()
          .ifPresentOrElse(
              dbDev -> this.updateDevice(pdmDev, dbDev, pdmTime, pdm),
              () -> this.addDevice(pdmDev, pdmTime, pdm));
    }
  }

  /**
   * Removes all components if the name and part are same.
   *
   * @param pdm
   * @param pdmDevices
   */
  private void saveHardwareInfoDelete(Pdm pdm, List<PdmHwDevice> pdmDevices) {
    // Every stored entry with the same name and part is removed, whatever its model or version.
    List<PdmHwDevice> dbDevices = hwDeviceRepo.findByPdm(pdm);
    // Process device information
    for (final PdmHwDevice pdmDevice : pdmDevices) {
      dbDevices.stream()
              .filter(this.isDeviceSame(pdmDevice))
              .forEach(d -> this.removeDevice(d, pdm));
    }
  }

  /**
   * Helper for adding a device to a PDM.
   *
   * @param pdmDev
   * @param pdmTime
   * @param pdm
   */
  void addDevice(PdmHwDevice pdmDev, OffsetDateTime pdmTime, Pdm pdm) {
    if (log.isTraceEnabled()) {
      log.trace("Device '{}' attached to {}: {}", pdmDev.toPathString(), LoggerUtils.log(pdm), pdmDev);
    }
    // The reported object itself becomes the stored entity.
    pdmDev.setPdm(pdm);
    pdmDev.setTimestamp(pdmTime);
    hwDeviceRepo.save(pdmDev);
  }

  /**
   * Helper for updating a device of a PDM.
   *
   * @param pdmDevice
   * @param pdmTime
   * @param dbDevice
   * @param pdm
   */
  void updateDevice(PdmHwDevice pdmDevice, PdmHwDevice dbDevice, OffsetDateTime pdmTime, Pdm pdm) {
    // Unchanged devices keep their earlier timestamp.
    if (!this.isDeviceEquual(pdmDevice).test(dbDevice)) {
      if (log.isTraceEnabled()) {
        log.trace("Device '{}' updated on {}: {}", pdmDevice.toPathString(), LoggerUtils.log(pdm), pdmDevice);
      }
      dbDevice.copyValuesFrom(pdmDevice);
      dbDevice.setTimestamp(pdmTime);
    }
  }

  /**
   * Helper for removing a device from a PDM.
   *
   * @param dbDevice The device in the database to delete
   * @param pdm For logging purpose.
   */
  void removeDevice(PdmHwDevice dbDevice, Pdm pdm) {
    if (log.isTraceEnabled()) {
      log.trace("Device '{}' detached from {}: {}", dbDevice.toPathString(), LoggerUtils.log(pdm), dbDevice);
    }
    hwDeviceRepo.delete(dbDevice);
  }


  /**
   * Fetches a map of PDM to list of upgradable components.
   *
   * @param area The area, the PDMs should be part of.
   * @return A map of {@link Pdm} to list of {@link PdmHwDevice}.
   */
  public Map<Pdm, List<PdmHwDevice>> fetchUpgradableComponents(Area area) {
    // Keeps updatable devices whose target has a device type. PDMs without such devices are absent
    // from the map.
    return hwDeviceRepo.findUpdatableDevicesInArea(area).stream()
        .filter(d -> d.isUpdatable() && d.getTarget().deviceType() != null)
        .collect(Collectors.groupingBy(PdmHwDevice::getPdm));
  }
}
