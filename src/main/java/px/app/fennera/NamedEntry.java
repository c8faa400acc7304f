/*
 * A parcelable pair of a unique id and a name, filled either from a response's UniqueId and Name
 * keys or from a parcel. Its text form is just the name.
 */
package px.app.fennera;

import android.os.Parcel;
import android.os.Parcelable;

import app.fennera.support.ResponseData;

public final class NamedEntry implements Parcelable {
	private String uniqueId = null;
	private String name = null;

	public NamedEntry() {
		super();
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	/**
	 * Overwrites both fields from the response, so one instance can be refilled.
	 */
	public void readFromResponse(ResponseData data) {
		uniqueId = data.getString("UniqueId");
		name = data.getString("Name");
	}
        
        @Override
        public String toString() {
            return name;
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
		// The write order must match the parcel constructor, which reads the id first and then the
		// name.
		out.writeString(uniqueId);
		out.writeString(name);
	}

	public static final Parcelable.Creator<NamedEntry> CREATOR
			= new Parcelable.Creator<NamedEntry>() {
		@Override
		public NamedEntry createFromParcel(Parcel in) {
			return new NamedEntry(in);
		}

		@Override
		public NamedEntry[] newArray(int size) {
			return new NamedEntry[size];
		}
	};

	public NamedEntry(Parcel in) {
		uniqueId = in.readString();
		name = in.readString();
	}
}
