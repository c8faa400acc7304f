package app.fennera.support;

/**
 * The readings of one NumericSet on one date, by row.
 */
public class SetResult {
    private FuzzyDate date;
    private StringList<NumericRowGroup> rowGroups;

    public SetResult(FuzzyDate date, StringList<NumericRowGroup> rowGroups) {
        this.date = date;
        this.rowGroups = rowGroups;
    }

    public FuzzyDate getDate() {
        return date;
    }

    public StringList<NumericRowGroup> getRowGroups() {
        return rowGroups;
    }
}
