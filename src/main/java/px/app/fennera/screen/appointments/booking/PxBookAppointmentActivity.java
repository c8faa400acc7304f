/*
 * Screen for booking an appointment. On start it asks the server for free slots from today. The
 * rota reply is parsed into slots, clinician names and slot types, which are kept in AppContext.
 * Then it shows only the slots in startDate's week that pass the filter values held here. The
 * filter fragment in the sliding drawer reports spinner and time changes back through
 * BookingListener, and closing the drawer applies them. Picking a slot opens a confirm dialog
 * whose Book answer posts the booking. A reply with Booked true offers to add the event to the
 * calendar, and either answer to that question finishes the activity.
 */
package px.app.fennera.screen.appointments.booking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppContext;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.ActivityCallback;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.ArrayUtils;
import app.fennera.support.DatePickerFragment;
import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.TimePickerFragment;
import app.fennera.support.TppLog;
import app.fennera.support.Toaster;

public final class PxBookAppointmentActivity extends BaseActivity
    implements RequestHandler, ActivityCallback, BookingListener, DatePickerDialog.OnDateSetListener,
    SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener
{
    /**
     * Bundle keys for the saved state, and tags the dialogs and pickers are shown under;
     * onPositiveButton and onNegativeButton compare the tag to tell which dialog answered.
     */
    private static final String DRAWER_OPEN_STATE_KEY = "px.app.fennera.booking_activity_drawer_open";
    private static final String FILTERED_SLOTS_STATE_KEY = "px.app.fennera.booking_activity_filtered_slots";
    private static final String START_DATE_STATE_KEY = "px.app.fennera.booking_activity_start_date";
    private static final String SELECTED_SLOT_STATE_KEY = "px.app.fennera.booking_activity_selected_slot_storage_key";
    private static final String DATE_PICKER_TAG = "px.app.fennera.booking_activity_date_picker";
    private static final String TIME_PICKER_TAG = "px.app.fennera.booking_activity_time_picker";
    private static final String FILTER_START_STATE_KEY = "px.app.fennera.booking_activity_filter_start";
    private static final String FILTER_END_STATE_KEY = "px.app.fennera.booking_activity_filter_end";
    private static final String FILTER_CLINICIAN_STATE_KEY = "px.app.fennera.booking_activity_filter_clinician";
    private static final String FILTER_TYPE_STATE_KEY = "px.app.fennera.booking_activity_filter_type";
    private static final String CONFIRM_DIALOG_TAG = "px.app.fennera.booking_activity_confirm_booking";
    private static final String CONFIRM_ADD_TO_CALENDAR_TAG = "px.app.fennera.booking_activity_add_to_calendar";
    /**
     * Display formats in the default locale; in "kk" the hours run 1 to 24, so a midnight time is
     * written as 24:00.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
    // UK locale date format for server requests.
    private static final SimpleDateFormat ukDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
    private EditText startDateField = null;
    private ServerConnectionManager request = null;
    /**
     * The week that isFilteredOut compares slots with; onStart sets it to today when nothing was
     * restored.
     */
    private FuzzyDate startDate = null;
    private ViewGroup indicatorGroup = null;
    private FrameLayout slotContentFrame = null;
    /**
     * Set by confirmSlot before the confirm dialog opens and saved with the state, so the dialog's
     * answer after a rotation still refers to the chosen slot.
     */
    private AppointmentSlot selectedSlot = null;
    /**
     * Filter values; null, or an empty string for the two names, means no constraint on that
     * field.
     */
    private FuzzyDate filterStart = null;
    private FuzzyDate filterEnd = null;
    private String filterClinician = null;
    private String filterType = null;
    /**
     * Result of the last filtering; null means not yet computed, which makes refreshSlots filter
     * again instead of reusing it.
     */
    private ItemList<AppointmentSlot> filteredSlots = null;


    @Override
    public void onNegativeButton(BaseDialogFragment fragment, String tag)
    {
        // Only the add-to-calendar question closes the screen on No; No on the booking
        // confirmation just dismisses it.
        if (tag.equals(CONFIRM_ADD_TO_CALENDAR_TAG))
        {
            finish();
        }
    }


    /**
     * Hands a new event to the device's calendar app through the CalendarContract insert intent,
     * with the slot's times in epoch milliseconds and the site as location; the event is marked
     * busy.
     */
    private void addToCalendar(AppointmentSlot slot)
    {
        FuzzyDate begin = slot.getStartDateTime();
        FuzzyDate end = slot.getEndDateTime();
        String slotType = slot.getSlotType();
        String clinician = slot.getClinicianName();
        String location = slot.getSiteName();
        long beginTime = begin.getTimeMillis();
        long endTime = end.getTimeMillis();
        String label = getString(R.string.booking_appointment_activity_slot_clinician, slotType, clinician);
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
            .putExtra(CalendarContract.Events.TITLE, getString(R.string.booking_appointment_activity_medical_appointment_title))
            .putExtra(CalendarContract.Events.DESCRIPTION, label)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        startActivity(intent);
    }


    private void initListeners()
    {
        SlidingDrawer drawer = findView(R.id.filter_drawer);
        drawer.setOnDrawerOpenListener(this);
        drawer.setOnDrawerCloseListener(this);
        // Runs on every creation, so the spinners are filled from whatever AppContext holds at
        // this point.
        populateFilter();
        // The same tags are used when the dialogs and pickers are shown, and this runs again on
        // each recreation.
        CancelDialogFragment.attachListener(this, CONFIRM_DIALOG_TAG);
        CancelDialogFragment.attachListener(this, CONFIRM_ADD_TO_CALENDAR_TAG);
        DatePickerFragment.attachListener(this, DATE_PICKER_TAG);
        TimePickerFragment.attachListener(this, TIME_PICKER_TAG);
    }


    /**
     * Posts the booking for the given slot; a null slot is only logged and nothing is sent.
     */
    private void confirmBooking(AppointmentSlot slot)
    {
        if (slot == null)
        {
            TppLog.reportError("Trying to book an appointment but selectedSlot is null.");
            return;
        }
        String rotaId = slot.getRotaId();
        String clinicianId = slot.getClinicianId();
        FuzzyDate startDateTime = slot.getStartDateTime();
        FuzzyDate endDateTime = slot.getEndDateTime();
        String startTime = startDateTime.toIsoString();
        String endTime = endDateTime.toIsoString();
        // Times are sent as ISO strings built from the slot's full start and end date-times;
        // Confirm carries the localised Book label as its value, and Notes is always empty.
        HashMap<String, String> parameters = new HashMap<>();
        // RotaID and ClinicianID come from rotaId and clinicianId, which parseRotaReply fills from the
        // rota's ID and ClinicianID attributes.
        parameters.put("Notes", "");
        parameters.put("RotaID", rotaId);
        parameters.put("ClinicianID", clinicianId);
        parameters.put("StartDateTime", startTime);
        parameters.put("EndDateTime", endTime);
        parameters.put("Confirm", getString(R.string.book_appointment_activity_book));
        request.request(R.string.url_confirm_appointment, parameters);
    }


    /**
     * Reuses the list restored from saved state when there is one, rather than filtering
     * AppContext's slots again.
     */
    private void refreshSlots()
    {
        if (filteredSlots == null)
        {
            loadFilteredSlots();
        }
        else
        {
            getSlotsFragment().showSlots(filteredSlots);
        }
    }


    private void findViews()
    {
        startDateField = findView(R.id.start_date);
        indicatorGroup = findView(R.id.indicator_group);
        slotContentFrame = findView(R.id.booking_slot_content_frame);
    }


    /**
     * Returns a copy of the list without the hidden slots; the list passed in is left whole. A
     * null or empty input gives a new empty list.
     */
    private ItemList<AppointmentSlot> filterSlots(ItemList<AppointmentSlot> slots)
    {
        if (ItemList.isNullOrEmpty(slots))
        {
            return new ItemList<>();
        }
        slots = new ItemList<>(slots);
        for (int i = slots.size() - 1; i >= 0; i--)
        {
            AppointmentSlot slot = slots.get(i);
            if (isFilteredOut(slot))
            {
                slots.remove(i);
            }
        }
        return slots;
    }


    /**
     * Today plus 13 days, so together with today the bookable window is fourteen days.
     */
    private FuzzyDate getLatestBookableDate()
    {
        return FuzzyDate.nowAdd(13, Calendar.DAY_OF_MONTH);
    }


    private FuzzyDate getToday()
    {
        return FuzzyDate.now();
    }


    /**
     * Slots must be stored in AppContext before loadFilteredSlots reads them from there.
     */
    private void onAvailabilityLoaded(ResponseData reply)
    {
        parseRotaReply(reply);
        loadFilteredSlots();
    }


    /**
     * Moves startDate by seven days in either direction through setStartDate. If the new date
     * falls outside the window, a toast is shown and the week stays as it was. Example: from
     * today, Next gives today plus 7, which is accepted; a second Next gives today plus 14, which
     * is past the limit and is refused.
     */
    private void shiftWeek(boolean previous)
    {
        FuzzyDate date = FuzzyDate.toDateType(startDate);
        if (previous)
        {
            date.addPeriod(-7, Calendar.DAY_OF_MONTH);
        }
        else
        {
            date.addPeriod(7, Calendar.DAY_OF_MONTH);
        }
        setStartDate(date);
    }


    private void populateFilter()
    {
        PxBookingFilterFragment filterFragment = getFilterFragment();
        filterFragment.populate(this);
    }


    /**
     * Builds the slot list from the Rota children of the reply. An Error child with text shows
     * that text and finishes the screen without touching AppContext; an Error with empty text is
     * ignored. Each child of a rota becomes one slot, and the rota's clinician, gender, rota ID,
     * clinician ID and site are copied onto every slot it holds. The clinician names and slot
     * types are gathered in sets, so each name appears once in the filter spinners.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void parseRotaReply(ResponseData reply)
    {
        TppLog.logMessage("Starting to read XML");
        ItemList<AppointmentSlot> availableSlots = new ItemList<>();
        HashSet<String> clinicians = new HashSet<>();
        HashSet<String> slotTypes = new HashSet<>();
        ResponseData errorData = reply.getChildByTag("Error");
        if (errorData != null)
        {
            String message = errorData.getText();
            if (!StringUtils.isNullOrEmpty(message))
            {
                Toaster.showShort(getApplicationContext(), message);
                finish();
                return;
            }
        }
        ArrayList<ResponseData> rotaList = reply.getChildrenByTag("Rota");
        int nRotas = rotaList.size();
        for (int i = 0; i < nRotas; i++)
        {
            ResponseData rotaData = rotaList.get(i);
            String clinician = rotaData.getAttribute("ClinicianName");
            String sex = rotaData.getAttribute("ClinicianGender");
            String rotaID = rotaData.getAttribute("ID");
            String clinicianID = rotaData.getAttribute("ClinicianID");
            String site = rotaData.getAttribute("SiteName");
            clinicians.add(clinician);
            ArrayList<ResponseData> slots = rotaData.getChildren();
            int nSlots = slots.size();
            for (int j = 0; j < nSlots; j++)
            {
                ResponseData slotData = slots.get(j);
                AppointmentSlot slot = new AppointmentSlot(slotData);
                slot.setClinicianName(clinician);
                slot.setClinicianGender(sex);
                slot.setRotaId(rotaID);
                slot.setClinicianId(clinicianID);
                slot.setSiteName(site);
                availableSlots.add(slot);
                String type = slot.getSlotType();
                slotTypes.add(type);
            }
        }
        // An empty result still gets stored below, so AppContext then holds an empty, non-null
        // list and onStart will not request again.
        if (ArrayUtils.isEmpty(availableSlots))
        {
            String message = getString(R.string.no_slots_available_error);
            Toaster.showShort(this, message);
        }
        // Slots are kept in start-time order, which filterSlots preserves for the list shown.
        availableSlots.sortAndReverse(AppointmentSlot.byStartTime(), false);
        AppContext context = AppContext.getInstance();
        context.setSlots(availableSlots);
        context.setClinicians(clinicians);
        context.setSlotTypes(slotTypes);
        TppLog.logMessage("Finished reading XML");
    }


    private void loadFilteredSlots()
    {
        AppContext context = AppContext.getInstance();
        ItemList<AppointmentSlot> originalSlots = context.getSlots();
        filteredSlots = filterSlots(originalSlots);
        PxBookingSlotsFragment slotsFragment = getSlotsFragment();
        slotsFragment.showSlots(filteredSlots);
    }


    /**
     * Restores what onSaveInstanceState wrote; a null bundle leaves every field at its default. It
     * must run after findViews, because showStartDate writes to startDateField.
     */
    @SuppressWarnings("unchecked")
    private void restoreState(Bundle state)
    {
        if (state != null)
        {
            selectedSlot = state.getParcelable(SELECTED_SLOT_STATE_KEY);
            ArrayList<AppointmentSlot> savedSlots = state.getParcelableArrayList(FILTERED_SLOTS_STATE_KEY);
            filteredSlots = savedSlots == null ? null : new ItemList<>(savedSlots);
            boolean drawerOpen = state.getBoolean(DRAWER_OPEN_STATE_KEY);
            if (drawerOpen)
            {
                // An open drawer disables Next to match onDrawerOpened, since the open listener is
                // not attached yet at this point.
                SlidingDrawer drawer = findView(R.id.filter_drawer);
                drawer.open();
                setNextButtonEnabled(false);
            }
            FuzzyDate startDate = (FuzzyDate) state.getSerializable(START_DATE_STATE_KEY);
            if (startDate != null)
            {
                showStartDate(startDate);
            }
            filterStart = (FuzzyDate) state.getSerializable(FILTER_START_STATE_KEY);
            filterEnd = (FuzzyDate) state.getSerializable(FILTER_END_STATE_KEY);
            filterClinician = state.getString(FILTER_CLINICIAN_STATE_KEY);
            filterType = state.getString(FILTER_TYPE_STATE_KEY);
        }
    }


    private void setNextButtonEnabled(boolean enabled)
    {
        PxBookingSlotsFragment slotsFragment = getSlotsFragment();
        View next = slotsFragment.getNextButton();
        next.setEnabled(enabled);
    }


    /**
     * Accepts only dates from today to getLatestBookableDate; one outside that range only shows a
     * warning toast, and startDate and the list are left as they were. An accepted date is shown
     * and the slots are filtered again for its week.
     */
    private void setStartDate(FuzzyDate date)
    {
        FuzzyDate today = getToday();
        FuzzyDate limit = getLatestBookableDate();
        if (date.isBefore(today))
        {
            String message = getString(R.string.book_appointment_activity_book_appointments_in_the_past_warning);
            Toaster.showShort(this, message);
            return;
        }
        if (date.isAfter(limit))
        {
            String message = getString(R.string.book_appointment_activity_book_appointments_too_far_in_advance_warning);
            Toaster.showShort(this, message);
            return;
        }
        showStartDate(date);
        loadFilteredSlots();
    }


    private void enableHomeButton()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Returns true when any check fails, tested in order: week, earliest start, latest end,
     * clinician, type. The time bounds come from FuzzyDate.ofHoursMinutes in onValuesChanged and
     * are compared with the slot's start and end time copies, not with its full dates. An empty
     * clinician or type, which is what the blank spinner entry gives, puts no limit on that field.
     */
    private boolean isFilteredOut(AppointmentSlot slot)
    {
        FuzzyDate startDateTime = slot.getStartDateTime();
        if (!startDateTime.isSameWeek(startDate))
        {
            // Hide slots not starting on the selected week.
            return true;
        }

        FuzzyDate slotStart = slot.getStartTimeCopy();
        if (filterStart != null)
        {
            if (slotStart.isBefore(filterStart))
            {
                // Hide slots starting before the minimum starting time.
                return true;
            }
        }

        FuzzyDate slotEnd = slot.getEndTimeCopy();
        if (filterEnd != null)
        {
            if (slotEnd.isAfter(filterEnd))
            {
                // Hide slots ending after the maximum ending time.
                return true;
            }
        }

        String clinician = slot.getClinicianName();
        if (!StringUtils.isNullOrEmpty(filterClinician))
        {
            if (!filterClinician.equals(clinician))
            {
                // Hide slots not matching the searched clinician.
                return true;
            }
        }

        String type = slot.getSlotType();
        if (!StringUtils.isNullOrEmpty(filterType))
        {
            if (!filterType.equals(type))
            {
                // Hide slots of the wrong type.
                return true;
            }
        }

        return false;
    }


    /**
     * Shows and stores the date without the range check of setStartDate; onStart and restoreState
     * use it.
     */
    private void showStartDate(FuzzyDate date)
    {
        String formatted = date.formatWith(dateFormat);
        startDateField.setText(formatted);
        startDate = date;
    }


    /**
     * Only the date part of the current time goes into the request; it uses the UK format, so the
     * server always gets day/month/year whatever the device locale.
     */
    public void getAvailableSlots()
    {
        // Ensure timestamp is UK format.
        String timestamp = FuzzyDate.nowWithTime().formatWith(ukDateFormat);
        request.request(R.string.url_book_appointment, "StartDate", timestamp);
    }


    public String getFilterClinician()
    {
        return filterClinician;
    }


    public FuzzyDate getFilterEnd()
    {
        return filterEnd;
    }


    public PxBookingFilterFragment getFilterFragment()
    {
        return (PxBookingFilterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_booking_filter);
    }


    public FuzzyDate getFilterStart()
    {
        return filterStart;
    }


    public String getFilterType()
    {
        return filterType;
    }


    public PxBookingSlotsFragment getSlotsFragment()
    {
        return (PxBookingSlotsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_booking_slots);
    }


    @Override
    public void onPositiveButton(BaseDialogFragment fragment, String tag)
    {
        if (tag.equals(CONFIRM_DIALOG_TAG))
        {
            // Books selectedSlot, the slot stored by confirmSlot.
            confirmBooking(selectedSlot);
        }
        else if (tag.equals(CONFIRM_ADD_TO_CALENDAR_TAG))
        {
            // The calendar intent is started before finish, so the calendar app opens after this
            // screen closes.
            addToCalendar(selectedSlot);
            finish();
        }
    }


    /**
     * Hides the loading indicator and keeps the base class's null message.
     */
    @Override
    public String onNoNetwork(ServerConnectionManager request)
    {
        indicatorGroup.setVisibility(View.GONE);
        return super.onNoNetwork(request);
    }


    /**
     * Handles both replies this screen requests. A confirmation with Booked false shows nothing
     * and leaves the screen open; any other tag is only reported.
     */
    @Override
    public void apply(ServerConnectionManager request, ResponseData reply)
    {
        if (reply.hasTagName("RequestAvailableAppointmentsReply"))
        {
            onAvailabilityLoaded(reply);
        }
        else if (reply.hasTagName("ConfirmAppointmentReply"))
        {
            boolean booked = reply.getBooleanAttribute("Booked");
            if (booked)
            {
                String title = getString(R.string.book_appointment_activity_add_to_calendar_question);
                String yes = getString(R.string.book_appointment_activity_yes);
                String no = getString(R.string.book_appointment_activity_no);
                CancelDialogFragment addToCalendarQuestion =
                    new CancelDialogFragment(this, title, null, yes, no);
                addToCalendarQuestion.show(getSupportFragmentManager(), CONFIRM_ADD_TO_CALENDAR_TAG);
            }
        }
        else
        {
            TppLog.reportError("Unexpected reply " + reply.getTagName());
        }
    }


    /**
     * Sets or clears a time bound and shows it on its field. Negative values, which the filter
     * fragment's clear buttons send as -1, -1, give null and remove the bound. An id other than
     * the two time fields changes no bound, though its view is still updated.
     */
    @Override
    public void onValuesChanged(int timeFieldId, int hourOfDay, int minute)
    {
        FuzzyDate date = null;
        if (hourOfDay >= 0 && minute >= 0)
        {
            date = FuzzyDate.ofHoursMinutes(hourOfDay, minute);
        }
        // timeFieldId is the id of the time field that opened the picker, so the same id picks the
        // bound and the view to update.
        switch (timeFieldId)
        {
            case R.id.start_time:
                filterStart = date;
                break;
            case R.id.end_time:
                filterEnd = date;
                break;
        }
        TextView view = findView(timeFieldId);
        PxBookingFilterFragment filterFragment = getFilterFragment();
        filterFragment.setDateOnView(view, date);
    }


    /**
     * Forwards the clear button's id to the filter fragment, which maps it to a time field and
     * calls back onValuesChanged with -1 values.
     */
    public void clearButtonClicked(View button)
    {
        int buttonId = button.getId();
        PxBookingFilterFragment filterFragment = getFilterFragment();
        filterFragment.onClearClicked(buttonId);
    }


    /**
     * The picker is limited to the bookable window; the chosen date comes back through onDateSet.
     */
    public void dateSpinnerClicked(View view)
    {
        FuzzyDate today = getToday();
        FuzzyDate limit = getLatestBookableDate();
        DatePickerFragment picker = new DatePickerFragment(startDate, this, today, limit);
        picker.show(getSupportFragmentManager(), DATE_PICKER_TAG);
    }


    /**
     * Next is disabled only while the shift runs and is enabled again afterwards, whether the new
     * week was accepted or refused.
     */
    public void next(@SuppressWarnings("unused") View view)
    {
        view.setEnabled(false);
        shiftWeek(false);
        view.setEnabled(true);
    }


    public void previous(@SuppressWarnings("unused") View view)
    {
        view.setEnabled(false);
        shiftWeek(true);
        view.setEnabled(true);
    }


    /**
     * Stores the slot first, so the confirm dialog's answer can find it. The dialog message is the
     * type and clinician line, then the date with the start and end times in 24-hour form.
     */
    public void confirmSlot(AppointmentSlot slot)
    {
        selectedSlot = slot;
        FuzzyDate begin = slot.getStartDateTime();
        FuzzyDate end = slot.getEndDateTime();
        String date = begin.formatWith(dateFormat);
        String startTime = begin.formatWith(timeFormat);
        String endTime = end.formatWith(timeFormat);
        String clinician = slot.getClinicianName();
        String type = slot.getSlotType();
        String label = getString(R.string.booking_appointment_activity_slot_clinician, type, clinician);
        String dateTime = getString(R.string.booking_appointment_activity_date_time, date, startTime, endTime);
        String message = label + "\n" + dateTime;
        String title = getString(R.string.booking_appointment_activity_confirm);
        String yes = getString(R.string.booking_appointment_activity_book);
        String no = getString(R.string.booking_appointment_activity_cancel);
        CancelDialogFragment confirmQuestion = new CancelDialogFragment(this, title, message, yes, no);
        confirmQuestion.show(getSupportFragmentManager(), CONFIRM_DIALOG_TAG);
    }


    /**
     * The time field's own id is handed to the picker, and onValuesChanged uses it to choose which
     * bound to set.
     */
    public void timeSpinnerClicked(View view)
    {
        int timeFieldId = view.getId();
        TimePickerFragment picker = new TimePickerFragment(this);
        picker.setSpinner(timeFieldId);
        picker.show(getSupportFragmentManager(), TIME_PICKER_TAG);
    }


    /**
     * Only stores the value; the list changes when the drawer closes and onDrawerClosed filters
     * again.
     */
    @Override
    public void onFilterValueSelected(int spinnerId, String value)
    {
        switch (spinnerId)
        {
            case R.id.spinner_clinician:
                filterClinician = value;
                break;
            case R.id.spinner_type:
                filterType = value;
                break;
            default:
                TppLog.reportUnexpectedActionId(spinnerId);
        }
    }


    /**
     * Hides the indicator and shows the slot list.
     */
    @Override
    public void showContent(ServerConnectionManager request)
    {
        indicatorGroup.setVisibility(View.GONE);
        slotContentFrame.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the indicator over the hidden slot list.
     */
    @Override
    public void showIndicator(ServerConnectionManager request)
    {
        slotContentFrame.setVisibility(View.GONE);
        indicatorGroup.setVisibility(View.VISIBLE);
    }



    /**
     * findViews must run before restoreState, which writes to the date field; initListeners then
     * fills the filter from AppContext.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_appointment);
        enableHomeButton();
        findViews();
        restoreState(savedInstanceState);
        initListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.book_appointment, menu);
        return true;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // A date callback that arrives while the activity is being recreated is ignored, so it
        // does not move the week.
        if (isChangingConfigurations())
        {
            // Ignore callbacks while the activity is being recreated.
            return;
        }
        // DatePicker months run 0 to 11, while FuzzyDate.ofDate is given 1 to 12; for example,
        // March arrives as 2 and is passed on as 3.
        monthOfYear++;  // DatePicker months are 0-based.
        FuzzyDate date = FuzzyDate.ofDate(year, monthOfYear, dayOfMonth);
        setStartDate(date);
    }


    /**
     * Closing the drawer is the point where the new filter values are applied to the list.
     */
    @Override
    public void onDrawerClosed()
    {
        loadFilteredSlots();
        setNextButtonEnabled(true);
    }


    /**
     * Fills the spinners again, since the slots, and with them the clinician and type sets, may
     * have loaded after creation.
     */
    @Override
    public void onDrawerOpened()
    {
        setNextButtonEnabled(false);
        populateFilter();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Goes back to the main drawer screen, and CLEAR_TOP drops this screen from the stack.
        if (id == android.R.id.home)
        {
            Intent intent = new Intent(this, PxMainDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Saves the slot, the filtered list, the drawer state, the week and all four filter values,
     * matching the keys restoreState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SELECTED_SLOT_STATE_KEY, selectedSlot);
        outState.putParcelableArrayList(FILTERED_SLOTS_STATE_KEY, filteredSlots);
        SlidingDrawer drawer = findView(R.id.filter_drawer);
        outState.putBoolean(DRAWER_OPEN_STATE_KEY, drawer.isOpened());
        outState.putSerializable(START_DATE_STATE_KEY, startDate);
        outState.putSerializable(FILTER_START_STATE_KEY, filterStart);
        outState.putSerializable(FILTER_END_STATE_KEY, filterEnd);
        outState.putString(FILTER_CLINICIAN_STATE_KEY, filterClinician);
        outState.putString(FILTER_TYPE_STATE_KEY, filterType);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // A connection is made anew on every start and marked as loading.
        request = ServerConnectionManager.forActivity(1, this);
        request.setLoading(true);
        // The date is set before any slot loading, because isFilteredOut compares against
        // startDate.
        if (startDate == null)
        {
            showStartDate(getToday());
        }
        // When the connection is busy nothing is sent here. Slots already held in AppContext are
        // only filtered again, so the server is asked only when AppContext has none.
        if (request.isIdle())
        {
            AppContext context = AppContext.getInstance();
            if (context.getSlots() == null)
            {
                getAvailableSlots();
            }
            else
            {
                refreshSlots();
            }
        }
    }
}
