/*
 * Parses a firmware version string of the form major.minor.variant.build, with an optional
 * trailing text part, into separate fields and prints it back in the same layout. fromString is
 * the only path that fills the fields. A default-constructed instance keeps major 1 and -1 for the
 * other numbers. getPdm5Variant maps the variant number to a Pdm5Variant constant, but only for
 * major versions 4 and 5.
 */
package de.melnoto.pcon.core.hw_components;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class PdmVersion {
	private static final Pattern PAT_VERSION = Pattern.compile("(?<major>\\d)\\.(?<minor>\\d+)\\.(?<variant>\\d+)\\.(?<build>\\d+)(\\s+(?<discrimination>[\\w\\d\\s]*))?");
	private String originalVersion;
	private int major = 1; // default major PDM version
	private int minor = -1;
	private int variant = -1;
	private int build = -1;
	private String discrimination = null;
	
	public PdmVersion() {
		this.originalVersion = null;
	}
	
	public static PdmVersion fromString(String pdm5VersionString) {
		// A null input becomes an empty string, which fails the match and throws like any other
		// malformed text.
		var ver = StringUtils.defaultString(pdm5VersionString).trim();
		
		var m = PAT_VERSION.matcher(ver);
		if (m.matches()) {
			try {
				var result = new PdmVersion();
				result.originalVersion = StringUtils.trim(pdm5VersionString);
				result.major = Integer.parseInt(m.group("major"));
				result.minor = Integer.parseInt(m.group("minor"));
				result.variant = Integer.parseInt(m.group("variant"));
				result.build = Integer.parseInt(m.group("build"));
				// Null when no text follows the build number.
				result.discrimination = m.group("discrimination");
				return result;
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				throw new IllegalStateException("Cannot parse PDM 5 originalVersion '"+ver+"'.", e);	
			}
		} else {
			throw new IllegalStateException("Cannot parse PDM5 originalVersion '"+ver+"'. Regular expression did not match.");
		}
	}
	
	Pdm5Variant getPdm5Variant() {
		if (getMajor() < 4 || getMajor() > 5) {
			throw new IllegalStateException("Firmware variant can be used only for firmwares 4 and 5. This is version "+getMajor());
		}
		try {
			// The variant is used as an ordinal, so 0 is the first constant; -1 from a default
			// instance, or a value past the last constant, ends in the catch.
			return Pdm5Variant.values()[this.variant];
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalStateException("Firmware variant cannot be inferred from value '"+this.variant+"'", e);
		}
	}

	@Override
	public String toString() {
		var vsb = new StringBuilder();
		vsb.append(major);
		vsb.append(".");
		vsb.append(minor);
		vsb.append(".");
		vsb.append(variant);
		vsb.append(".");
		vsb.append(build);
		if (this.discrimination != null) {
			vsb.append(" ");
			vsb.append(discrimination);
		}
		return vsb.toString();
	}

	public String getOriginalVersion() {
		return originalVersion;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getVariant() {
		return variant;
	}

	public int getBuild() {
		return build;
	}

	public String getDiscrimination() {
		return discrimination;
	}
	
}
