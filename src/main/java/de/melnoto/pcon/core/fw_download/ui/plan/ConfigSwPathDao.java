package de.melnoto.pcon.core.fw_download.ui.plan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helper class to extract a PDM model configuration path consisting of an area id and a PDM id. */
class ConfigSwPathDao {
    /**
     * Anchored on both ends, so only two decimal groups split by one slash pass. For example,
     * "12/345" gives area 12 and PDM 345.
     */
    private static final Pattern RE_PDM_PATH = Pattern.compile("^(\\d+)/(\\d+)$");
    private int area;
    private int pdm;
    ConfigSwPathDao(String path) {
        var matcher = RE_PDM_PATH.matcher(path);
        if (! matcher.matches()) throw new IllegalStateException("Configuration path '"+path+"' can't be recognized.");
        // Digit groups too long for an int still match the pattern, but parseInt then throws
        // NumberFormatException.
        area = Integer.parseInt(matcher.group(1));
        pdm = Integer.parseInt(matcher.group(2));
    }
    public int getArea() { return area; }
    public void setArea(int area) { this.area = area; }
    public int getPdm() { return pdm; }
    public void setPdm(int pdm) { this.pdm = pdm; }
  }
