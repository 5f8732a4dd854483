package Model.Enum;

public enum FormType {
    Login, ScreenSaver, FormList, Entry, Setting, Win
}
