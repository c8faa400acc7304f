/*
 * Part of the server stand-in (see StandInServer): Appointments and booking.
 * Appointments and rota sessions are kept relative to today (Day = days from today, Time = HH:mm),
 * so the free slots and the future appointments move along with the current date.
 */
package standin;

import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class AppointmentEndpoints
{
    /** Dates as the app's FuzzyDate.parseIso reads them (local time, a literal Z). */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final DateTimeFormatter START_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");


    static void register(StandInServer server)
    {
        server.register("future_appointments", AppointmentEndpoints::futureAppointments);
        server.register("cancel_appointment", AppointmentEndpoints::cancel);
        server.register("book_appointment", AppointmentEndpoints::freeSlots);
        server.register("confirm_appointment", AppointmentEndpoints::confirm);
    }


    /** The patient's appointments that start after now, earliest first. */
    private static Element futureAppointments(Request request) throws Exception
    {
        Element reply = request.reply("FutureAppointmentsReply");
        List<Element> appointments = new ArrayList<>(appointments(request));
        appointments.removeIf(appointment -> !start(appointment).isAfter(LocalDateTime.now()));
        appointments.sort(Comparator.comparing(AppointmentEndpoints::start));
        for (Element appointment : appointments)
        {
            Element item = Request.add(reply, "Appointment");
            for (String name : new String[] {"ID", "SiteName", "Clinician", "Status", "SlotType"})
            {
                item.setAttribute(name, appointment.getAttribute(name));
            }
            item.setAttribute("Start", start(appointment).format(DATE_TIME));
            item.setAttribute("End", end(appointment).format(DATE_TIME));
        }
        return reply;
    }


    /** Form: Cancel_<appointment ID> = any text. */
    private static Element cancel(Request request) throws Exception
    {
        for (String key : request.form.keySet())
        {
            if (key.startsWith("Cancel_"))
            {
                for (Element appointment : appointments(request))
                {
                    if (appointment.getAttribute("ID").equals(key.substring("Cancel_".length())))
                    {
                        appointment.getParentNode().removeChild(appointment);
                        Element reply = request.reply("CancelAppointmentReply");
                        Request.add(reply, "CancelAppointmentSuccess");
                        return reply;
                    }
                }
            }
        }
        return request.error("That appointment could not be found. It may already have been cancelled.");
    }


    /**
     * Form: StartDate (dd/MM/yyyy). Every free slot of the patient's rotas from that day over the
     * booking horizon (the Rotas element's Days), grouped by rota.
     */
    private static Element freeSlots(Request request) throws Exception
    {
        Element reply = request.reply("RequestAvailableAppointmentsReply");
        LocalDate from;
        try
        {
            from = LocalDate.parse(request.get("StartDate"), START_DATE);
        }
        catch (DateTimeParseException e)
        {
            Request.add(reply, "Error", "The start date could not be read.");
            return reply;
        }
        Element rotas = request.patientElement("Rotas");
        if (rotas == null)
        {
            return reply;
        }
        for (Element rota : Request.children(rotas, "Rota"))
        {
            Element item = Request.add(reply, "Rota");
            for (String name : new String[] {"ID", "ClinicianID", "ClinicianName", "ClinicianGender", "SiteName"})
            {
                item.setAttribute(name, rota.getAttribute(name));
            }
            for (Element slot : freeSlots(request.server.data(), rota, from, Integer.parseInt(rotas.getAttribute("Days"))))
            {
                Request.copy(item, slot);
            }
        }
        return reply;
    }


    /**
     * Form: RotaID, ClinicianID, StartDateTime, EndDateTime, Notes, Confirm. Books the slot if it
     * is still free, else answers with an Error.
     */
    private static Element confirm(Request request) throws Exception
    {
        Element data = request.server.data();
        Element rotas = request.patientElement("Rotas");
        Element rota = rotas == null ? null : Request.find(rotas, "Rota", "ID", request.get("RotaID"));
        if (rota != null && rota.getAttribute("ClinicianID").equals(request.get("ClinicianID")))
        {
            String start = request.get("StartDateTime");
            String end = request.get("EndDateTime");
            for (Element slot : freeSlots(data, rota, LocalDate.now(), Integer.parseInt(rotas.getAttribute("Days"))))
            {
                // The app sends the slot's times back in its own ISO form; compare to the second.
                if (sameSecond(slot.getAttribute("StartDateTime"), start) && sameSecond(slot.getAttribute("EndDateTime"), end))
                {
                    LocalDateTime at = LocalDateTime.parse(start.substring(0, 19));
                    Element appointments = request.patientElement("Appointments");
                    if (appointments == null)
                    {
                        appointments = Request.add(data, "Appointments");
                        appointments.setAttribute("patient", request.patient().getAttribute("UniqueId"));
                    }
                    Element appointment = Request.add(appointments, "Appointment");
                    appointment.setAttribute("ID", Request.nextId(data, "Appointment", "ID", "A"));
                    appointment.setAttribute("Rota", rota.getAttribute("ID"));
                    appointment.setAttribute("SiteName", rota.getAttribute("SiteName"));
                    appointment.setAttribute("Clinician", rota.getAttribute("ClinicianName"));
                    appointment.setAttribute("Status", "Booked");
                    appointment.setAttribute("SlotType", slot.getAttribute("SlotType"));
                    appointment.setAttribute("Day", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate())));
                    appointment.setAttribute("Time", at.toLocalTime().toString());
                    appointment.setAttribute("Minutes", slot.getAttribute("Duration"));
                    Element reply = request.reply("ConfirmAppointmentReply");
                    reply.setAttribute("Booked", "true");
                    return reply;
                }
            }
        }
        return request.error("Sorry, this appointment is no longer available. Please choose another one.");
    }


    /** The rota's slots from a day over the given number of days that start after now and nobody holds. */
    private static List<Element> freeSlots(Element data, Element rota, LocalDate from, int days) throws Exception
    {
        List<Element> slots = new ArrayList<>();
        Element holder = data.getOwnerDocument().createElement("Slots");
        for (LocalDate day = from; day.isBefore(from.plusDays(days)); day = day.plusDays(1))
        {
            for (Element session : Request.children(rota, "Session"))
            {
                if (!Arrays.asList(session.getAttribute("Weekdays").split(" ")).contains(day.getDayOfWeek().toString()))
                {
                    continue;
                }
                int minutes = Integer.parseInt(session.getAttribute("Minutes"));
                LocalDateTime last = day.atTime(LocalTime.parse(session.getAttribute("To"))).minusMinutes(minutes);
                for (LocalDateTime start = day.atTime(LocalTime.parse(session.getAttribute("From")));
                     !start.isAfter(last); start = start.plusMinutes(minutes))
                {
                    if (start.isAfter(LocalDateTime.now()) && !isHeld(data, rota.getAttribute("ID"), start))
                    {
                        Element slot = Request.add(holder, "Slot");
                        slot.setAttribute("Duration", String.valueOf(minutes));
                        slot.setAttribute("SlotType", session.getAttribute("SlotType"));
                        slot.setAttribute("StartDateTime", start.format(DATE_TIME));
                        slot.setAttribute("EndDateTime", start.plusMinutes(minutes).format(DATE_TIME));
                        slots.add(slot);
                    }
                }
            }
        }
        return slots;
    }


    /** Whether any patient's appointment holds the rota at that time. */
    private static boolean isHeld(Element data, String rotaId, LocalDateTime start)
    {
        for (Element appointment : allAppointments(data))
        {
            if (appointment.getAttribute("Rota").equals(rotaId) && start(appointment).equals(start))
            {
                return true;
            }
        }
        return false;
    }


    private static boolean sameSecond(String slotTime, String sent)
    {
        return sent.length() >= 19 && slotTime.substring(0, 19).equals(sent.substring(0, 19));
    }


    /** The appointments of every patient. */
    private static List<Element> allAppointments(Element data)
    {
        List<Element> all = new ArrayList<>();
        for (Element appointments : Request.children(data, "Appointments"))
        {
            all.addAll(Request.children(appointments, "Appointment"));
        }
        return all;
    }


    private static List<Element> appointments(Request request)
    {
        Element appointments = request.patientElement("Appointments");
        return appointments == null ? new ArrayList<>() : Request.children(appointments, "Appointment");
    }


    private static LocalDateTime start(Element appointment)
    {
        return LocalDate.now().plusDays(Integer.parseInt(appointment.getAttribute("Day")))
            .atTime(LocalTime.parse(appointment.getAttribute("Time")));
    }


    private static LocalDateTime end(Element appointment)
    {
        return start(appointment).plusMinutes(Integer.parseInt(appointment.getAttribute("Minutes")));
    }
}
