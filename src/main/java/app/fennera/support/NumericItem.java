package app.fennera.support;

import java.util.ArrayList;

/**
 * One health-data reading, a {@code <Numeric Date="yyyy-MM-ddT00:00:00.000Z" Code="..."
 * Label="..." Value="..." Note="...">} from the server. Its code ties it to a row of a NumericSet.
 */
public class NumericItem {
    private FuzzyDate date;
    private String code;
    private String label;
    private String value;
    private String note;

    public static NumericItem fromXml(XmlTag numericTag) {
        NumericItem numeric = new NumericItem();
        // DATE typed, so readings of one day share a date.
        numeric.date = FuzzyDate.toDateType(numericTag.getDate("Date"));
        numeric.code = numericTag.getStringAttribute("Code");
        numeric.label = numericTag.getStringAttribute("Label");
        numeric.value = numericTag.getStringAttribute("Value");
        numeric.note = numericTag.getStringAttribute("Note");
        return numeric;
    }

    /**
     * The latest reading of a non-empty group.
     */
    public static NumericItem summarize(ArrayList<NumericItem> group) {
        NumericItem latest = group.get(0);
        for (int i = 1; i < group.size(); i++) {
            if (group.get(i).getDate().isAfter(latest.getDate())) {
                latest = group.get(i);
            }
        }
        return latest;
    }

    public FuzzyDate getDate() {
        return date;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }
}
