package Model.Enum;

public enum UserStatus {
    NotValid, ValidInDataBase, ValidInServer
}
