package app.fennera.support;

import px.app.fennera.R;

/**
 * A medication issue or repeat template of the patient overview (element Issue or Repeat).
 */
public final class IssueOverviewItem extends PatientOverviewItem {
    private final boolean repeat;
    private final String drug;
    private final String dosage;

    private IssueOverviewItem(final ResponseData element) {
        repeat = element.hasTagName("Repeat");
        drug = element.getString("Drug");
        dosage = element.getString("Dosage");
    }

    public static IssueOverviewItem create(final ResponseData element) {
        return new IssueOverviewItem(element);
    }

    @Override
    public String getKey() {
        return AppEnvironment.getStringResource(repeat ? R.string.overview_repeats : R.string.overview_issues);
    }

    /**
     * The drug, then its dosage when there is one: "Salbutamol 100mcg inhaler - Two puffs".
     */
    @Override
    public String getLabel() {
        return StringUtils.isNullOrEmpty(dosage) ? drug : drug + " - " + dosage;
    }
}
