/*
 * Builds an entry from an element that keeps only its Description text as the label, shown under
 * the same heading for other items as every such entry.
 */
package app.fennera.support;

import px.app.fennera.R;

/**
 * Any other entry of the patient overview (element Item).
 */
public final class ItemOverviewItem extends PatientOverviewItem {
    private final String description;

    private ItemOverviewItem(final ResponseData element) {
        description = element.getString("Description");
    }

    public static ItemOverviewItem create(final ResponseData element) {
        return new ItemOverviewItem(element);
    }

    @Override
    public String getKey() {
        return AppEnvironment.getStringResource(R.string.overview_other);
    }

    @Override
    public String getLabel() {
        return description;
    }
}
