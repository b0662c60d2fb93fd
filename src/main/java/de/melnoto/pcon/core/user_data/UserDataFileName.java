package de.melnoto.pcon.core.user_data;

import org.apache.commons.lang3.StringUtils;

record UserDataFileName(String group, String name) {

    public static final String GROUP_SEPARATOR = "/";

    /**
     * Construct a {@link UserDataFileName} from a string assuming, that the last
     * {@link UserDataFileName#GROUP_SEPARATOR} determines the end of the group and
     * the beginning of the name.
     * 
     * @param fullFileName
     */
    static final UserDataFileName fromString(String fullFileName) {
        // Splits on the last separator only: "a/b/c.txt" gives group "a/b" and name "c.txt". A
        // name without a separator gets an empty group.
        var lastPathSeparator = StringUtils.lastIndexOf(fullFileName, GROUP_SEPARATOR);
        if (lastPathSeparator != -1) {
            String group = fullFileName.substring(0, lastPathSeparator);
            String name = fullFileName.substring(lastPathSeparator + 1);
            return new UserDataFileName(group, name);
        } else {
            return new UserDataFileName("", fullFileName);
        }
    }

    public String groupAndName() {
        // An empty group yields the bare name, so fromString(groupAndName()) gives back the same
        // group and name.
        return StringUtils.isNotEmpty(group) ? group + GROUP_SEPARATOR + name : name;
    }
}
