/*
 * The parent's file view plus the name of the group the file belongs to.
 */
package de.melnoto.pcon.core.user_data;

import java.time.ZoneId;

class UiUserDataFileAndGroup extends UiUserDataFile {

  private final String group;

  public UiUserDataFileAndGroup(UserDataFileEntity f, ZoneId timeZone) {
    super(f, timeZone);
    this.group = f.getGroup();
  }

  public String getGroup() {
    return group;
  }

}
