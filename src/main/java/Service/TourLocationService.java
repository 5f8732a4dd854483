/*
 * Persistence service for Tourlocation rows, looked up by the ID column, by tour group or by
 * username. AddOrUpdateTourLocation uses Firstdate as its change marker. Equal dates skip the
 * write and return false; otherwise the incoming model is saved under the stored row's id.
 */
package Service;

import Model.DB.Tourlocation;

import Service.Interface.ITourLocationService;

import java.util.List;

public class TourLocationService implements ITourLocationService {

    @Override
    public Tourlocation GetTourLocation(Long id) {
        String[] param = {Long.toString(id)};
        // Queries the ID column through find instead of findById; an absent id gives null.
        List<Tourlocation> res = Tourlocation.find(Tourlocation.class, "ID=?", param);
        if (res.size() > 0)
            return res.get(0);
        return null;
    }

    @Override
    public List<Tourlocation> GetAllTourLocationByTourGroupId(Long tourGroupId) {
        String[] param = {Long.toString(tourGroupId)};
        List<Tourlocation> res = Tourlocation.find(Tourlocation.class, "Tourgroupid=?", param);
        return res;
    }

    @Override
    public List<Tourlocation> GetAllTourLocationByUser(String username) {
        String[] param = {username};
        List<Tourlocation> res = Tourlocation.find(Tourlocation.class, "Username=?", param);
        return res;
    }

    @Override
    public Boolean AddTourLocation(Tourlocation model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean UpdateTourLocation(Tourlocation model) {
        SaveChanges(model);
        return true;
    }

    @Override
    public Boolean DeleteAllTourLocation(Long groupId) {
        // Every location of the group is deleted one by one; an empty group deletes nothing and
        // still returns true.
        List<Tourlocation> tourlocations = GetAllTourLocationByTourGroupId(groupId);
        for (Tourlocation cur : tourlocations) {
            if (cur != null)
                cur.delete();
        }
        return true;
    }

    @Override
    public Boolean DeleteTourLocation(Long tourLocationId) {
        Tourlocation res = GetTourLocation(tourLocationId);
        if (res != null)
            res.delete();
        return true;
    }

    @Override
    public Boolean AddOrUpdateTourLocation(Tourlocation model) {
        boolean result = true;
        // The lookup key is model.Id, so the incoming object must already carry the id it should
        // match.
        Tourlocation dbTourLocation = GetTourLocation(model.Id);
        if (dbTourLocation != null) {
            // Equal Firstdate means unchanged, so nothing is saved and false is returned; both
            // dates must be non-null.
            if (dbTourLocation.Firstdate.compareTo(model.Firstdate) == 0) {
                result = false;
            } else {
                // The whole incoming model is saved instead of copying fields onto the stored row,
                // so the stored row's id is set on it first.
                model.setId(dbTourLocation.getId());
                UpdateTourLocation(model);
            }
        } else if (dbTourLocation == null) {
            // Unknown ids are inserted as given, and true is returned.
            AddTourLocation(model);
        }

        return result;
    }

    private void SaveChanges(Tourlocation tourlocation) {
        tourlocation.save();
    }

}
