/*
 * Drives the appointments section against a local test server under Robolectric. After signing in
 * it waits for both listed appointments and checks the first row's text. It then cancels that
 * appointment through its confirmation dialog and checks the screen, the toast and the server's
 * data. Last, it follows the menu item to the booking screen.
 */
package app.fennera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import px.app.fennera.AppDriver;
import px.app.fennera.R;
import px.app.fennera.screen.appointments.booking.PxBookAppointmentActivity;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsFragmentTest
{
    @Test
    public void listsFutureAppointmentsCancelsOneAndOpensBooking() throws Exception
    {
        StandInServer server = StandInServer.start();
        PxMainDrawerActivity drawer = AppDriver.signIn();
        AppDriver.openSection(drawer, R.string.title_appointments);
        ListView list = drawer.findViewById(R.id.appointments_list);
        // The list fills only after the reply arrives, so the test waits on the row count rather
        // than asserting at once.
        AppDriver.await("the appointments", () -> list.getChildCount() == 2);
        // The stand-in's first appointment is in two days at 09:30, with Dr Anna Patel.
        String first = FuzzyDate.nowAdd(2, 5).formatWith(new SimpleDateFormat("EEE dd MMM")) + " at 09:30";
        // The date line is built with the same pattern as the screen's, so the row's whole text
        // can be compared exactly.
        assertEquals(first + "\nDr Anna Patel\n", AppDriver.texts(list.getChildAt(0)));
        assertTrue(AppDriver.texts(list.getChildAt(1)).contains("Nurse Tom Reid"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Running the main looper's pending work makes the dialog fragment exist before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((CancelDialogFragment) drawer.getSupportFragmentManager()
            .findFragmentByTag("px.app.fennera.main_drawer_cancel_appt")).getDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView())
            .contains(drawer.getString(R.string.main_drawer_activity_cancel_your_appointment, first, "Dr Anna Patel")));
        // Confirming the cancel should shrink the list to the other appointment and raise a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await("the list without it", () -> list.getChildCount() == 1);
        assertTrue(AppDriver.texts(list).contains("Nurse Tom Reid"));
        assertEquals(drawer.getString(R.string.main_drawer_activity_appointment_cancelled), ShadowToast.getTextOfLatestToast());
        // Counted in the server's own XML document, so this checks that the cancel reached the
        // server, not only the screen.
        assertEquals(2, server.data().getElementsByTagName("Appointment").getLength());

        shadowOf(drawer).clickMenuItem(R.id.action_book_appointment);
        // The booking activity class is what the menu item is expected to start.
        AppDriver.follow(PxBookAppointmentActivity.class);
    }
}
