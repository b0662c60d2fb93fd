/*
 * One named group of file views, built from entities and sorted by file name.
 */
package de.melnoto.pcon.core.user_data;

import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;

class UiUserDataFileGroup {
  
  private final String group;
  private final List<UiUserDataFile> userFiles;
  
  public UiUserDataFileGroup(String group, List<UserDataFileEntity> fileGroup, ZoneId timeZone) {
    this.group = group;
    // Stream.toList returns an unmodifiable list, so callers can't change the group's files.
    this.userFiles = 
        fileGroup.stream()
          .map(f -> new UiUserDataFile(f, timeZone))
          .sorted(Comparator.comparing(UiUserDataFile::getName))
          .toList();
  }

  public String getGroup() {
    return group;
  }

  public List<UiUserDataFile> getUserFiles() {
    return userFiles;
  }

}
