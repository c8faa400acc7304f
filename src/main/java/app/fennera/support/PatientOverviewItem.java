/*
 * Builds the matching overview item subtype from a response element's tag name, and declares the
 * key and label that every subtype supplies.
 */
package app.fennera.support;

public abstract class PatientOverviewItem {
    private static String allergyTag = "AllergyOrSensitivity";
    private static String issueTag = "Issue";
    private static String repeatTag = "Repeat";
    private static String itemTag = "Item";

    public static PatientOverviewItem fromElement(final ResponseData element) {
        final String tagName = element.getTagName();

        if (tagName.equals(allergyTag)) {
            return AllergyOverviewItem.create(element);
        }
        else if (tagName.equals(issueTag) || tagName.equals(repeatTag)) {
            return IssueOverviewItem.create(element);
        }
        else if (tagName.equals(itemTag)) {
            return ItemOverviewItem.create(element);
        }

        // Any other tag is reported and null is returned, so callers must handle a null item.
        TppLog.reportError("Unexpected tagName for a Patient Overview Item: " + tagName);

        return null;
    }

    public abstract String getKey();

    public abstract String getLabel();
}
