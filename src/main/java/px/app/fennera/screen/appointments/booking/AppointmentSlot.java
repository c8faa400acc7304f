package px.app.fennera.screen.appointments.booking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ResponseData;

/**
 * Parcelable so slots can be passed between screens in bundles and intents.
 */
public final class AppointmentSlot implements Parcelable
{
  //Available appointment slot data
  private String duration = null;
  private String slotType = null;
  /**
   * Both dates are parcelled with writeSerializable, so FuzzyDate must stay Serializable.
   */
  private FuzzyDate startDateTime = null;
  private FuzzyDate endDateTime = null;
  private String clinicianName = null;
  private String clinicianGender = null;
  private String clinicianId = null;
  private String rotaId = null;
  private String siteName = null;



  //=================================================================
  //Supporting classes

  /**
   * For creating instances from a received parcel and array of such
   * instances.
   */
  public static final Parcelable.Creator<AppointmentSlot> CREATOR =
  new Parcelable.Creator<AppointmentSlot>()
  {
    @Override
    public AppointmentSlot createFromParcel(Parcel parcel)
    {
      // Delegates to the parcel constructor, which reads fields in the order writeToParcel writes
      // them.
      return new AppointmentSlot(parcel);
    }

    @Override
    public AppointmentSlot[] newArray(int count)
    {
      return new AppointmentSlot[count];
    }
  };



  //=================================================================
  //Constructors

  /**
   * Use the given result object to fill this slot's data.
   * @param result the given result object
   */
  public AppointmentSlot(ResponseData result)
  {
    // Only these four fields come from the response; the clinician, rota and site fields stay
    // null until their setters run.
    duration = result.getString("Duration");
    slotType = result.getString("SlotType");
    startDateTime = result.getFuzzyDate("StartDateTime");
    endDateTime = result.getFuzzyDate("EndDateTime");
  }

  /**
   * For creating instances from a received parcel.
   */
  public AppointmentSlot(Parcel parcel)
  {
    // Read order must match writeToParcel exactly: two strings, two serializables, then five
    // strings. Reordering either side shifts every later field.
    duration = parcel.readString();
    slotType = parcel.readString();
    startDateTime = (FuzzyDate) parcel.readSerializable();
    endDateTime = (FuzzyDate) parcel.readSerializable();
    clinicianName = parcel.readString();
    clinicianGender = parcel.readString();
    clinicianId = parcel.readString();
    rotaId = parcel.readString();
    siteName = parcel.readString();
  }



  //=================================================================
  //Public class methods

  public final static Comparator<AppointmentSlot> byStartTime()
  {
    return new Comparator<AppointmentSlot>()
    {
      @Override
      public int compare(AppointmentSlot one, AppointmentSlot other)
      {
        // Both slots must have a start date, or this throws NullPointerException.
        return one.getStartDateTime().compareTo(other.getStartDateTime());
      }
    };
  }



  //=================================================================
  //Access methods (both get and set methods)

  /**
   * @return the id of the slot's clinician.
   */
  public String getClinicianId()
  {
    return clinicianId;
  }

  /**
   * @return the name of the slot's clinician.
   */
  public String getClinicianName()
  {
    return clinicianName;
  }

  /**
   * @return this slot's end date and time.
   */
  public FuzzyDate getEndDateTime()
  {
    return endDateTime;
  }

  /**
   * @return a copy of this slot's end time.
   */
  public FuzzyDate getEndTimeCopy()
  {
    return FuzzyDate.toTimeOfDayType(endDateTime);
  }

  /**
   * @return the id of the slot's rota.
   */
  public String getRotaId()
  {
    return rotaId;
  }

  /**
   * @return the name of the slot's site.
   */
  public String getSiteName()
  {
    return siteName;
  }

  /**
   * @return this slot type.
   */
  public String getSlotType()
  {
    return slotType;
  }

  /**
   * @return this slot's start date and time.
   */
  public FuzzyDate getStartDateTime()
  {
    return startDateTime;
  }

  /**
   * @return a copy of this slot's start time.
   */
  public FuzzyDate getStartTimeCopy()
  {
    return FuzzyDate.toTimeOfDayType(startDateTime);
  }

  /**
   * Set the gender of the slot's clinician.
   */
  public void setClinicianGender(String clinicianGender)
  {
    this.clinicianGender = clinicianGender;
  }

  /**
   * Set the id of the slot's clinician.
   */
  public void setClinicianId(String clinicianId)
  {
    this.clinicianId = clinicianId;
  }


  /**
   * Set the name of the slot's clinician.
   */
  public void setClinicianName(String clinicianName)
  {
    this.clinicianName = clinicianName;
  }


  /**
   * Set the id of the slot's rota.
   */
  public void setRotaId(String rotaId)
  {
    this.rotaId = rotaId;
  }


  /**
   * Set the name of the slot's site.
   */
  public void setSiteName(String siteName)
  {
    this.siteName = siteName;
  }



  //=================================================================
  //Override methods

  @Override
  public int describeContents()
  {
    // No file descriptors are written, so no special contents are reported.
    return 0;
  }

  /**
   * Populate and write the given parcel with this object's data.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // Keep this order in step with the parcel constructor.
    parcel.writeString(duration);
    parcel.writeString(slotType);
    parcel.writeSerializable(startDateTime);
    parcel.writeSerializable(endDateTime);
    parcel.writeString(clinicianName);
    parcel.writeString(clinicianGender);
    parcel.writeString(clinicianId);
    parcel.writeString(rotaId);
    parcel.writeString(siteName);
  }
}
