package de.melnoto.pcon.core.hw_components;

import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.PdmHwDevice;
import de.melnoto.pcon.model.PdmHwDevicePart;
import de.melnoto.pcon.model.download.DownloadTarget;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Builds device lists from a PDM message, either from the PDM5 version fields or from the MDL
 * object.
 */
final class HardwareInfoParser {
  private static final Logger log = LoggerFactory.getLogger(HardwareInfoParser.class);

  // Patterns for parsing MDL 2014 strings
  private static final Pattern PAT_MDL2014_CONFIG_SW_FILE_VER = Pattern.compile("V(?<format>\\d{1}\\.\\d{2})");
  /**
   * Matches upper or lower case hex digits; the result is lowercased where it is stored.
   */
  private static final Pattern PAT_MDL2014_CONFIG_SW_CRC = Pattern.compile("crc(?<crc>[a-f0-9]+)", Pattern.CASE_INSENSITIVE);
  /**
   * E.g. "2021.03.15 14:07" becomes 2021-03-15T14:07; an impossible month or day makes
   * LocalDateTime.of throw.
   */
  private static final Pattern PAT_MDL2014_CONFIG_SW_DATE = Pattern.compile("(?<year>\\d+)\\.(?<month>\\d+)\\.(?<day>\\d+)\\s(?<hour>\\d+):(?<minute>\\d+)");
  /**
   * E.g. "256MB/512MB"; both sizes are given in megabytes.
   */
  private static final Pattern PAT_MDL2014_MAIN_BOARD_MEM = Pattern.compile("(?<ram>\\d+)MB/(?<rom>\\d+)MB");
  /**
   * Finds the first version-like run, e.g. "3.4" in "CFG 3.4"; a single digit also matches.
   */
  private static final Pattern PAT_VERSION = Pattern.compile("\\d+(\\.\\d+)*");
  // JSON field names
  private static final String JF_COMPONENT_PDM = "pdm";
  private static final String JF_COMPONENT_MODEM = "modem";
  private static final String JF_COMPONENT_PRINTER_1 = "printer_1";
  private static final String JF_COMPONENT_CARD_READER_1 = "card_reader_1";
  private static final String JF_NAME = "name";
  private static final String JF_VERSION = "ver";
  private static final String JF_SERIAL_NUMBER = "sn";
  private static final String JF_UPGRADABLE = "up";

  /**
   * pdmObjectMapper reads the meta node and builds element nodes; stdObjectMapper writes the
   * stored properties JSON.
   */
  private ObjectMapper pdmObjectMapper;
  private ObjectMapper stdObjectMapper;

  HardwareInfoParser(ObjectMapper pdmObjectMapper, ObjectMapper stdObjectMapper) {
    this.pdmObjectMapper = pdmObjectMapper;
    this.stdObjectMapper = stdObjectMapper;
  }


