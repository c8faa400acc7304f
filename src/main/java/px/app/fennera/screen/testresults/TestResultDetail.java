/*
 * Holds the full detail of one test result and moves it between screens. fromResponse builds it
 * from a server reply, skipping references that lack a name or a URL. writeToParcel and the Parcel
 * constructor convert it to and from a Parcel, writing and reading the fields in the same order.
 * The display helpers turn the semicolon-separated battery headers into dashed lines, and the
 * reference pairs into encoded HTML links.
 */
package px.app.fennera.screen.testresults;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.Pair;
import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public class TestResultDetail
    implements Parcelable
{
    private int testResultId = -1;
    private FuzzyDate conDate = null;
    private String resultType = null;
    private String batteryHeaders = null;
    private boolean resultGiven = false;
    private String reportFiledBy = null;
    private String indicatorDesc = null;
    private String followUpAction = null;
    private String comments = null;
    private String result = null;

    // References are pairs of name and URL to the page.
    private ItemList<Pair<String, String>> references = new ItemList<Pair<String, String>>();

    public static TestResultDetail fromResponse(ResponseData response)
    {
        TestResultDetail testResultDetail = new TestResultDetail();
        // This is the object's own list, so adding to it fills the new detail's references
        // directly.
        ArrayList<Pair<String, String>> references = testResultDetail.getReferences();

        int id = response.getInt("Id");
        FuzzyDate conDate = response.getFuzzyDate("ConDate");
        String resultType = response.getString("ResultType");
        String batteryHeaders = response.getString("BatteryHeaders");
        boolean resultGiven = response.getBoolean("ResultGiven");
        String comments = response.getString("Comments");
        String followUpAction = response.getString("FollowUpAction");
        String reportFiledBy = response.getString("ReportFiledBy");
        String indicatorDesc = response.getString("ResultIndicatorDesc");
        String result = response.getString("Result");

        ArrayList<ResponseData> responseReferences = response.getChildrenByTag("Reference");
        for (int i = 0; i < responseReferences.size(); i++) {
            ResponseData responseReference = responseReferences.get(i);
            String name = responseReference.getString("Name");
            String url = responseReference.getString("URL");

            // A reference missing either its name or its URL is dropped instead of producing an
            // empty link.
            if (StringUtils.isNullOrEmpty(name) || StringUtils.isNullOrEmpty(url))
                continue;

            Pair<String, String> reference = new Pair<String, String>(name, url);
            references.add(reference);
        }

        testResultDetail.setTestResultId(id);
        testResultDetail.setConDate(conDate);
        testResultDetail.setResultType(resultType);
        testResultDetail.setBatteryHeaders(batteryHeaders);
        testResultDetail.setResultGiven(resultGiven);
        testResultDetail.setComments(comments);
        testResultDetail.setFollowUpAction(followUpAction);
        testResultDetail.setReportFiledBy(reportFiledBy);
        testResultDetail.setIndicatorDesc(indicatorDesc);
        testResultDetail.setResult(result);

        return testResultDetail;
    }

    public TestResultDetail()
    {

    }

    public String getComments() { return comments; }
    public FuzzyDate getConDate() { return conDate; }
    public String getFollowUpAction() { return followUpAction; }
    public String getReportFiledBy() { return reportFiledBy; }
    public String getIndicatorDesc() { return indicatorDesc; }
    public String getResult() { return result; }
    public String getResultType() { return resultType; }
    public ItemList<Pair<String, String>> getReferences() { return references; }

    /**
     * Returns an empty string when there are no references; each link is followed by a line break,
     * with both URL and name HTML-encoded.
     */
    public String getReferencesHtml()
    {
        String referencesHtml = "";
        for (int i = 0; i < references.size(); i++) {
            Pair<String, String> reference = references.get(i);
            String name = reference.getFirst();
            String url = reference.getSecond();
            referencesHtml += "<a href='" + TextUtils.htmlEncode(url) + "'>" + TextUtils.htmlEncode(name) + "</a><br>";
        }

        return referencesHtml;
    }
    /**
     * Needs batteryHeaders to be non-null. Without a semicolon the text is returned unchanged.
     * Otherwise every item goes on its own dashed line: "A; B;C" becomes "- A; B;C", then "- A\n-
     * B;C", then "- A\n- B\n- C".
     */
    public String getBatteryHeadersText()
    {
        if (batteryHeaders.indexOf(";") < 0)
            return batteryHeaders;

        // Add a dash to the first element.
        String result = "- " + batteryHeaders;

        // Replace all the delimeters.
        result = result.replace("; ", "\n- ");
        // Runs after the "; " replacement, so that step has already removed the space after a
        // delimiter.
        result = result.replace(";", "\n- ");

        return result;
    }

    public boolean hasReferences() { return !ItemList.isNullOrEmpty(references); }

    public void setBatteryHeaders(String batteryHeaders){ this.batteryHeaders = batteryHeaders; }
    public void setComments(String comments) { this.comments = comments; }
    public void setConDate(FuzzyDate conDate) { this.conDate = conDate; }
    public void setFollowUpAction(String followUpAction) { this.followUpAction = followUpAction; }
    public void setReportFiledBy(String reportFiledBy) { this.reportFiledBy = reportFiledBy; }
    public void setResultGiven(boolean resultGiven) { this.resultGiven = resultGiven; }
    public void setTestResultId(int testResultId) { this.testResultId = testResultId; }
    public void setIndicatorDesc(String indicatorDesc) { this.indicatorDesc = indicatorDesc; }
    public void setResult(String result) { this.result = result; }
    public void setResultType(String resultType) { this.resultType = resultType; }

    @Override
    public int describeContents() {
        return -1;
    }

    /**
     * Fields are written in the exact order the Parcel constructor reads them; changing one side
     * without the other corrupts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the date's millisecond value is written, so conDate must be non-null here.
        long timeMillis = conDate.getTimeMillis();
        int intResultGiven = resultGiven ? 1 : 0;
        dest.writeInt(testResultId);
        dest.writeLong(timeMillis);
        dest.writeString(resultType);
        dest.writeString(batteryHeaders);
        dest.writeInt(intResultGiven);
        dest.writeString(reportFiledBy);
        dest.writeString(indicatorDesc);
        dest.writeString(followUpAction);
        dest.writeString(comments);
        dest.writeString(result);
        // The reference pairs are written as a generic object array, which the constructor reads
        // back with readArray.
        dest.writeArray(references.toArray());
    }

    public static final Parcelable.Creator<TestResultDetail> CREATOR =
            new Parcelable.Creator<TestResultDetail>()
            {
                public TestResultDetail createFromParcel(Parcel parcel)
                {
                    return new TestResultDetail(parcel);
                }

                public TestResultDetail[] newArray(int size)
                {
                    return new TestResultDetail[size];
                }
            };

    /**
     * Rebuilds the object in the order writeToParcel used. The boolean is restored from 1 or 0,
     * and the date from its millisecond value.
     */
    public TestResultDetail(Parcel in)
    {
        testResultId = in.readInt();
        conDate = FuzzyDate.ofTimeMillis(in.readLong());
        resultType = in.readString();
        batteryHeaders = in.readString();
        int intResultGiven = in.readInt();
        resultGiven = (intResultGiven == 1);
        reportFiledBy = in.readString();
        indicatorDesc = in.readString();
        followUpAction = in.readString();
        comments = in.readString();
        result = in.readString();

        Object[] referencesArr = in.readArray(null);
        references = new ItemList<Pair<String, String>>(referencesArr);
    }
}
