/*
 * Plain data carrier with public fields grouping forms, tour groups, a license status, a settings
 * timestamp and an app version.
 */
package Model.DTO;

import Model.DB.Form;
import Model.DB.Tourgroup;
import Model.Enum.LicenseStatus;

import java.util.Date;
import java.util.List;

public class DeviceDTO {
    public List<Form> Forms;
    public List<Tourgroup> tourgroups;
    public LicenseStatus LicenseStatus;
    public Date SettingLastUpdate;
    public Boolean ServerFilesSize;
    public String AppVersion;
}
