package Service.Interface;

import Model.DB.Appsetting;

/**
 * Storage operations for the single application settings row.
 */
public interface IAppSettingService {
    Boolean AddAppSetting(Appsetting appsetting);
    Boolean UpdateAppSetting(Appsetting appsetting);
    Boolean DeleteAppSetting(int id);
    Appsetting GetAppSetting();
}
