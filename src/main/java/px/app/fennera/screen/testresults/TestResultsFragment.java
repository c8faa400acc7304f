/*
 * Shows the list of test result headers fetched from the server and opens a detail screen when one
 * is tapped. onStart looks up the views, binds a ServerConnectionManager to this fragment and
 * either requests data or, when results were restored, rebuilds the list. Replies arrive through
 * apply, which resets the list, stores the returned date range, shows any error and otherwise
 * parses each TestResultHeader record. showIndicator and showContent switch between the progress
 * bar and the list and track loading, which gates the search action.
 */
package px.app.fennera.screen.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;

import app.fennera.support.AppContext;
import app.fennera.support.FuzzyDate;
import app.fennera.support.HostActivity;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.Toaster;
import app.fennera.support.TppLog;

public class TestResultsFragment extends DrawerFragment implements RequestHandler
{

	private ServerConnectionManager fetcher = null;
	private ListView listView = null;
	private TestResultAdapter adapter = null;
	private ItemList<TestResult> testResults = null;
	private FuzzyDate dateFrom = null;
	private FuzzyDate dateTo = null;
	private View progressView = null;
	/**
	 * True from showIndicator until showContent; menu actions are ignored while it is set.
	 */
	private boolean loading = false;

	private void showList()
	{
		progressView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the contents of testResults in the list view through a new
	 * TestResultAdapter, or a message if there are no test results. The adapter is
	 * only set while getActivity() returns a non-null Activity.
	 */
	private void refreshList()
	{
		// A null or empty list shows a short message instead and leaves the current adapter as it
		// is.
		if (!ItemList.isNullOrEmpty(this.testResults))
		{
			HostActivity activity = getActivity();
			
			// A detached fragment has no activity, so there is no context to build the adapter
			// with.
			if (activity != null)
			{
				adapter = new TestResultAdapter(activity, testResults);
				listView.setAdapter(adapter);
			}
		}
		else
		{
			Toaster.showShort(getActivity(), getString(R.string.test_result_fragment_empty_test_results_message));
		}
	}

	private void setupItemClick()
	{
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes testResults directly, which holds because the adapter was built
				// on this same list.
				TestResult result = testResults.get(position);
				int resultId = result.getId();
				// Marking the result as given makes its row render in normal text the next time it
				// is drawn.
				result.setResultGiven(true);
				Intent intent = new Intent(getActivity(), PxDetailedTestResultActivity.class);
				intent.putExtra("px.app.fennera.detailed_test_result_activitydetailed_test_result_key_id", resultId);
				TestResultsFragment.this.startActivity(intent);
			}
		});
	}

	/**
	 * Looks up the views in this Fragment and keeps references to them. The
	 * Fragment view must have been created already.
	 */
	private void findViews()
	{
		listView = findFragmentView(R.id.list_view_test_results_fragment);
		progressView = findFragmentView(R.id.test_result_fragment_progress_bar);
	}

	private void showProgress()
	{
		progressView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// ItemList must be an ArrayList for this call, and each TestResult is written through
		// writeToParcel, so each one needs a non-null date.
		outState.putParcelableArrayList(SAVE_STATE_KEY_TEST_RESULTS, this.testResults);
		outState.putSerializable(SAVE_STATE_KEY_DATE_TO, this.dateTo);
		outState.putSerializable(SAVE_STATE_KEY_DATE_FROM, this.dateFrom);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		findViews();
		// The manager is rebuilt on every start, with REQUEST_TEST_RESULTS as the request code and
		// this fragment as its RequestHandler.
		fetcher = ServerConnectionManager.forFragment(REQUEST_TEST_RESULTS, this);

		// A null list means nothing was loaded or restored, so a request is sent; a restored list
		// is shown without contacting the server.
		if (testResults == null)
		{
			refresh();
		}
		else
		{
			refreshList();
		}

		setupItemClick();
	}

	@Override
	public boolean onMenuItemSelected(int actionId)
	{
		boolean consumed = false;

		if (!loading)
		{
			AppContext appContext = AppContext.getInstance();
			
			// Search works only after some reply has been applied, since apply sets this flag.
			if (appContext.isTestResultsLoaded())
			{
				if (actionId == R.id.action_search_test_results)
				{
					Intent intent = new Intent(getActivity(), PxTestResultSearchActivity.class);
					intent.putExtra("px.app.fennera.test_result_search_activity_date_from_tag", this.dateFrom);
					intent.putExtra("px.app.fennera.test_result_search_activity_date_to_tag", this.dateTo);
					// CLEAR_TOP brings back a search activity already in the task instead of
					// stacking another one on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else
				{
					TppLog.reportError("Unexpected action id: " + actionId);
				}
			}
		}

		return consumed;
	}

	@Override
	public void refresh()
	{
		// Before onStart the fetcher is null, so refresh does nothing.
		if (fetcher != null)
		{
			fetcher.request(R.string.url_test_results);
		}
	}

	@Override
	public void apply(ServerConnectionManager manager, ResponseData response)
	{
		// The flag is set even when the reply carries an error.
		AppContext.getInstance().setTestResultsLoaded(true);
		this.testResults = new ItemList<TestResult>();
		// The rows of the previous list go with it, so none is left to tap on an error or empty reply.
		listView.setAdapter(null);
		String error = response.getString("Error");
		this.dateFrom = response.getFuzzyDate("dFrom");
		this.dateTo = response.getFuzzyDate("dTo");
		// The range is stored before the error check, so the search screen receives it in either
		// case.
		this.dateFrom = FuzzyDate.toDateType(dateFrom);
		this.dateTo = FuzzyDate.toDateType(dateTo);

		// On error the list stays empty and refreshList is skipped, so the empty-list message does
		// not appear on top of the error.
		if (!StringUtils.isNullOrEmpty(error))
		{
			Toaster.showShort(getActivity(), error);
			return;
		}

		ArrayList<ResponseData> testResultData = response.getChildrenByTag("TestResultHeader");

		// With no TestResultHeader records the list stays empty, and refreshList then shows the
		// empty-results message.
		for (int i = 0; i < testResultData.size(); i++)
		{
			ResponseData result = testResultData.get(i);
			TestResult testResult = TestResult.fromResponse(result);
			this.testResults.add(testResult);
		}

		refreshList();
	}

	@Override
	public void showContent(ServerConnectionManager manager)
	{
		showList();
		loading = false;
	}

	@Override
	public void showIndicator(ServerConnectionManager manager)
	{
		showProgress();
		loading = true;
	}

	@Override
	public int getMenuResId()
	{
		return R.menu.test_result_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		if (savedInstanceState != null)
		{
			// A restored list makes onStart skip the server request.
			this.testResults = new ItemList<TestResult>(
					savedInstanceState.getParcelableArrayList(SAVE_STATE_KEY_TEST_RESULTS));
			this.dateFrom = (FuzzyDate) savedInstanceState.getSerializable(SAVE_STATE_KEY_DATE_FROM);
			this.dateTo = (FuzzyDate) savedInstanceState.getSerializable(SAVE_STATE_KEY_DATE_TO);

		}

		// The layout is inflated without attaching it, because onCreateView returns the root view
		// for the framework to attach.
		return inflater.inflate(R.layout.fragment_test_result, container, false);
	}

	static final int REQUEST_TEST_RESULTS = 20;
	private static final String SAVE_STATE_KEY_TEST_RESULTS = "px.app.fennera.test_results_fragment_test_results";
	private static final String SAVE_STATE_KEY_DATE_TO = "px.app.fennera.test_results_fragment_date_to";
	private static final String SAVE_STATE_KEY_DATE_FROM = "px.app.fennera.test_results_fragment_date_from";
}
