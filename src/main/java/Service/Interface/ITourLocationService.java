/*
 * Declares the operations on stored tour locations: adding, reading by id, by user or by tour
 * group, updating, and deleting either one location or every location of a tour group, plus
 * add-or-update.
 */
package Service.Interface;

import Model.DB.Tourlocation;

import java.util.List;

public interface ITourLocationService {
    Boolean AddTourLocation(Tourlocation tourLocation);
    List<Tourlocation> GetAllTourLocationByUser(String user);
    Tourlocation GetTourLocation(Long tourLocationId);
    Boolean DeleteTourLocation(Long tourLocationId);
    Boolean DeleteAllTourLocation(Long tourGroupId);
    Boolean UpdateTourLocation(Tourlocation tourLocation);
    List<Tourlocation> GetAllTourLocationByTourGroupId(Long tourGroupId);
    Boolean AddOrUpdateTourLocation(Tourlocation tourLocation);
}
