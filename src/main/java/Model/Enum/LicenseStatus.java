package Model.Enum;

public enum LicenseStatus {
    DontHaveLicense, AddNewLicesnse
}
