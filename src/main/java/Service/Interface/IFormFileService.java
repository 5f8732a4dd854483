package Service.Interface;

import Model.DB.Formfile;

import java.util.List;

/**
 * Storage operations for the files of a form, keyed by row id or by form id.
 */
public interface IFormFileService {
    Formfile GetFormFile(int id);
    List<Formfile> GetAllHtmlFormFile(Long formId);
    List<Formfile> GetAllFormFile(Long formId);
    Boolean AddFormFile(Formfile formFile);
    Boolean UpdateFormFile(Formfile formFile);
    Boolean DeleteFormFile(int id);
    Boolean DeleteAllFormFile(Long formId);
    Boolean AddOrUpdateFormFile(Formfile formFile);
    Boolean CheckDownloadingFiles(Long formId);
}
