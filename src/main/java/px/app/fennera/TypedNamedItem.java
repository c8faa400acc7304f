/*
 * A parcelable record of an id, a name and an optional type description, filled from a response or
 * a parcel. Its text form is the name with the type in brackets.
 */
package px.app.fennera;

import android.os.Parcel;
import android.os.Parcelable;

import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public final class TypedNamedItem implements Parcelable {

    private String uniqueId = null;
    private String name = null;
    private String typeDesc = null;

    public TypedNamedItem() {
        super();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Overwrites all three fields from the UniqueId, Name and TypeDesc keys of the response.
     */
    public void readFromResponse(ResponseData data) {
        uniqueId = data.getString("UniqueId");
        name = data.getString("Name");
        typeDesc = data.getString("TypeDesc");
    }

    /**
     * The bracketed type is added only when typeDesc has text. For example, name Ward A with
     * typeDesc Room gives "Ward A (Room)", and with no typeDesc it gives just "Ward A".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(name);
        if (!StringUtils.isNullOrEmpty(typeDesc)) {
            result.append(" (");
            result.append(typeDesc);
            result.append(")");
        }

        return result.toString();
    }

    /*
   * Parcelable
   */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order of id, name and then type must match the read order in the parcel
        // constructor.
        out.writeString(uniqueId);
        out.writeString(name);
        out.writeString(typeDesc);
    }

    /**
     * Private, so parcels are turned back into items only through CREATOR.
     */
    private TypedNamedItem(Parcel in) {
        uniqueId = in.readString();
        name = in.readString();
        typeDesc = in.readString();
    }

    public static final Parcelable.Creator<TypedNamedItem> CREATOR = new Parcelable.Creator<TypedNamedItem>() {
        @Override
        public TypedNamedItem createFromParcel(Parcel in) {
            return new TypedNamedItem(in);
        }

        @Override
        public TypedNamedItem[] newArray(int size) {
            return new TypedNamedItem[size];
        }
    };
}
