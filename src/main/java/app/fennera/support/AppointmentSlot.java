/*
 * Wraps one appointment slot as seven raw strings, read by key from a ResponseData or restored
 * from a Parcel. Getters parse the ISO start and end text through FuzzyDate on every call, and
 * turn it into localized date, time and duration text using string resources from AppEnvironment's
 * context. fromList converts a whole response list in one pass. writeToParcel and the private
 * Parcel constructor must read and write the fields in the same order, and CREATOR links them for
 * Android.
 */
package app.fennera.support;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import px.app.fennera.R;

public final class AppointmentSlot implements Parcelable {
    /**
     * Shared by every instance. "EEE dd MMM" gives short day and month names, for example "Tue 04
     * Mar".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd MMM");
    /**
     * The quoted colon is literal and HH is the 24-hour clock, so a quarter past nine in the
     * evening renders as "21:15".
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH':'mm");
    /**
     * The fields hold text exactly as received; start and end stay ISO strings until a getter
     * parses them.
     */
    String clinician;
    String end;
    String id;
    String siteName;
    String slotType;
    String start;
    String status;

    /**
     * Android looks up this public static field by name to rebuild slots from a Parcel.
     */
    public static final Parcelable.Creator<AppointmentSlot> CREATOR = new Parcelable.Creator<AppointmentSlot>() {
        @Override
        public AppointmentSlot createFromParcel(Parcel in) {
            return new AppointmentSlot(in);
        }

        @Override
        public AppointmentSlot[] newArray(int size) {
            return new AppointmentSlot[size];
        }
    };

    /**
     * The result keeps the iterator's order, and an empty input gives an empty list.
     */
    public static ItemList<AppointmentSlot> fromList(ItemList<ResponseData> list) {
        ItemList<AppointmentSlot> result = new ItemList<>();
        Iterator<ResponseData> it = list.iterator();
        while (it.hasNext()) {
            result.add(new AppointmentSlot(it.next()));
        }
        return result;
    }

    /**
     * The null assignments are overwritten immediately. All seven fields are read by key.
     */
    public AppointmentSlot(ResponseData data) {
        this.id = null;
        this.siteName = null;
        this.clinician = null;
        this.status = null;
        this.slotType = null;
        this.start = null;
        this.end = null;
        this.id = data.getString("ID");
        this.siteName = data.getString("SiteName");
        this.clinician = data.getString("Clinician");
        this.status = data.getString("Status");
        this.slotType = data.getString("SlotType");
        this.start = data.getString("Start");
        this.end = data.getString("End");
    }

    public String getId() {
        return this.id;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public String getClinician() {
        return this.clinician;
    }

    public FuzzyDate getStartTime() {
        // The stored string is not cached as a date, so each call parses it again.
        return FuzzyDate.parseIso(this.start);
    }

    public long getStartMillis() {
        return FuzzyDate.parseIso(this.start).getTimeMillis();
    }

    public long getEndMillis() {
        return FuzzyDate.parseIso(this.end).getTimeMillis();
    }

    public String getDateTimeText() {
        FuzzyDate startTime = getStartTime();
        String date = startTime.formatWith(DATE_FORMAT);
        String time = startTime.formatWith(TIME_FORMAT);
        Context context = AppEnvironment.getContext();
        // The date text and the time text fill the resource's first and second format arguments,
        // in that order.
        return context.getString(R.string.appointment_date_time, date, time);
    }

    public CharSequence getDurationText() {
        Context context = AppEnvironment.getContext();
        // Integer division truncates at each step. For example, a 5,400,000 ms gap gives 5400
        // seconds, then 90 minutes, then 1 hour, so the text shows one hour rather than 1.5.
        Long durationSeconds = Long.valueOf((getEndMillis() - getStartMillis()) / 1000);
        long seconds = durationSeconds.longValue();
        // A unit is chosen only when the next smaller count reaches its limit of 60, 60 or 24. A
        // gap below a minute, or a negative gap such as -30, stays in seconds.
        if (seconds >= 60) {
            Long durationMinutes = Long.valueOf(durationSeconds.longValue() / 60);
            long minutes = durationMinutes.longValue();
            if (minutes >= 60) {
                Long durationHours = Long.valueOf(durationMinutes.longValue() / 60);
                long hours = durationHours.longValue();
                // For example, 48 hours gives 2 days, which goes to the plural string.
                if (hours >= 24) {
                    Long durationDays = Long.valueOf(durationHours.longValue() / 24);
                    return StringUtils.singularOrPlural(context.getString(R.string.appointment_slot_day, durationDays), context.getString(R.string.appointment_slot_days, durationDays), durationDays.longValue());
                }
                return StringUtils.singularOrPlural(context.getString(R.string.appointment_slot_hour, durationHours), context.getString(R.string.appointment_slot_hours, durationHours), durationHours.longValue());
            }
            return StringUtils.singularOrPlural(context.getString(R.string.appointment_slot_minute, durationMinutes), context.getString(R.string.appointment_slot_minutes, durationMinutes), durationMinutes.longValue());
        }
        return StringUtils.singularOrPlural(context.getString(R.string.appointment_slot_second, durationSeconds), context.getString(R.string.appointment_slot_seconds, durationSeconds), durationSeconds.longValue());
    }

    public String getSlotType() {
        return this.slotType;
    }

    /**
     * Bookable only when slotType is non-empty and not exactly "Slot". The
     * comparison is case-sensitive.
     */
    public boolean isBookable() {
        return !StringUtils.isNullOrEmpty(this.slotType) && !this.slotType.equals("Slot");
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these seven strings back by position, so they must
        // stay in this order.
        dest.writeString(this.id);
        dest.writeString(this.siteName);
        dest.writeString(this.clinician);
        dest.writeString(this.status);
        dest.writeString(this.slotType);
        dest.writeString(this.start);
        dest.writeString(this.end);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private AppointmentSlot(Parcel in) {
        this.id = in.readString();
        this.siteName = in.readString();
        this.clinician = in.readString();
        this.status = in.readString();
        this.slotType = in.readString();
        this.start = in.readString();
        this.end = in.readString();
    }
}
