/*
 * Turns one AllergyOrSensitivity response element into an overview item whose label is the
 * element's Description text and whose key is the allergies heading string resource.
 */
package app.fennera.support;

import px.app.fennera.R;

/**
 * An allergy or sensitivity of the patient overview (element AllergyOrSensitivity).
 */
public final class AllergyOverviewItem extends PatientOverviewItem {
    private final String description;

    private AllergyOverviewItem(final ResponseData element) {
        description = element.getString("Description");
    }

    public static AllergyOverviewItem create(final ResponseData element) {
        return new AllergyOverviewItem(element);
    }

    @Override
    public String getKey() {
        // The key is the same string for every instance; only the label differs between items.
        return AppEnvironment.getStringResource(R.string.overview_allergies);
    }

    @Override
    public String getLabel() {
        return description;
    }
}
