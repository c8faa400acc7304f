package app.fennera.support;

/**
 * One named set of health-data numerics defined by the server under {@code <Sets>}. Each row of
 * the set is the code of the readings ({@code <Numeric Code="...">}) it shows. Equality is identity.
 */
public class NumericSet {
    private String name;
    private StringList<String> rowCodes = new StringList<String>();

    public NumericSet(String name) {
        this.name = name;
    }

    /**
     * One set per {@code <Set Name="...">} child of the tag, in order, each {@code <Row Code="...">}
     * child a row. A null tag (no or several {@code <Sets>}) gives an empty list, which the
     * caller clears again on refresh.
     */
    public static StringList<NumericSet> fromXml(XmlTag setsTag) {
        StringList<NumericSet> sets = new StringList<NumericSet>();
        if (setsTag == null) {
            return sets;
        }
        StringList<XmlTag> setTags = setsTag.getChildrenByTag("Set");
        for (int i = 0; i < setTags.size(); i++) {
            NumericSet set = new NumericSet(setTags.get(i).getStringAttribute("Name"));
            StringList<XmlTag> rowTags = setTags.get(i).getChildrenByTag("Row");
            for (int j = 0; j < rowTags.size(); j++) {
                set.rowCodes.add(rowTags.get(j).getStringAttribute("Code"));
            }
            sets.add(set);
        }
        return sets;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * One result per date that has readings of this set, in the order the dates first appear in
     * all, each with the set's row groups holding that date's readings.
     */
    public StringList<SetResult> getResults(StringList<NumericItem> all) {
        StringList<FuzzyDate> dates = new StringList<FuzzyDate>();
        for (int i = 0; i < all.size(); i++) {
            if (rowCodes.contains(all.get(i).getCode())) {
                dates.addIfAbsent(all.get(i).getDate());
            }
        }
        StringList<SetResult> results = new StringList<SetResult>();
        for (int i = 0; i < dates.size(); i++) {
            results.add(new SetResult(dates.get(i), groupRows(all, dates.get(i))));
        }
        return results;
    }

    /**
     * One group per row, holding that row's readings of every date.
     */
    public StringList<NumericRowGroup> getRowGroups(StringList<NumericItem> all) {
        return groupRows(all, null);
    }

    // A null date takes the readings of every date.
    private StringList<NumericRowGroup> groupRows(StringList<NumericItem> all, FuzzyDate date) {
        StringList<NumericRowGroup> groups = new StringList<NumericRowGroup>();
        for (int i = 0; i < rowCodes.size(); i++) {
            NumericRowGroup group = new NumericRowGroup();
            for (int j = 0; j < all.size(); j++) {
                NumericItem numeric = all.get(j);
                if (numeric.getCode().equals(rowCodes.get(i)) && (date == null || date.equals(numeric.getDate()))) {
                    group.getNumerics().add(numeric);
                }
            }
            groups.add(group);
        }
        return groups;
    }
}
