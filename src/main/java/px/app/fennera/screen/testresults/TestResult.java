/*
 * Holds one test result header built from a server response and lets it travel between components
 * as a Parcelable. fromResponse reads five keyed values into a new instance through its setters.
 * writeToParcel and the Parcel constructor must keep the same field order: id, the date as
 * milliseconds, result type, battery headers, then the given flag as an int.
 */
package px.app.fennera.screen.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ResponseData;

public class TestResult implements Parcelable
{
	private int id = -1;
	private FuzzyDate conDate = null;
	private String resultType = null;
	private String batteryHeaders = null;
	private boolean resultGiven = false;

	/**
	 * Reads the keys Id, ConDate, ResultType, BatteryHeaders and ResultGiven from a single
	 * response record.
	 */
	public static TestResult fromResponse(ResponseData response)
	{
		int id = response.getInt("Id");
		FuzzyDate conDate = response.getFuzzyDate("ConDate");
		String resultType = response.getString("ResultType");
		String batteryHeaders = response.getString("BatteryHeaders");
		boolean resultGiven = response.getBoolean("ResultGiven");
		TestResult testResult = new TestResult();
		testResult.setId(id);
		testResult.setConDate(conDate);
		testResult.setResultType(resultType);
		testResult.setBatteryHeaders(batteryHeaders);
		testResult.setResultGiven(resultGiven);
		return testResult;
	}

	public String getBatteryHeaders()
	{
		return this.batteryHeaders;
	}

	public FuzzyDate getConDate()
	{
		return this.conDate;
	}

	public boolean isResultGiven()
	{
		return this.resultGiven;
	}

	public int getId()
	{
		return this.id;
	}

	public String getResultType()
	{
		return this.resultType;
	}

	public void setBatteryHeaders(String batteryHeaders)
	{
		this.batteryHeaders = batteryHeaders;
	}

	public void setConDate(FuzzyDate conDate)
	{
		this.conDate = conDate;
	}

	public void setResultGiven(boolean resultGiven)
	{
		this.resultGiven = resultGiven;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setResultType(String resultType)
	{
		this.resultType = resultType;
	}

	@Override
	public int describeContents()
	{
		return -1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// conDate must be set before parceling, because its millisecond value is read from it
		// directly and only that value is written.
		long conDateTimeMillis = this.conDate.getTimeMillis();
		int resultGivenInt = this.resultGiven ? 1 : 0;
		
		dest.writeInt(this.id);
		dest.writeLong(conDateTimeMillis);
		dest.writeString(this.resultType);
		dest.writeString(this.batteryHeaders);
		// The boolean is written as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(resultGivenInt);
	}
	
	public TestResult()
	{
	}

	public TestResult(Parcel in)
	{
		// Reads must follow the write order exactly, since values in a Parcel carry no names.
		int id = in.readInt();
		long conDateTimeMillis = in.readLong();
		FuzzyDate conDate = FuzzyDate.ofTimeMillis(conDateTimeMillis);
		String resultType = in.readString();
		String batteryHeaders = in.readString();
		int resultGivenInt = in.readInt();
		boolean resultGiven = resultGivenInt == 1;

		setId(id);
		setConDate(conDate);
		setResultType(resultType);
		setBatteryHeaders(batteryHeaders);
		setResultGiven(resultGiven);
	}

	/**
	 * The Parcelable mechanism looks up this static CREATOR field to rebuild instances, which it
	 * does here through the Parcel constructor.
	 */
	public static final Parcelable.Creator<TestResult> CREATOR = new Parcelable.Creator<TestResult>()
	{
		@Override
		public TestResult createFromParcel(Parcel in)
		{
			return new TestResult(in);
		}
		

		@Override
		public TestResult[] newArray(int size)
		{
			return new TestResult[size];
		}
	};
}