  /**
   * The PDM device and its config part are always added. Modem, printer and card reader are added
   * only when their fields are not blank. The report always uses PUT.
   */
  public Optional<DeviceReport> parseV5(PdmMessageDto m) {
    List<PdmHwDevice> deviceList = new LinkedList<>();

    // PDM
    final var version = PdmVersion.fromString(m.getVer());
    final var hwSw = new HwSw("PDM" + version.getMajor() + "_" + version.getPdm5Variant(),
        version.toString());
    PdmHwDevice devPdm = addDevice2014(deviceList, hwSw, DownloadTarget.PDM, JF_COMPONENT_PDM, PdmHwDevicePart.DEVICE);
    // Serial number is taken from the PID
    if (StringUtils.isNotBlank(m.getPid())) {
      devPdm.setSerialNumber(StringUtils.trim(m.getPid()));
    }
    // PDM5 messages carry no config version, so "?" is stored.
    addDevice2014(deviceList, new HwSw("PDM5", "?"), DownloadTarget.CONFIG, JF_COMPONENT_PDM, PdmHwDevicePart.CONFIG);

    // Modem
    if (!StringUtils.isBlank(m.getVem())) {
      // v5ReadModem returns null for a blank value, and addDevice2014 then adds nothing.
      addDevice2014(deviceList, v5ReadModem(m.getVem()), DownloadTarget.MODEM, JF_COMPONENT_MODEM, PdmHwDevicePart.DEVICE);
    }

    // Printer 1
    if (StringUtils.isNotBlank(m.getVep())) {
      addDevice2014(deviceList, v5ReadPrinter(m.getVep()), DownloadTarget.PRINTER_1,
          JF_COMPONENT_PRINTER_1, PdmHwDevicePart.DEVICE);
    }
    // Card reader 1
    if (!StringUtils.isAllBlank(m.getArv(), m.getVeh())) {
      if (StringUtils.isNotBlank(m.getArv())) {
        addDevice2014(deviceList, v5ReadCardReaderArthema(m.getArv()), DownloadTarget.CARD_READER_1, JF_COMPONENT_CARD_READER_1, PdmHwDevicePart.DEVICE);
      } else if (StringUtils.isNoneBlank(m.getVeh())) {
        addDevice2014(deviceList, v5ReadCardReaderMcs(m.getVeh()), DownloadTarget.CARD_READER_1, JF_COMPONENT_CARD_READER_1, PdmHwDevicePart.DEVICE);
      }
    }

    if (deviceList.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(new DeviceReport(deviceList, DeviceReportMetaInf.defaultValue()));
  }

  Optional<DeviceReport> parseMdl2020(ObjectNode mdl) {
    Optional<DeviceReportMetaInf> metaData = Optional.empty();
    try {
      var deviceList = new LinkedList<PdmHwDevice>();
      final var rootNode = mdl;
      var devicesIterator = rootNode.properties().iterator();
      while (devicesIterator.hasNext()) {
        var deviceNodeEntry = devicesIterator.next();
        final var deviceName = deviceNodeEntry.getKey();
        if (DeviceReportMetaInf.NODE_NAME.equals(deviceName)) {
          var meta = this.pdmObjectMapper.treeToValue(deviceNodeEntry.getValue(), DeviceReportMetaInf.class);
          metaData = Optional.of(meta);
          continue;
        }
        // A device whose value is not an object yields no parts.
        var partsIterator = deviceNodeEntry.getValue().properties().iterator();
        while (partsIterator.hasNext()) {
          var partNodeEntry = partsIterator.next();
          final var partName = partNodeEntry.getKey();
          var partNodeVal = partNodeEntry.getValue();
          var device = new PdmHwDevice();
          device.setDeviceName(StringUtils.defaultString(deviceName));
          device.setPart(PdmHwDevicePart.formJsonName(partName));
          // For downloads
          DownloadTarget.formHwReport(device.getDeviceName(), device.getPart())
                  .ifPresent(t -> device.setTarget(t));
          // Extract properties
          if (Objects.nonNull(partNodeVal.get(JF_NAME))) {
            device.setModel(partNodeVal.get(JF_NAME).asText());
          }
          if(Objects.nonNull(partNodeVal.get(JF_VERSION))) {
            device.setVersion(partNodeVal.get(JF_VERSION).asText());
          }
          if(Objects.nonNull(partNodeVal.get(JF_SERIAL_NUMBER))) {
            device.setSerialNumber(partNodeVal.get(JF_SERIAL_NUMBER).asText());
          }
          final var jfUpdatable = partNodeVal.get(JF_UPGRADABLE);
          if(Objects.nonNull(jfUpdatable)) {
            // Jackson's asBoolean gives true for true, "true" or a non-zero number, and false
            // otherwise.
            device.setUpdatable(jfUpdatable.asBoolean());
          }
          // Full (JSON) object
          device.setProperties(this.stdObjectMapper.writeValueAsString(partNodeVal));
          deviceList.add(device);
        }
      }
      return Optional.of(new DeviceReport(deviceList, metaData.orElseGet(DeviceReportMetaInf::defaultValue)));
    } catch (JacksonException e) {
      log.error("MDL mnemonic can not be parsed", e);
    }
    return Optional.empty();
  }

  /**
   * A null hwSw adds nothing and returns null, so callers that use the result need a non-null
   * hwSw.
   */
  private PdmHwDevice addDevice2014(List<PdmHwDevice> result, HwSw hwSw,
      DownloadTarget target, String devName, PdmHwDevicePart part) {
    if (hwSw != null) {
      PdmHwDevice dev = new PdmHwDevice();
      dev.setDeviceName(devName);
      dev.setPart(part);
      dev.setModel(hwSw.hw);
      dev.setVersion(hwSw.sw);
      dev.setTarget(target);
      result.add(dev);
      return dev;
    }
    return null;
  }


  /**
   * Only when hw starts with "V" and sw with "CFG" are crc, date, format and creator parsed. E.g.
   * hw "V1.02 crcAB12 2021.03.15 14:07" with sw "CFG 3.4" gives crc "ab12", ver
   * "2021-03-15T14:07", format "1.02" and creator "3.4". Otherwise hw and sw are copied as name
   * and ver. Both must be non-null.
   */
  ObjectNode mdl2014ReadConfigElement(HwSw hwSw) {
    var node = pdmObjectMapper.createObjectNode();
    if (hwSw.hw.startsWith("V") && hwSw.sw.startsWith("CFG")) {
      Matcher mCrc = PAT_MDL2014_CONFIG_SW_CRC.matcher(hwSw.hw);
      if (mCrc.find()) {
        node.put("crc", mCrc.group("crc").toLowerCase());
      }
      Matcher mDate = PAT_MDL2014_CONFIG_SW_DATE.matcher(hwSw.hw);
      if (mDate.find()) {
        // Digit runs beyond int range throw NumberFormatException, which is not caught here.
        final var dateTime = LocalDateTime.of(
            Integer.parseInt(mDate.group("year")),
            Integer.parseInt(mDate.group("month")),
            Integer.parseInt(mDate.group("day")),
            Integer.parseInt(mDate.group("hour")),
            Integer.parseInt(mDate.group("minute")));
        node.put("ver", dateTime.toString());
      }
      // Model
      node.put("name", "PDM7");
      // Format
      final var mConfigVersion = PAT_MDL2014_CONFIG_SW_FILE_VER.matcher(hwSw.hw);
      if (mConfigVersion.find()) {
        node.put("format", mConfigVersion.group("format"));
      }
      // Creation software version
      var mCreatorVersion = PAT_VERSION.matcher(hwSw.sw);
      if (mCreatorVersion.find()) {
        node.put("creator", mCreatorVersion.group());
      }
    } else {
      node.put("name", hwSw.hw);
      node.put("ver", hwSw.sw);
    }
    return node;
  }

  /**
   * sw is stored as the serial number. hw is split on whitespace into the name and the memory
   * sizes, e.g. "XYZ 256MB/512MB" gives ram 268435456 and rom 536870912.
   */
  ObjectNode mdl2014ReadCpuElement(HwSw mainBoard) {
    Objects.requireNonNull(mainBoard);
    var node = pdmObjectMapper.createObjectNode();
    // Serial number
    node.put("sn", mainBoard.sw);
    // Main board details
    final var mainBoardHwParts = StringUtils.split(mainBoard.hw);
    if (mainBoardHwParts.length > 0) {
      // Name
      node.put("name", mainBoardHwParts[0]);
    }
    if (mainBoardHwParts.length > 1) {
      // RAM / ROM
      Matcher mMemory = PAT_MDL2014_MAIN_BOARD_MEM.matcher(mainBoardHwParts[1]);
      if (mMemory.find()) {
        // long arithmetic, so sizes of 2048 MB or more are stored in full.
        final long bM = 1024L * 1024L;
        node.put("ram", Integer.parseInt(mMemory.group("ram")) * bM);
        node.put("rom", Integer.parseInt(mMemory.group("rom")) * bM);
      }
    }
    return node;
  }

  /**
   * Copies hw and sw unchanged as name and ver.
   */
  ObjectNode mdl2014ReadStandardElement(HwSw hwSw) {
    var node = pdmObjectMapper.createObjectNode();
    // Model
    node.put("name", hwSw.hw);
    // Version
    node.put("ver", hwSw.sw);
    return node;
  }


  // ==============================================================================
  // V5 devices
  // ==============================================================================

  /**
   * Determines the modem model from its software version. <br>
   * A MCS4162 modem has version string, starting with <code>V4.</code><br>
   * A MCS4157 modem has version string, starting with <code>V3.</code><br>
   * A MCS6960 modem has version string, starting with <code>001</code>
   *
   * @param vem The firmware version as string.
   * @return A tuple representing 'model name' + 'software version' of the device,
   *         or <code>null</code> if the version is empty.
   */
  private HwSw v5ReadModem(String vem) {
    // Null counts as empty, and an empty version yields null instead of a device.
    String ver = StringUtils.defaultString(vem).trim();
    if (!ver.isEmpty()) {
      // An unrecognised prefix keeps the version but reports the model as "?".
      String hwType = "?";
      if (ver.startsWith("V3.")) {
        hwType = "MCS4157";
      } else if (ver.startsWith("V4.")) {
        hwType = "MCS4162";
      } else if (ver.startsWith("001")) {
        hwType = "MCS6960";
      }
      return new HwSw(hwType, ver);
    } else {
      return null;
    }
  }

  /**
   * Determines the printer model from its software version. <br>
   * A MCS4034 printer has version string, starting with <code>8</code> or
   * <code>9</code>.<br>
   * A MCS4036 printer has version string, starting with a <code>B</code>.
   *
   * @param vep The firmware version as string.
   * @return A tuple representing 'model name' + 'software version' of the device.
   */
  private HwSw v5ReadPrinter(String vep) {
    // Never returns null; an empty value gives model "?" with an empty version.
    String ver = StringUtils.defaultString(vep).trim();
    final String hwType;
    if (ver.startsWith("8") || ver.startsWith("9")) {
      hwType = "MCS4034";
    } else if (ver.startsWith("B")) {
      hwType = "MCS4036";
    } else {
      hwType = "?";
    }
    return new HwSw(hwType, ver);
  }

  /**
   * Determines the type of an arthema card reader.
   *
   * @param arv Hardware version as string
   * @return The type of an arthema card reader
   */
  private HwSw v5ReadCardReaderArthema(String arv) {
    String hwType = "?";
    String ver = StringUtils.defaultString(arv).trim();
    // Only the exact value "0134" after trimming is recognised.
    if (ver.equals("0134")) {
      hwType = "AVT.compact";
    }
    return new HwSw(hwType, ver);
  }

  /**
   * Determines the type of a MCS card reader.
   *
   * @param veh Hardware version as string
   * @return The type of an MCS card reader
   */
  private HwSw v5ReadCardReaderMcs(String veh) {
    String ver = StringUtils.defaultString(veh).trim();
    if(ver.isEmpty() || MessageParserHelper.PATTERN_ONLY_ZEROES.matcher(ver).matches()) {
      // Empty or all-zero version: model and version unknown
      return new HwSw("?", "?");
    }
    // Any other non-empty, non-zero value is taken as this model.
    return new HwSw("MCS_626", ver);
  }

  /**
   * Logs object fields recursively, indenting nested objects by two more spaces; arrays and
   * scalars are printed whole.
   */
  static void printNode(JsonNode node, int level) {
    var nodeIterator = node.properties().iterator();
    String spacing = StringUtils.repeat(' ', level);
    // log
    while (nodeIterator.hasNext()) {
      // Key, value
      var x = nodeIterator.next();
      String key = x.getKey();
      JsonNode val = x.getValue();
      if (val.isObject()) {
        log.info("JSON: {}{}:", spacing, key);
        printNode(val, level + 2);
      } else if (log.isInfoEnabled()) {
        log.info("JSON: {}{}: {}", spacing, key, val.toPrettyString());
      }
    }
  }

  /**
   * Helper class for creating 'hardware part which is located in a PDM'
   */
  static class HwSw {
    // Hardware & software information of a part located in a PDM
    public String hw;
    public String sw;

    public HwSw(String hw, String sw) {
      this.hw = hw;
      this.sw = sw;
    }
  }
}
