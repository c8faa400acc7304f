/*
 * Extends a record entry with its problem ID, its parent's ID and a list of child problems,
 * forming the tree that the fragment's nestProblems builds. The parcel format appends the two IDs
 * and the children, written recursively, after the base fields.
 */
package px.app.fennera.screen.record;

import android.os.Parcel;
import android.os.Parcelable;

import app.fennera.support.ItemList;

public final class RecordProblemEntry extends RecordEntry
{
    private String problemId = "";
    private String parentId = "";

    /**
     * Filled only through addChild, with no duplicate check. getChildren hands out this same list,
     * so callers share it.
     */
    private ItemList<RecordProblemEntry> children =
            new ItemList<RecordProblemEntry>();

    /**
     * Creates a problem entry from the data of a record entry.
     *
     * @param recordEntry Entry whose data is copied.
     * @param problemId   ID of this problem.
     * @param parentId    ID of the parent problem, if any.
     */
    public RecordProblemEntry(RecordEntry recordEntry,
                                     String problemId,
                                     String parentId)
    {
        // The copy constructor takes every base field, including the type tag.
        super(recordEntry);

        this.problemId = problemId;
        this.parentId = parentId;
    }

    // --------------------------------------------------------------------------------------------
    // Implemented methods from Parcelable
    // --------------------------------------------------------------------------------------------

    public static final Parcelable.Creator<RecordProblemEntry> CREATOR =
            new Parcelable.Creator<RecordProblemEntry>()
            {
                @Override
                public RecordProblemEntry createFromParcel(Parcel in)
                {
                    return new RecordProblemEntry(in);
                }

                @Override
                public RecordProblemEntry[] newArray(int size)
                {
                    return new RecordProblemEntry[size];
                }
            };

    public RecordProblemEntry(Parcel in)
    {
        super(in);

        problemId = in.readString();
        parentId = in.readString();
        // Field initializers run after super(in) returns, so children already exists when the
        // typed list is read into it. Each child is rebuilt through this same creator, which
        // restores the whole subtree.
        in.readTypedList(children, RecordProblemEntry.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Base fields must come first because the Parcel constructor calls super(in) before
        // reading the IDs and children.
        super.writeToParcel(dest, flags);
        dest.writeString(problemId);
        dest.writeString(parentId);
        dest.writeTypedList(children);
    }

    // --------------------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------------------

    public void addChild(RecordProblemEntry entry)
    {
        // Called by the fragment's nestProblems for each problem whose parent ID equals this
        // problem's ID.
        children.add(entry);
    }

    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    public ItemList<RecordProblemEntry> getChildren()
    {
        return children;
    }

    public String getProblemId()
    {
        return problemId;
    }

    public String getParentId()
    {
        return parentId;
    }
}
