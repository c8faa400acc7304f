package app.fennera.support;

import px.app.fennera.R;

public final class ColorResIds {
    /**
     * Background of a highlighted PxTableView row.
     */
    public static final int highlightRowColor = R.color.px_table_highlight_row;
}
