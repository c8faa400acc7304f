package px.app.fennera.screen.numerics;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;

import java.util.ArrayList;

import px.and.utils.views.PxTableView;
import px.app.fennera.R;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.NumericItem;
import app.fennera.support.NumericRowGroup;
import app.fennera.support.StringList;

/**
 * Fills a table view from numeric row groups. Groups without data are dropped first. Each
 * remaining group is then written either as one summary row or as one row per numeric item.
 * Divider rows go between groups and between the items of a group, never after the last one.
 */
public final class TableRenderer
{

    private static void addSetRows(NumericRowGroup rowGroup, PxTableView table)
    {
        ArrayList<NumericItem> numerics = rowGroup.getNumerics();
        for (int i = 0; i < numerics.size(); i++)
        {
            NumericItem numeric = numerics.get(i);
            addNumericRows(numeric, table);
            // A divider follows every item but the last. For example, three items give item,
            // divider, item, divider, item.
            if (i != numerics.size() - 1)
                addDivider(table);
        }
    }
    
    /**
     * A divider is a table row with a single image cell. It counts as a child of the table, which
     * matters to callers that check getChildCount.
     */
    public static void addDivider(ViewGroup table)
    {
        Context context = table.getContext();
        TableRow row = new TableRow(context);
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.phoenix_horizontal_divider);
        row.addView(image);
        table.addView(row);
    }
    
    private static void addSummaryRows(NumericRowGroup rowGroup, PxTableView table)
    {
        // The group's items are collapsed into one item by NumericItem.summarize and written with
        // its date, because summary rows sit under a set name rather than a date.
        NumericItem sumNumeric = NumericItem.summarize(rowGroup.getNumerics());
        addNumeric(sumNumeric, table, true);
    }
    
    public static void addNumericRows(NumericItem numeric, PxTableView table)
    {
        addNumeric(numeric, table, false);
    }
    
    public static void addNumeric(NumericItem numeric, PxTableView table, boolean showDate)
    {
        StringList<String> cells = new StringList<String>();
        // The date cell comes first, and only when asked for.
        if (showDate)
        {
            FuzzyDate date = numeric.getDate();
            cells.add(date.formatSelf());
        }
        
        // The label cell is always added. Value and note are skipped when empty, so rows can have
        // fewer cells, such as label only or label and value.
        cells.add(numeric.getLabel());
        cells.addNonEmpty(numeric.getValue());
        cells.addNonEmpty(numeric.getNote());
        
        addCells(cells, table);
    }

    /**
     * The cells become one table row.
     */
    private static void addCells(StringList<String> cells, PxTableView table)
    {
        table.addRow(cells);
    }
    
    /**
     * Adds the given list of {@link NumericRowGroup}s as a table.
     * @param rowGroups The list of {@link NumericRowGroup}s.
     * @param table The target {@link PxTableView} to which the sets should be added.
     * @param useSummary If true, renders only one summary row per group.
     */
    public static void addSets(StringList<NumericRowGroup> rowGroups, PxTableView table, boolean useSummary)
    {
        // Groups are filtered before anything is written so that divider placement counts only the
        // groups that render. For example, A with data, B without and C with data give A, divider,
        // C, with no trailing divider.
        ItemList<NumericRowGroup> filteredGroups = new ItemList<NumericRowGroup>();
        for (int i = 0; i < rowGroups.size(); i++)
        {
            NumericRowGroup rowGroup = rowGroups.get(i);
            if (rowGroup.hasData())
                filteredGroups.add(rowGroup);
        }
        
        for (int i = 0; i < filteredGroups.size(); i++)
        {
            NumericRowGroup rowGroup = filteredGroups.get(i);
            // In summary mode each group gives exactly one row. Otherwise it gives one row per
            // item, with dividers between them.
            if (useSummary)
                addSummaryRows(rowGroup, table);
            else
                addSetRows(rowGroup, table);
            if (i != filteredGroups.size() -1)
                addDivider(table);
        }
    }

}
