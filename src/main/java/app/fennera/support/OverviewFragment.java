package app.fennera.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;

/**
 * Drawer screen that lists the patient overview fetched from the server: allergies and
 * sensitivities, medication issues and repeats, and other items, each group under its heading.
 */
public class OverviewFragment extends DrawerFragment implements RequestHandler {
    private ServerConnectionManager loader = null;
    private ListView listView = null;

    /**
     * Items come in reply order; a heading is shown above the first item of each key.
     */
    private void showItems(final ItemList<PatientOverviewItem> items) {
        listView.setAdapter(new ArrayAdapter<PatientOverviewItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text2, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                PatientOverviewItem item = getItem(position);
                TextView heading = row.findViewById(android.R.id.text1);
                boolean firstOfKey = position == 0 || !item.getKey().equals(getItem(position - 1).getKey());
                heading.setText(item.getKey());
                heading.setVisibility(firstOfKey ? View.VISIBLE : View.GONE);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getLabel());
                return row;
            }
        });
        // Set only now, so the empty text does not show while the first reply loads.
        listView.setEmptyView(findFragmentView(R.id.overview_empty_view));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader and a fresh request on every resume, as the other drawer screens do.
        loader = ServerConnectionManager.forFragment(3, this);
        refresh();
    }

    @Override
    public void refresh() {
        if (loader != null)
            loader.request(R.string.url_patient_overview);
    }

    /**
     * Elements of an unknown tag give no item and are left out.
     */
    @Override
    public void apply(ServerConnectionManager server, ResponseData responseData) {
        if (!isAdded())
            return;
        ItemList<PatientOverviewItem> items = new ItemList<PatientOverviewItem>();
        for (ResponseData element : responseData.getChildren()) {
            PatientOverviewItem item = PatientOverviewItem.fromElement(element);
            if (item != null)
                items.add(item);
        }
        showItems(items);
    }

    @Override
    public void showContent(ServerConnectionManager server) {
        if (!isAdded())
            return;
        findFragmentView(R.id.overview_progress).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showIndicator(ServerConnectionManager server) {
        if (!isAdded())
            return;
        findFragmentView(R.id.overview_progress).setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container, false);
        listView = view.findViewById(R.id.overview_list);
        return view;
    }

    @Override
    public int getMenuResId() {
        return R.menu.overview_fragment;
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        return false;
    }
}
