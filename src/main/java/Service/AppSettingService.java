/*
 * Stores and reads app settings as if one row were in effect. The write methods just save or
 * delete the given entity.
 */
package Service;

import Model.DB.Appsetting;

import Service.Interface.IAppSettingService;

import java.util.List;

public class AppSettingService implements IAppSettingService {

    @Override
    public Boolean AddAppSetting(Appsetting appsetting) {
        SaveChanges(appsetting);
        return true;
    }

    @Override
    public Boolean UpdateAppSetting(Appsetting appsetting) {
        SaveChanges(appsetting);
        return true;
    }

    @Override
    public Boolean DeleteAppSetting(int id) {
        Appsetting appsetting = Appsetting.findById(Appsetting.class, id);
        if (appsetting != null)
            appsetting.delete();
        return true;
    }

    @Override
    public Appsetting GetAppSetting() {
        // If several rows have a positive ID, only the first in the returned order is used; an
        // empty table yields null.
        List<Appsetting> settings = Appsetting.find(Appsetting.class, "ID > 0");
        if (settings.size() > 0) {
            return settings.get(0);
        }
        return null;
    }

    private void SaveChanges(Appsetting appsetting) {
        appsetting.save();
    }
}
