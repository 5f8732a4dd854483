package Model.Enum;

public enum EntryValidationStatus {
    None(0),
    Error(1),
    FormDeleted(2),
    FormDuplicateAnswer(3);

    private final int value;

    EntryValidationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
