/*
 * Turns each TestResult in a list into a row that shows the date and result type on one line and a
 * shortened battery header on another. Rows stay bold while the result has not been given and turn
 * normal once it has. Recycled row views are reused rather than inflated again.
 */
package px.app.fennera.screen.testresults;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;

public class TestResultAdapter extends ArrayAdapter<TestResult>
{
	private Context context = null;
	private ItemList<TestResult> testResults = null;

	public TestResultAdapter(Context context, ItemList<TestResult> testResults)
	{
		super(context, R.layout.list_item_test_result, testResults);
		this.context = context;
		this.testResults = testResults;
	}
	
	/**
	 * Abbreviates a battery header string separated by ';' to its first entry
	 * followed by ", ...", to avoid very long strings in some cases.
	 */
	private String abbreviateBatteryHeaders(String batteryHeaders)
	{
		// For "A;B;C" indexOf gives 1, so the row shows "A, ..."; a string with no ';' is returned
		// unchanged.
		int separatorIndex = batteryHeaders.indexOf(";");
		
		if (separatorIndex < 0)
		{
			return batteryHeaders;
		}
		else
		{
			return batteryHeaders.substring(0, separatorIndex) + ", ..." ;  
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reads from the list passed to the constructor, which is the same list the superclass was
		// given, so positions line up.
		TestResult result = this.testResults.get(position);
		
		// Only the date part of conDate is formatted.
		String date = FuzzyDate.formatWithExactness(result.getConDate(), FuzzyDate.DATE);
		String resultType = result.getResultType();
		String headerText = abbreviateBatteryHeaders(result.getBatteryHeaders());
		boolean resultGiven = result.isResultGiven();

		// Reuse a recycled view if there is one, otherwise inflate a new one.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_test_result, parent, false);
		}

		TextView dateAndResultTypeTextView = convertView.findViewById(R.id.test_result_list_date_and_result_type);
		TextView headerTextView = convertView.findViewById(R.id.test_result_list_battery_header);
		
		String mainText = date + " - " + resultType;
		dateAndResultTypeTextView.setText(mainText);
		headerTextView.setText(headerText);

		// Both branches set the typeface because a recycled view may still carry the style of
		// another row.
		if (resultGiven)
		{
			dateAndResultTypeTextView.setTypeface(null, Typeface.NORMAL);
			headerTextView.setTypeface(null, Typeface.NORMAL);
		}
		else
		{
			dateAndResultTypeTextView.setTypeface(null, Typeface.BOLD);
			headerTextView.setTypeface(null, Typeface.BOLD);
		}

		return convertView;
	}

}
