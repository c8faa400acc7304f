/*
 * A table layout that turns each string list into one row of text cells, one TextView per element,
 * and appends that row to the end of the table. Both public methods route into the private row
 * builder with highlighting turned off.
 */
package px.and.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.fennera.support.ColorResIds;
import app.fennera.support.LayoutResIds;
import app.fennera.support.StringList;

public final class PxTableView extends TableLayout {

    public PxTableView(Context context, AttributeSet attributesSet) {
        super(context, attributesSet);
    }

    /**
     * When highlight is true the row background takes the highlight colour; otherwise it keeps the
     * default.
     */
    private void addHighlightableRow(StringList<?> row, boolean highlight) {
        TableRow tableRow = new TableRow(getContext());
        if (highlight) {
            tableRow.setBackgroundColor(getResources().getColor(ColorResIds.highlightRowColor));
        }
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        // This gives each cell a right margin of 10 pixels, and the same params object is reused
        // for every cell in the row.
        layoutParams.setMargins(0, 0, 10, 0);

        for (int i = 0; i < row.size(); ++i) {
            String text;
            Object o = row.get(i);
            if (o != null) {
                text = o.toString();
            } else {
                // Null elements still get a cell, so the row always has as many cells as the list
                // has elements.
                text = "NULL";
            }
            TextView textView = new TextView(getContext(), null, LayoutResIds.cellStyleAttr);
            textView.setText(text);
            tableRow.addView(textView, layoutParams);
        }
        addView(tableRow);
    }

    /**
     * Wraps the text in a one-element list, giving a row with a single cell.
     */
    public void addRowFromText(String text) {
        addRow(StringList.singleton(text));
    }

    public void addRow(StringList<?> row) {
        addHighlightableRow(row, false);
    }
}
