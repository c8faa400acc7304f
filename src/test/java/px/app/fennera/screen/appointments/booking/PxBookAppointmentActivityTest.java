package px.app.fennera.screen.appointments.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.fennera.support.BaseDialogFragment;
import app.fennera.support.FuzzyDate;
import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.StandInServer;

/**
 * Booking from the appointments list: weeks of free slots, the start date, the filters, confirming
 * a slot, and the refusals. Works in the next week, whose days all lie in the bookable range.
 */
@RunWith(RobolectricTestRunner.class)
public class PxBookAppointmentActivityTest
{
    /**
     * Only day, month and year are formatted, so the time of day carried by FuzzyDate.now() cannot
     * affect the start-date comparisons.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Set by openBooking and reused by openBookingFromList and the lifecycle replay, so every
     * booking screen in a test comes from the same drawer.
     */
    private PxMainDrawerActivity drawer;


    @Test
    public void booksASlotWhichThenShowsInTheList() throws Exception
    {
        PxBookAppointmentActivity booking = openBooking();
        booking.findViewById(R.id.btn_next).performClick();
        // The slot is captured before tapping so the dialog text, the calendar intent and the
        // later lists can all be checked against the one that was booked.
        AppointmentSlot slot = slots(booking).get(0);
        tapSlot(booking, 0);
        // The confirmation dialog's message must name the slot's clinician.
        TextView question = dialog(booking, "px.app.fennera.booking_activity_confirm_booking").findViewById(android.R.id.message);
        assertTrue(question.getText().toString().contains(slot.getClinicianName()));
        answer(booking, "px.app.fennera.booking_activity_confirm_booking", DialogInterface.BUTTON_POSITIVE);
        // The calendar question appears only after the booking request has completed, so the test
        // polls for its fragment instead of idling once.
        AppDriver.await("the calendar question",
            () -> booking.getSupportFragmentManager().findFragmentByTag("px.app.fennera.booking_activity_add_to_calendar") != null);
        answer(booking, "px.app.fennera.booking_activity_add_to_calendar", DialogInterface.BUTTON_POSITIVE);
        Intent calendar = shadowOf(booking).getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // A missing begin-time extra reads as 0 and cannot equal the slot's start, so this also
        // proves the extra was set.
        assertEquals(slot.getStartDateTime().getTimeMillis(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTrue(booking.isFinishing());

        // Back in the drawer, the list reloads with the new appointment.
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        // openBookingFromList paused and stopped the drawer, so restart, start and resume are
        // replayed in that order, as Android would on return, to make the list reload.
        lifecycle.callActivityOnRestart(drawer);
        lifecycle.callActivityOnStart(drawer);
        lifecycle.callActivityOnResume(drawer);
        ListView list = drawer.findViewById(R.id.appointments_list);
        // Polls until the reload has produced three rows, the new appointment among them.
        AppDriver.await("the new appointment", () -> list.getChildCount() == 3);
        assertTrue(AppDriver.texts(list).contains(slot.getStartDateTime().formatWith(new SimpleDateFormat("EEE dd MMM 'at' HH:mm"))));

        // Its slot is no longer offered.
        PxBookAppointmentActivity again = openBookingFromList();
        again.findViewById(R.id.btn_next).performClick();
        // Without this check an empty list would let the loop below pass without testing anything.
        assertFalse(slots(again).isEmpty());
        for (AppointmentSlot free : slots(again))
        {
            // A slot counts as the booked one only when both start time and rota match; the same
            // time on another rota may still be offered.
            assertFalse(free.getStartDateTime().equals(slot.getStartDateTime()) && free.getRotaId().equals(slot.getRotaId()));
        }
    }


    @Test
    public void movesByWeekAndPicksTheStartDateWithinTheBookableRange() throws Exception
    {
        PxBookAppointmentActivity booking = openBooking();
        TextView startDate = booking.findViewById(R.id.start_date);
        // With no navigation yet, the start date is today.
        assertEquals(FuzzyDate.now().formatWith(DAY), startDate.getText().toString());

        booking.findViewById(R.id.btn_next).performClick();
        // The start date that one Next press from today must produce; it is also the furthest Next
        // may reach, as the second press below shows.
        FuzzyDate nextWeek = FuzzyDate.nowAdd(7, 5);
        assertEquals(nextWeek.formatWith(DAY), startDate.getText().toString());
        assertShowsWeekOf(booking, nextWeek);
        booking.findViewById(R.id.btn_next).performClick();
        // Going past the bookable range is refused with a toast and the start date stays where it
        // was.
        assertEquals(booking.getString(R.string.book_appointment_activity_book_appointments_too_far_in_advance_warning),
            ShadowToast.getTextOfLatestToast());
        assertEquals(nextWeek.formatWith(DAY), startDate.getText().toString());

        // Previous steps back to today; one more press would land before today and is refused.
        booking.findViewById(R.id.btn_previous).performClick();
        assertEquals(FuzzyDate.now().formatWith(DAY), startDate.getText().toString());
        booking.findViewById(R.id.btn_previous).performClick();
        assertEquals(booking.getString(R.string.book_appointment_activity_book_appointments_in_the_past_warning),
            ShadowToast.getTextOfLatestToast());

        startDate.performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog(booking, "px.app.fennera.booking_activity_date_picker");
        // The picker's bounds match the range Next and Previous enforce: today at the low end and
        // last at the high end.
        assertEquals(FuzzyDate.now().getTimeMillis(), picker.getDatePicker().getMinDate());
        FuzzyDate last = FuzzyDate.nowAdd(13, 5);
        assertEquals(last.getTimeMillis(), picker.getDatePicker().getMaxDate());
        // DatePickerDialog.updateDate takes year, month and day of month, so the three fields of
        // last are passed in that order.
        picker.updateDate(last.getField(1), last.getField(2), last.getField(5));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date set by the positive button reaches the start-date view and the slot list only
        // after the posted work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last.formatWith(DAY), startDate.getText().toString());
        // Picking a date, unlike Next, can land on the last bookable day, and the list then shows
        // that day's week.
        assertShowsWeekOf(booking, last);
    }


    @Test
    public void filtersByTimesClinicianAndType() throws Exception
    {
        PxBookAppointmentActivity booking = openBooking();
        booking.findViewById(R.id.btn_next).performClick();
        SlidingDrawer filter = booking.findViewById(R.id.filter_drawer);
        filter.open();
        // Next stays disabled while the filter drawer is open and comes back once it closes.
        assertFalse(booking.findViewById(R.id.btn_next).isEnabled());
        pickTime(booking, R.id.start_time, 10, 0);
        pickTime(booking, R.id.end_time, 10, 30);
        filter.close();
        assertTrue(booking.findViewById(R.id.btn_next).isEnabled());
        List<AppointmentSlot> slots = slots(booking);
        assertFalse(slots.isEmpty());
        for (AppointmentSlot slot : slots)
        {
            // With a window from 10:00 to 10:30, each remaining slot starts at 10:00, so none in
            // the window begins later.
            assertEquals("10:00", slot.getStartDateTime().formatWith(new SimpleDateFormat("HH:mm")));
        }

        filter.open();
        booking.findViewById(R.id.btn_clear_start).performClick();
        // Both times are cleared so only the clinician filter applies to the next check.
        booking.findViewById(R.id.btn_clear_end).performClick();
        select(booking, R.id.spinner_clinician, "Nurse Tom Reid");
        filter.close();
        slots = slots(booking);
        assertFalse(slots.isEmpty());
        for (AppointmentSlot slot : slots)
        {
            assertEquals("Nurse Tom Reid", slot.getClinicianName());
            // The type check holds only because this clinician's slots in this week are all blood
            // tests in the server's data.
            assertEquals("Blood test", slot.getSlotType());
        }

        // A filter that leaves nothing.
        filter.open();
        // The clinician choice is still in force, so this type leaves no slot and the screen shows
        // the empty-slots text.
        select(booking, R.id.spinner_type, "Telephone consultation");
        filter.close();
        assertTrue(slots(booking).isEmpty());
        assertTrue(AppDriver.texts(booking).contains(booking.getString(R.string.empty_slots)));
    }


    @Test
    public void refusesASlotTakenMeanwhile() throws Exception
    {
        // The server is kept so its data can be edited after the free slots have loaded.
        StandInServer server = StandInServer.start();
        PxBookAppointmentActivity booking = openBooking();
        booking.findViewById(R.id.btn_next).performClick();
        AppointmentSlot slot = slots(booking).get(0);
        // A second patient's Appointments element is appended holding the same rota, day and time
        // as the first free slot, so the server finds that slot taken when the booking arrives.
        Element others = (Element) server.data().appendChild(server.data().getOwnerDocument().createElement("Appointments"));
        others.setAttribute("patient", "P2");
        Element taken = (Element) others.appendChild(others.getOwnerDocument().createElement("Appointment"));
        taken.setAttribute("ID", "A90");
        taken.setAttribute("Rota", slot.getRotaId());
        // Day is stored as a whole-day offset from today: the millisecond gap is divided by
        // 86,400,000, the milliseconds in a day, and rounded, so a gap of 604,800,000 ms gives 7.
        taken.setAttribute("Day", String.valueOf(Math.round(
            (FuzzyDate.toDateType(slot.getStartDateTime()).getTimeMillis() - FuzzyDate.now().getTimeMillis()) / 86400000.0)));
        taken.setAttribute("Time", slot.getStartDateTime().formatWith(new SimpleDateFormat("HH:mm")));

        tapSlot(booking, 0);
        answer(booking, "px.app.fennera.booking_activity_confirm_booking", DialogInterface.BUTTON_POSITIVE);
        // The refusal comes back from the server, so the test waits for any toast before checking
        // its text.
        AppDriver.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no longer available"));
        // A refused booking asks no calendar question and leaves the booking screen open.
        assertEquals(null, booking.getSupportFragmentManager().findFragmentByTag("px.app.fennera.booking_activity_add_to_calendar"));
        assertFalse(booking.isFinishing());
        // The first Appointments element in the data still holds three entries, so the refused
        // booking added nothing.
        assertEquals(3, ((Element) server.data().getElementsByTagName("Appointments").item(0)).getElementsByTagName("Appointment").getLength());
    }


    private PxBookAppointmentActivity openBooking() throws Exception
    {
        // Signs in afresh for each test and keeps the drawer for later use by openBookingFromList.
        drawer = AppDriver.signIn();
        AppDriver.openSection(drawer, R.string.title_appointments);
        return openBookingFromList();
    }


    private PxBookAppointmentActivity openBookingFromList()
    {
        // The menu item starts the booking screen; pausing and stopping the drawer afterwards
        // mirrors leaving it, so a later restart follows a valid lifecycle.
        shadowOf(drawer).clickMenuItem(R.id.action_book_appointment);
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        lifecycle.callActivityOnPause(drawer);
        lifecycle.callActivityOnStop(drawer);
        PxBookAppointmentActivity booking = AppDriver.follow(PxBookAppointmentActivity.class);
        ListView list = (ListView) booking.getSlotsFragment().getView();
        // The adapter is set only once the free slots have loaded, and slots() depends on it.
        AppDriver.await("the free slots", () -> list.getAdapter() != null);
        return booking;
    }


    private static List<AppointmentSlot> slots(PxBookAppointmentActivity booking)
    {
        // Items are read from the adapter, not from child views, so rows that were never laid out
        // are included.
        ListAdapter adapter = ((ListView) booking.getSlotsFragment().getView()).getAdapter();
        List<AppointmentSlot> slots = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            slots.add((AppointmentSlot) adapter.getItem(i));
        }
        return slots;
    }


    private static void assertShowsWeekOf(PxBookAppointmentActivity booking, FuzzyDate day)
    {
        List<AppointmentSlot> slots = slots(booking);
        assertFalse(slots.isEmpty());
        for (AppointmentSlot slot : slots)
        {
            // Every slot must fall in the same week as the given day.
            assertTrue(slot.getStartDateTime().isSameWeek(day));
        }
    }


    private static void tapSlot(PxBookAppointmentActivity booking, int position)
    {
        ListView list = (ListView) booking.getSlotsFragment().getView();
        // Idling first lets the list lay out its children, since getChildAt returns null for a
        // position without a view.
        shadowOf(Looper.getMainLooper()).idle();
        // Passes the row view, its position and its id, as a real tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void pickTime(PxBookAppointmentActivity booking, int field, int hour, int minute)
    {
        booking.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both time fields open their picker under the same tag, so one lookup serves the start
        // and the end time.
        TimePickerDialog picker = (TimePickerDialog) dialog(booking, "px.app.fennera.booking_activity_time_picker");
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void select(PxBookAppointmentActivity booking, int spinnerId, String value)
    {
        Spinner spinner = booking.findViewById(spinnerId);
        // With no match the selection stays as it was; with more than one, the last match is
        // selected.
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (value.equals(spinner.getItemAtPosition(i)))
            {
                spinner.setSelection(i);
            }
        }
        // Lets the selection listener and the filtering it triggers run before the caller reads
        // the slots.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static android.app.Dialog dialog(PxBookAppointmentActivity booking, String tag)
    {
        // Idling first commits the dialog fragment and creates its dialog, which findFragmentByTag
        // would otherwise not yet return.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BaseDialogFragment) booking.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }


    private static void answer(PxBookAppointmentActivity booking, String tag, int button)
    {
        ((AlertDialog) dialog(booking, tag)).getButton(button).performClick();
        // Runs what the button click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
