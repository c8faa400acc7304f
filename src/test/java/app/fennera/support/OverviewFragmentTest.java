/*
 * Checks the drawer's overview section against the data on the server. After signing in, each test
 * opens the section and reads the list back through its adapter. rows flattens the list into one
 * string, with a heading line only where a row shows its heading, so each group heading appears
 * once. The second test empties the patient's overview data before the section opens, leaving one
 * entry of another kind. It then expects an empty list with the empty text showing.
 */
package app.fennera.support;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.Request;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest
{
    /** Each row as shown: its heading (only above the first item of a group), then its label. */
    private static String rows(OverviewFragment overview)
    {
        // getView needs the fragment's view to exist already, so callers wait until the list is
        // shown before calling this.
        ListView list = overview.getView().findViewById(R.id.overview_list);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Passing null as the convertView makes the adapter build a new row for each position,
            // so no row carries over another's heading visibility.
            View row = adapter.getView(i, null, list);
            TextView heading = row.findViewById(android.R.id.text1);
            // Later rows of a group keep the heading view but hide it. For example, the second
            // repeat medication row adds only its label line.
            if (heading.getVisibility() == View.VISIBLE)
            {
                rows.append(heading.getText()).append('\n');
            }
            rows.append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return rows.toString();
    }


    @Test
    public void overviewListsAllergiesMedicationAndOtherItems() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        OverviewFragment overview = AppDriver.openSection(drawer, R.string.title_overview);
        // The overview arrives on a background reply, so the main looper is run until the list
        // becomes visible.
        AppDriver.await("overview", () -> overview.getView().findViewById(R.id.overview_list).isShown());
        assertEquals("Allergies and sensitivities\nPenicillin - rash\nElastoplast - skin irritation\n"
                + "Recent medication\nAmoxicillin 500mg capsules - One three times a day for 5 days\n"
                + "Repeat medication\nSalbutamol 100micrograms/dose inhaler - Two puffs when required\n"
                + "Beclometasone 100micrograms/dose inhaler - Two puffs twice a day\n"
                + "Other items\nAsthma (since 1995)\nSmoking status: never smoked\n", rows(overview));
    }


    /** Entries of an unknown kind are left out; with none left the empty text shows. */
    @Test
    public void overviewWithoutKnownEntriesShowsItsEmptyText() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        // The server's data is changed before openSection, so the fragment's first request already
        // sees the emptied overview.
        Element data = Request.find(StandInServer.running().data(), "Overview", "patient", "P1");
        // Removes children from the first one on until none are left, which empties the element of
        // all its entries.
        while (data.getFirstChild() != null)
        {
            data.removeChild(data.getFirstChild());
        }
        Request.add(data, "Immunisation").setAttribute("Description", "Influenza");
        OverviewFragment overview = AppDriver.openSection(drawer, R.string.title_overview);
        TextView empty = overview.getView().findViewById(R.id.overview_empty_view);
        AppDriver.await("empty text", empty::isShown);
        // A count of zero shows the Immunisation entry was dropped from the list, not shown as a
        // row.
        assertEquals(0, ((ListView) overview.getView().findViewById(R.id.overview_list)).getAdapter().getCount());
        assertEquals(drawer.getString(R.string.overview_empty), empty.getText().toString());
    }
}
