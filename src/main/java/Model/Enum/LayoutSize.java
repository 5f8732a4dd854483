package Model.Enum;

public enum LayoutSize {
    Small, Noraml, Large, Xlarge
}
