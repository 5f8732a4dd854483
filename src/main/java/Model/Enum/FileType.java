package Model.Enum;

public enum FileType {
    HTMLForm(0),
    Image(1);

    private final int value;

    FileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
