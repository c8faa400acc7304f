/*
 * Loads the patient record from the server, turns it into grouped entries and shows a list of
 * filter rows that open those groups. onStart either reuses a response cached in AppContext or
 * calls refresh. Server replies arrive through apply. Both paths reach handleRecordResult, which
 * may instead request the record again or ask the user to confirm access. A usable response is
 * parsed by buildRecords into per-type lists, nested problems and allergy items, all stored in
 * AppContext. populateFilterOptions then reads them back to build the list and its click handling,
 * while showIndicator and showContent switch between the progress bar and the content.
 */
package px.app.fennera.screen.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;
import app.fennera.support.ActivityCallback;
import app.fennera.support.AppContext;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.FragmentManager;
import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;

/**
 * Patient Record screen that presents a Patient Record summary.
 */
public final class PatientRecordFragment extends DrawerFragment
        implements RequestHandler, ActivityCallback
{
    /**
     * List labels in display order. The click listener reads this field by position to find the
     * type key for a type row, so it must stay in step with the adapter's items.
     */
    private ItemList<String> filterOptions = null;
    /**
     * Number of top-level items in the last parsed response, not the number of entries inside
     * them; it is passed to the filter adapter.
     */
    private int recordCount = 0;
    /**
     * Number of entries that buildRecords judged allergy related; it is passed to the filter
     * adapter.
     */
    private int allergyCount = 0;
    /**
     * Created in onStart. refresh and onPositiveButton call it, so they depend on onStart having
     * run first.
     */
    private ServerConnectionManager recordLoader = null;
    private ListView listView = null;
    private View progressBar = null;
    private View contentWrapper = null;
    private TextView viewableFromText = null;

    /**
     * Groups patient items into PLAs by type, nests problems under their
     * parents, and collects items that are 'allergy related', such as
     * allergies and drug sensitivities.
     */
    private void buildRecords(ResponseData responseData)
    {
        // Each child of the response is one top-level item whose own children are the entries. The
        // item supplies the date, clinician and location for every entry it holds.
        final ArrayList<ResponseData> items =
                responseData.getChildren();
        int count = items.size();

        recordCount = count;
        // With no items a toast is shown, but processing continues. AppContext still receives
        // empty collections, and the list still gets its all consultations row.
        if (count <= 0)
        {
            Toaster.showShort(getActivity(),
                          getString(R.string.patient_record_nothing_to_show));
        }

        final HashMap<String, ItemList<RecordEntry>> plas =
                new HashMap<String, ItemList<RecordEntry>>();
        final ItemList<RecordProblemEntry> problems =
                new ItemList<RecordProblemEntry>();
        final ItemList<RecordEntry> allergyItems =
                new ItemList<RecordEntry>();

        for (int i = 0; i < count; i++)
        {
            final ResponseData itemsData = items.get(i);
            final ArrayList<ResponseData> subItems =
                    itemsData.getChildren();

            int subItemCount = subItems.size();

            for (int j = 0; j < subItemCount; j++)

            {
                RecordEntry entry =
                        RecordEntry.create(itemsData, subItems.get(j));

                // Problems are also kept in their own list so they can be arranged into a tree
                // after the loop; they still go into the type map below.
                if (entry instanceof RecordProblemEntry)
                {
                    problems.add((RecordProblemEntry) entry);
                }

                // An entry is allergy related if its singular label equals the drug sensitivity
                // label or its Allergy flag is set. Such an entry sits both in allergyItems and in
                // its type list.
                boolean isAllergy = entry.getTypeName().equals(
                        RecordEntry.getTypeLabel("DrugSensitivity")) ||
                        entry.isAllergy();

                if (isAllergy)
                {
                    allergyItems.add(entry);
                }

                // Entries are keyed by plural label, so tags sharing a plural label, such as
                // Communication and Letter, end up in one list. A list is created only when its
                // first entry arrives, so no list in this map is empty.
                String plaType = entry.getPluralTypeName();
                ItemList<RecordEntry> currentPla = plas.get(plaType);

                if (currentPla == null)
                {
                    currentPla = new ItemList<RecordEntry>();
                    plas.put(plaType, currentPla);
                }

                currentPla.add(entry);
            }
        }

        // Nesting runs after the loop because a parent problem may come later in the response than
        // its child.
        final ItemList<RecordProblemEntry> rootProblems =
                nestProblems(problems);

        // Results are kept in the app-wide context.
        AppContext.getInstance().setPlas(plas);


        AppContext.getInstance().setProblems(rootProblems);

        allergyCount = allergyItems.size();

        AppContext.getInstance().setAllergies(allergyItems);
    }

    /**
     * Builds the list of filter options (all consultations, allergies,
     * problems and the remaining PLA types) and attaches its adapter.
     */
    private void populateFilterOptions()
    {
        // Row order: all consultations first, then allergies and problems only when those
        // collections are non-empty, then the remaining type keys.
        filterOptions = new ItemList<String>();
        filterOptions.add(getString(
                R.string.pla_wrapper_all_consultations));

        if (!ItemList.isNullOrEmpty(AppContext.getInstance().getAllergies()))
        {
            filterOptions.add(
                    getString(R.string.pla_wrapper_allergies_and_sensitivities));
        }

        if (!ItemList.isNullOrEmpty(AppContext.getInstance().getProblems()))
        {
            filterOptions.add(getString(R.string.pla_wrapper_problems));
        }

        final HashMap<String, ItemList<RecordEntry>> plas =
                AppContext.getInstance().getPlas();

        // Lists whose first entry is a Note, Problem or DrugSensitivity are left out of the type
        // rows. Problems and allergy-related entries are reached through the fixed rows above.
        final ItemList<String> sortedKeys =
                collectFilterKeys(plas);

        sortedKeys.sortAndReverse(null, false);
        filterOptions.addAll(sortedKeys);

        FilterOptionAdapter adapter = new FilterOptionAdapter(getActivity(),
                                            R.layout.list_item_record_filter_option,
                                            filterOptions,
                                            recordCount,
                                            allergyCount);

        listView.setAdapter(adapter);

        setItemClickListener();
    }

    /**
     * Shows the record's DtCutOff date as a viewable-from line, or hides that line when the
     * response has no such date.
     */
    private void showViewableFrom(ResponseData responseData)
    {
        FuzzyDate fuzzyDate = responseData.getFuzzyDate("DtCutOff");

        if (fuzzyDate != null)
        {
            viewableFromText.setVisibility(View.VISIBLE);

            String formattedFuzzyDate = FuzzyDate.formatDefault(fuzzyDate);

            String viewableFrom = getString(R.string.record_viewable_from,
                                          "" + formattedFuzzyDate);

            viewableFromText.setText(viewableFrom);
        }
        else
        {
            viewableFromText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns, unordered, the keys of lists holding types that isGroupedType does not match; the
     * caller sorts them. A list's type is taken from its first entry, which exists for every list
     * built by buildRecords.
     */
    private ItemList<String> collectFilterKeys(
            HashMap<String, ItemList<RecordEntry>> plas)
    {
        ItemList<String> sortedKeys = new ItemList<String>();
        // Iterates over a copy of the map.
        final HashMap<String, ItemList<RecordEntry>> plasCopy =
                new HashMap<String, ItemList<RecordEntry>>(plas);

        Set<String> keys = plasCopy.keySet();

        for (String key : keys)
        {
            ItemList<RecordEntry> pla = plasCopy.get(key);
            RecordEntry entry = pla.first();
            String type = entry.getKind();

            if (!isGroupedType(type))
            {
                sortedKeys.add(key);
            }

        }

        return sortedKeys;
    }

    /**
     * Both cached and fresh responses come through here. A null response starts a new request. A
     * response containing ConfirmRecordRequest opens the access dialog instead of being parsed.
     * Otherwise the response is cached and marked loaded before parsing, so a later onStart reuses
     * it rather than fetching again.
     */
    private void handleRecordResult(ResponseData responseData)
    {
        if (responseData == null)
        {
            refresh();
            return;
        }

        if (responseData.hasElement("ConfirmRecordRequest"))
        {
            requestAccess();
            return;
        }

        showViewableFrom(responseData);
        AppContext.getInstance().setRecordResponse(responseData);
        AppContext.getInstance().setRecordLoaded(true);

        buildRecords(responseData);

        populateFilterOptions();
    }

    private void showContentView()
    {
        progressBar.setVisibility(View.GONE);
        contentWrapper.setVisibility(View.VISIBLE);
    }

    private void setItemClickListener()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id)
            {
                // A row is identified by its displayed text. The fixed rows are therefore
                // recognised by comparing against the same string resources used to build
                // filterOptions.
                TextView itemView = view.findViewById(
                        R.id.patient_record_list_item);
                CharSequence selected = itemView.getText();
                Intent intent;

                if (selected.equals(
                        getString(R.string.pla_wrapper_all_consultations)))
                {
                    intent = new Intent(getActivity(),
                                        PxConsultationListActivity.class);
                    startActivity(intent);
                }
                else
                {
                    ArrayList<? extends RecordEntry> plaEntries;
                    intent = new Intent(getActivity(), PxPlaListActivity.class);

                    if (selected.equals(getString(
                            R.string.pla_wrapper_problems)))
                    {
                        // Only root problems are passed; nested problems travel inside their
                        // parents' child lists.
                        plaEntries = AppContext.getInstance().getProblems();
                    }
                    else if (
                            selected.equals(
                                    getString(R.string.pla_wrapper_allergies_and_sensitivities)))

                    {
                        plaEntries = AppContext.getInstance().getAllergies();
                        // Only the allergy list is given an explicit title extra.
                        intent.putExtra("px.app.fennera.plas_title",
                                        getString(R.string.pla_wrapper_allergies_and_sensitivities));
                    }
                    else
                    {
                        // Any other row is a type key. The position indexes filterOptions, the
                        // list the adapter was built from, and the label found there is the key
                        // into the type map.
                        String filterType = filterOptions.get(position);
                        plaEntries = AppContext.getInstance().getPlas().get(filterType);
                    }

                    // The entries are copied into an array so they can be put into the intent as a
                    // Parcelable array extra.
                    RecordEntry[] entries =
                            new RecordEntry[plaEntries.size()];

                    for (int i = 0; i < plaEntries.size(); i++)
                    {
                        entries[i] = plaEntries.get(i);
                    }

                    intent.putExtra("px.app.fennera.plas", entries);
                    startActivity(intent);
                }
            }
        });
    }

    private void showIndicatorView()
    {
        progressBar.setVisibility(View.VISIBLE);
        contentWrapper.setVisibility(View.GONE);
    }

    // Asks the user to confirm a request for access to the record, unless
    // that dialog is already shown.
    private void requestAccess()
    {
        FragmentManager fm = getFragmentManager();

        // The same tag is used by attachListener and onPositiveButton, so all three must stay
        // equal.
        String requestAccessTag = "px.app.fennera.record_request_access";
        // Checking for an existing dialog stops a second copy from opening when another response
        // asks for confirmation while the first dialog is still shown.
        boolean dialogIsShown = fm.findFragmentByTag(requestAccessTag) != null;

        if (dialogIsShown)
        {
            return;
        }

        String title = getString(
                R.string.patient_record_request_access_title);
        String message = getString(
                R.string.patient_record_request_access_message);
        // The dialog reports back to this fragment through onPositiveButton or onNegativeButton,
        // along with the tag it was shown under.
        new CancelDialogFragment(this, title, message,
                                                      "Request",
                                                      "Cancel")
                .show(fm, requestAccessTag);
    }

    // Attaches each problem to the problem whose ID matches its parent ID and
    // returns the problems without a parent.
    private static ItemList<RecordProblemEntry>
    nestProblems(ItemList<RecordProblemEntry> problems)
    {
        final ItemList<RecordProblemEntry> rootProblems =
                new ItemList<RecordProblemEntry>();

        int count = problems.size();

        for (int i = 0; i < count; i++)
        {
            RecordProblemEntry problem = problems.get(i);
            String parentId = problem.getParentId();
            boolean hasParent = !StringUtils.isNullOrEmpty(parentId);

            if (hasParent)
            {
                // All problems are scanned, so a problem is added to every problem whose ID equals
                // its parent ID. Example: A has ID 1 and no parent, and B has ID 2 and parent ID
                // 1; B joins A's children and only A is returned. A problem whose parent ID
                // matches no problem is neither a root nor a child, so it does not appear in the
                // result.
                for (int j = 0; j < problems.size(); j++)
                {
                    RecordProblemEntry childProblem = problems.get(j);
                    String problemId = childProblem.getProblemId();

                    if (problemId.equals(parentId))
                    {
                        childProblem.addChild(problem);
                    }
                }
            }
            else
            {
                rootProblems.add(problem);
            }
        }

        return rootProblems;
    }

    /**
     * Kinds whose lists are not offered as their own rows in the filter list.
     */
    private boolean isGroupedType(String kind)
    {
        return kind.equals("Note") || kind.equals("Problem") ||
                       kind.equals("DrugSensitivity");
    }

    // --------------------------------------------------------------------------------------------
    // Overrided methods from Fragment
    // --------------------------------------------------------------------------------------------

    @Override
    public void onStart()
    {
        super.onStart();

        // Views are looked up each time the fragment starts, so the fields refer to the current
        // view hierarchy.
        listView = findFragmentView(R.id.fragment_patient_record_list);
        listView.setEmptyView(
                findFragmentView(R.id.patient_record_empty_list_view));
        progressBar = findFragmentView(R.id.patient_record_progress_bar);
        contentWrapper = findFragmentView(R.id.content_wrapper);
        viewableFromText = findFragmentView(
                R.id.fragment_patient_record_viewable_from);

        // The loader calls back into this fragment through showIndicator, showContent and apply.
        recordLoader =
                ServerConnectionManager.forFragment(
                        9, this);

        // Done before any request is made, so the listener is in place before handleRecordResult
        // can open the access dialog.
        CancelDialogFragment.attachListener(this,
                                                              "px.app.fennera.record_request_access");

        // A record already parsed and cached in AppContext is shown without a network request.
        if (!AppContext.getInstance().isRecordLoaded())
        {
            refresh();
            return;
        }

        handleRecordResult(AppContext.getInstance().getRecordResponse());
    }

    // --------------------------------------------------------------------------------------------
    // Overridden methods from DrawerFragment
    // --------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_patient_record, container, false);
    }

    @Override
    public void refresh()
    {
        // Clearing the flag first means later calls to onStart keep fetching until
        // handleRecordResult has parsed a response.
        AppContext.getInstance().setRecordLoaded(false);
        recordLoader.request(R.string.url_patient_record);
    }

    @Override
    public void showIndicator(ServerConnectionManager connectionManager)
    {
        showIndicatorView();
    }

    @Override
    public void showContent(ServerConnectionManager connectionManager)
    {
        showContentView();
    }

    @Override
    public void apply(ServerConnectionManager connectionManager,
                                 ResponseData responseData)
    {
        handleRecordResult(responseData);
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.patient_record;
    }

    @Override
    public boolean onMenuItemSelected(int resId)
    {
        // No menu item is handled here, so every selection is reported as unhandled.
        return false;
    }

    @Override
    public void onNegativeButton(
            BaseDialogFragment dialogFragment, String tag)
    {
        // do nothing
    }

    @Override
    public void onPositiveButton(
            BaseDialogFragment dialogFragment, String tag)
    {
        // Only the access dialog is acted on. The record is requested again with the two extra
        // arguments, and the reply comes back through apply.
        if (tag.equals("px.app.fennera.record_request_access"))
        {
            recordLoader.request(R.string.url_patient_record,
                                            "Request",
                                            "Request");
        }
    }
}
