/*
 * Declares the operations on tour groups: add, fetch by id, delete, update, list all or only the
 * not-activated ones, and add-or-update.
 */
package Service.Interface;

import Model.DB.Tourgroup;

import java.util.List;

public interface ITourService {
    Boolean AddTourGroup(Tourgroup tourGroup);
    Tourgroup GetTourGroup(Long tourGroupId);
    Boolean DeleteTourGroup(Long tourGroupId);
    Boolean UpdateTourGroup(Tourgroup tourGroup);
    List<Tourgroup> GetAllTourGroup();
    List<Tourgroup> GetAllNotActivedTourGroup();
    Boolean AddOrUpdateTourGroup(Tourgroup tourGroup);
}
