/*
 * Persistence service for Tourgroup rows, keyed by Tourgroupid. AddOrUpdateTourGroup syncs an
 * incoming group. When Lastupdate is unchanged it writes nothing and returns false. Otherwise it
 * copies the name, date and form fields onto the stored row and resets Downloaded to false, which
 * makes the group appear in GetAllNotActivedTourGroup.
 */
package Service;

import Model.DB.Tourgroup;

import Service.Interface.ITourService;

import java.util.List;

public class TourService implements ITourService {

    @Override
    public Tourgroup GetTourGroup(Long groupId) {
        String[] param = {Long.toString(groupId)};
        // The first match wins if ids repeat; no match gives null.
        List<Tourgroup> res = Tourgroup.find(Tourgroup.class, "Tourgroupid=?", param);
        if (res.size() > 0)
            return res.get(0);
        return null;
    }

    @Override
    public List<Tourgroup> GetAllNotActivedTourGroup() {
        List<Tourgroup> res = Tourgroup.find(Tourgroup.class, "Downloaded=0");
        return res;
    }

    @Override
    public List<Tourgroup> GetAllTourGroup() {
        // Tourgroupid>0 serves as the "all" filter, so rows with a zero or negative id are left
        // out.
        List<Tourgroup> res = Tourgroup.find(Tourgroup.class, "Tourgroupid>0");
        return res;
    }

    @Override
    public Boolean AddTourGroup(Tourgroup tourgroup) {
        SaveChanges(tourgroup);
        return true;
    }

    @Override
    public Boolean UpdateTourGroup(Tourgroup tourgroup) {
        SaveChanges(tourgroup);
        return true;
    }

    @Override
    public Boolean DeleteTourGroup(Long groupId) {
        Tourgroup res = GetTourGroup(groupId);
        if (res != null)
            res.delete();
        return true;
    }

    @Override
    public Boolean AddOrUpdateTourGroup(Tourgroup model) {
        boolean result = true;
        Tourgroup dbTourGroup = GetTourGroup(model.Tourgroupid);
        if (dbTourGroup != null) {
            // compareTo needs both Lastupdate values to be non-null.
            if (dbTourGroup.Lastupdate.compareTo(model.Lastupdate) == 0) {
                result = false;
            } else {
                dbTourGroup.Name = model.Name;
                dbTourGroup.Lastupdate = model.Lastupdate;
                dbTourGroup.Formid = model.Formid;
                dbTourGroup.Formname = model.Formname;
                dbTourGroup.Downloaded = false;
                UpdateTourGroup(dbTourGroup);
            }
        } else if (dbTourGroup == null) {
            // New groups also start with Downloaded false, so every added or changed group is
            // listed as not yet downloaded.
            model.Downloaded = false;
            AddTourGroup(model);
        }
        return result;
    }

    private void SaveChanges(Tourgroup tourgroup) {
        tourgroup.save();
    }
}
