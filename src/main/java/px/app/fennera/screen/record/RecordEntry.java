/*
 * Holds one patient record entry as display strings, an allergy flag, an optional image ID and the
 * raw type tag, and can be passed between screens as a Parcelable. create reads an entry from a
 * top-level item and one of its children. It turns the child's tag into singular and plural labels
 * through getTypeLabel and getPluralTypeLabel, and returns a RecordProblemEntry for problems.
 * createIntent picks the screen for an entry by its class. RecordProblemEntry builds on the copy
 * constructor.
 */
package px.app.fennera.screen.record;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import px.app.fennera.R;

import app.fennera.support.AppEnvironment;
import app.fennera.support.TppLog;
import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public class RecordEntry implements Parcelable
{
    private String typeName = "";
    private String pluralTypeName = "";
    private String date = "";
    private String clinician = "";
    private String location = "";
    private String details = "";
    private String subtitle = "";
    private boolean allergy = false;
    /**
     * Null when the entry has no Data child; hasImage treats null and empty the same way.
     */
    private String imageId = null;
    /**
     * The raw tag name, such as Note or Problem, as opposed to the resource labels above. It is
     * not written to the parcel.
     */
    private String kind = "";

    /**
     * Returns a RecordEntry or RecordProblemEntry, depending on the type of
     * childItem.
     *
     * @param parentItem Data of the item holding the date, clinician and
     *                   location.
     * @param childItem  Data of a single entry within parentItem.
     * @return Instance of RecordEntry
     */
    public static RecordEntry create(ResponseData parentItem,
                                                     ResponseData childItem)
    {
        boolean isProblem;

        // The child's tag decides both the labels and whether a problem entry is made. The
        // ProblemId and ProblemParentId attributes are read only for Problem children.
        String type = childItem.getTagName();
        isProblem = type.equals("Problem");

        String problemId = isProblem ? childItem.getAttribute("ProblemId") : "";
        String parentId =
                isProblem ? childItem.getAttribute("ProblemParentId") : "";

        String typeName = getTypeLabel(type);
        String pluralTypeName = getPluralTypeLabel(type);
        String details = childItem.getText();
        // Date, clinician and location come from the top-level item, so every entry under one item
        // shares them. The date is formatted with the consultation screen's date pattern.
        String date = parentItem.getFormattedDate("Dt", PxConsultationActivity.DATE_PATTERN);
        String clinician = parentItem.getString("By");
        String location = parentItem.getString("At");
        String subtitle = childItem.getString("LTOL");
        boolean allergy = childItem.getBoolean("Allergy");
        ResponseData dataImage =
                childItem.getChildByTag("Data");
        // Only the Img attribute of the Data child is read; with no Data child the entry has no
        // image.
        String imageId = dataImage != null ? dataImage.getAttribute("Img") :
                                 null;

        RecordEntry entry =
                new RecordEntry(typeName,
                                                 pluralTypeName,
                                                 date,
                                                 clinician,
                                                 location,
                                                 details,
                                                 subtitle,
                                                 allergy,
                                                 imageId,
                                                 type);

        if (isProblem)
        {
            // The problem entry copies every field of the plain entry, including the type tag, and
            // adds the two IDs.
            return new RecordProblemEntry(entry, problemId, parentId);
        }

        return entry;
    }

    /**
     * Maps a tag name to its singular label from resources. An unknown tag is reported through the
     * error log and yields null. Communication and Letter share one label.
     */
    public static String getTypeLabel(String type)
    {
        Context context = AppEnvironment.getContext();
        String typeName;

        if (type.equals("PathologyReport"))
        {
            typeName = context.getString(R.string.pla_wrapper_test_result);
        }
        else if (type.equals("Reminder"))
        {
            typeName = context.getString(R.string.pla_wrapper_reminder);
        }
        else if (type.equals("PathologyRequest"))
        {
            typeName = context.getString(R.string.pla_wrapper_path_request);
        }
        else if (type.equals("Communication"))
        {
            typeName = context.getString(R.string.pla_wrapper_letter);
        }
        else if (type.equals("Letter"))
        {
            typeName = context.getString(R.string.pla_wrapper_letter);
        }
        else if (type.equals("CarePlan"))
        {
            typeName = context.getString(R.string.pla_wrapper_care_plan);
        }
        else if (type.equals("DrugSensitivity"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_drug_sensitivity);
        }
        else if (type.equals("Issue"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_issued_prescription);
        }
        else if (type.equals("Repeat"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_repeat_prescription);
        }
        else if (type.equals("CodedItem"))
        {
            typeName = context.getString(R.string.pla_wrapper_coded_info);
        }
        else if (type.equals("Note"))
        {
            typeName = context.getString(R.string.pla_wrapper_note);
        }
        else if (type.equals("Vaccination"))
        {
            typeName = context.getString(R.string.pla_wrapper_vacc);
        }
        else if (type.equals("VaccinationConsent"))
        {
            typeName = context.getString(R.string.pla_wrapper_vacc_consent);
        }
        else if (type.equals("Recall"))
        {
            typeName = context.getString(R.string.pla_wrapper_recall);
        }
        else if (type.equals("IncomingReferral"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_incoming_referral);
        }
        else if (type.equals("OutgoingReferral"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_outgoing_referral);
        }
        else if (type.equals("Problem"))
        {
            typeName = context.getString(R.string.pla_wrapper_description);
        }
        else if (type.equals("Attachment"))
        {
            typeName = context.getString(R.string.attachment);
        }
        else
        {
            TppLog.reportError("Unexpected PLA " + type);
            return null;
        }

        return typeName;
    }

    /**
     * Plural counterpart of getTypeLabel; the fragment uses it as the grouping key of its type
     * map. CarePlan, CodedItem and VaccinationConsent reuse their singular strings here. Problem
     * maps to the same string as the fragment's problems row.
     */
    public static String getPluralTypeLabel(String type)
    {
        Context context = AppEnvironment.getContext();
        String typeName;

        if (type.equals("PathologyReport"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_test_result_plural);
        }
        else if (type.equals("Reminder"))
        {
            typeName = context.getString(R.string.pla_wrapper_reminder_plural);
        }
        else if (type.equals("PathologyRequest"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_path_request_plural);
        }
        else if (type.equals("Communication"))
        {
            typeName = context.getString(R.string.pla_wrapper_letter_plural);
        }
        else if (type.equals("Letter"))
        {
            typeName = context.getString(R.string.pla_wrapper_letter_plural);
        }
        else if (type.equals("CarePlan"))
        {
            typeName = context.getString(R.string.pla_wrapper_care_plan);
        }
        else if (type.equals("DrugSensitivity"))
        {
            typeName =
                    context.getString(R.string.pla_wrapper_drug_sensitivity_plural);
        }
        else if (type.equals("Issue"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_issued_prescription_plural);
        }
        else if (type.equals("Repeat"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_repeat_prescription_plural);
        }
        else if (type.equals("CodedItem"))
        {
            typeName = context.getString(R.string.pla_wrapper_coded_info);
        }
        else if (type.equals("Note"))
        {
            typeName = context.getString(R.string.pla_wrapper_note_plural);
        }
        else if (type.equals("Vaccination"))
        {
            typeName = context.getString(R.string.pla_wrapper_vacc_plural);
        }
        else if (type.equals("VaccinationConsent"))
        {
            typeName = context.getString(R.string.pla_wrapper_vacc_consent);
        }
        else if (type.equals("Recall"))
        {
            typeName = context.getString(R.string.pla_wrapper_recall_plural);
        }
        else if (type.equals("IncomingReferral"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_incoming_referral_plural);
        }
        else if (type.equals("OutgoingReferral"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_outgoing_referral_plural);
        }
        else if (type.equals("Problem"))
        {
            typeName = context.getString(
                    R.string.pla_wrapper_problems);
        }
        else if (type.equals("Attachment"))
        {
            typeName = context.getString(R.string.attachments);
        }
        else
        {
            TppLog.reportError("Unexpected PLA " + type);
            return null;
        }

        return typeName;
    }

    public RecordEntry(String typeName,
                        String pluralTypeName,
                        String date,
                        String clinician,
                        String location,
                        String details,
                        String subtitle,
                        boolean allergy,
                        String imageId,
                        String kind)
    {
        this.typeName = typeName;
        this.pluralTypeName = pluralTypeName;
        this.date = date;
        this.clinician = clinician;
        this.location = location;
        this.details = details;
        this.subtitle = subtitle;
        this.allergy = allergy;
        this.imageId = imageId;
        this.kind = kind;
    }

    /**
     * Problems open the problem screen and every other entry opens the PLA screen. Each is stored
     * under its own extra key, so the receiving screen must read the matching key.
     */
    public static Intent createIntent(Context context, RecordEntry entry)
    {
        Intent i;

        if (entry instanceof RecordProblemEntry)
        {
            i = new Intent(context, PxPatientRecordProblemActivity.class);
            i.putExtra("px.app.fennera.problem", entry);
        }
        else
        {
            i = new Intent(context, PxPlaActivity.class);
            i.putExtra("px.app.fennera.pla", entry);
        }

        return i;
    }

    // --------------------------------------------------------------------------------------------
    // Implemented methods from Parcelable
    // --------------------------------------------------------------------------------------------

    public static final Parcelable.Creator<RecordEntry> CREATOR =
            new Parcelable.Creator<RecordEntry>()
            {
                @Override
                public RecordEntry createFromParcel(Parcel in)
                {
                    // An Android array extra records each element's class, so problem entries in
                    // such an array are rebuilt through RecordProblemEntry's own creator rather
                    // than this one.
                    return new RecordEntry(in);
                }

                @Override
                public RecordEntry[] newArray(int size)
                {
                    return new RecordEntry[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be made
     * to the other and to RecordProblemEntry, which reads its own fields after these. kind is not
     * in the parcel, so an entry rebuilt here keeps kind at its initial value.
     */
    public RecordEntry(Parcel in)
    {
        typeName = in.readString();
        pluralTypeName = in.readString();
        date = in.readString();
        clinician = in.readString();
        location = in.readString();
        details = in.readString();
        subtitle = in.readString();

        // The flag is stored as one byte: 1 sets it to true, and any other value leaves it false.
        if (in.readByte() == 1)
        {
            allergy = true;
        }

        imageId = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(typeName);
        dest.writeString(pluralTypeName);
        dest.writeString(date);
        dest.writeString(clinician);
        dest.writeString(location);
        dest.writeString(details);
        dest.writeString(subtitle);

        if (allergy)
        {
            dest.writeByte((byte) 1);
        }
        else
        {
            dest.writeByte((byte) 0);
        }

        // imageId goes last and may be null; Parcel strings carry null through.
        dest.writeString(imageId);
    }

    /**
     * Copies all ten fields, kind included, through the getters; RecordProblemEntry uses it to
     * turn a plain entry into a problem entry.
     */
    public RecordEntry(RecordEntry orig)
    {
        this.typeName = orig.getTypeName();
        this.pluralTypeName = orig.getPluralTypeName();
        this.date = orig.getDate();
        this.clinician = orig.getClinician();
        this.location = orig.getLocation();
        this.details = orig.getDetails();
        this.subtitle = orig.getSubtitle();
        this.allergy = orig.isAllergy();
        this.imageId = orig.getImageId();
        this.kind = orig.getKind();
    }

    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    public String getImageId()
    {
        return imageId;
    }

    public String getDate()
    {
        return date;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getPluralTypeName()
    {
        return pluralTypeName;
    }

    public boolean isAllergy()
    {
        return allergy;
    }

    public String getLocation()
    {
        return location;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getDetails()
    {
        return details;
    }

    public String getClinician()
    {
        return clinician;
    }

    public String getKind()
    {
        return kind;
    }

    public boolean hasImage()
    {
        // True only for a non-null, non-empty image ID.
        return !StringUtils.isNullOrEmpty(imageId);
    }

    @Override
    public String toString()
    {
        // Returns the singular label, which is what an ArrayAdapter shows for the entry when its
        // default row binding is used.
        return typeName;
    }
}
