/*
 * Part of the server stand-in (see StandInServer): Test results. The signed-in patient's results
 * are the <TestResult> children of <TestResults patient="..."> in data.xml, dated relative to today
 * (Day = days from today); an Error attribute there is sent back as the list's Error.
 */
package standin;

import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

final class ResultEndpoints
{
    private static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Dates go out in the ISO form the app reads (FuzzyDate.parseIso). */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00.000'Z'");
    private static final String[] HEADER = {"Id", "ResultType", "BatteryHeaders", "ResultGiven"};
    private static final String[] DETAIL = {"Comments", "FollowUpAction", "ReportFiledBy", "ResultIndicatorDesc"};


    static void register(StandInServer server)
    {
        server.register("test_results", ResultEndpoints::testResults);
        server.register("detailed_test_results", ResultEndpoints::detailedTestResult);
    }


    private static LocalDate conDate(Element result)
    {
        return LocalDate.now().plusDays(Integer.parseInt(result.getAttribute("Day")));
    }


    private static void putHeader(Element reply, Element result)
    {
        for (String name : HEADER)
        {
            reply.setAttribute(name, result.getAttribute(name));
        }
        reply.setAttribute("ConDate", conDate(result).format(ISO));
    }


    /**
     * The headers of the results whose ConDate lies in ResultsFrom..ResultsTo (dd/MM/yyyy) when
     * sent, else from the earliest result to today; dFrom/dTo give the range used.
     */
    private static Element testResults(Request request) throws Exception
    {
        Element results = request.patientElement("TestResults");
        List<Element> all = results == null ? List.of() : Request.children(results, "TestResult");
        Element reply = request.reply("TestResultsResponse");
        String error = results == null ? "" : results.getAttribute("Error");
        LocalDate to = LocalDate.now();
        LocalDate from = to;
        for (Element result : all)
        {
            LocalDate date = conDate(result);
            from = date.isBefore(from) ? date : from;
        }
        try
        {
            from = request.get("ResultsFrom").isEmpty() ? from : LocalDate.parse(request.get("ResultsFrom"), SENT);
            to = request.get("ResultsTo").isEmpty() ? to : LocalDate.parse(request.get("ResultsTo"), SENT);
        }
        catch (DateTimeParseException e)
        {
            error = "The dates of the search could not be read.";
        }
        reply.setAttribute("dFrom", from.format(ISO));
        reply.setAttribute("dTo", to.format(ISO));
        if (error.isEmpty() && from.isAfter(to))
        {
            error = "The from date is after the to date.";
        }
        if (!error.isEmpty())
        {
            Request.add(reply, "Error", error);
            return reply;
        }
        for (Element result : all)
        {
            LocalDate date = conDate(result);
            if (!date.isBefore(from) && !date.isAfter(to))
            {
                putHeader(Request.add(reply, "TestResultHeader"), result);
            }
        }
        return reply;
    }


    /** One result of the patient by TestResultsId, with its lab text and references; it is given from now on. */
    private static Element detailedTestResult(Request request) throws Exception
    {
        Element results = request.patientElement("TestResults");
        Element result = results == null ? null : Request.find(results, "TestResult", "Id", request.get("TestResultsId"));
        if (result == null)
        {
            return request.error("This test result could not be found.");
        }
        result.setAttribute("ResultGiven", "true");
        Element reply = request.reply("TestResultDetailResponse");
        putHeader(reply, result);
        for (String name : DETAIL)
        {
            reply.setAttribute(name, result.getAttribute(name));
        }
        for (Element child : Request.children(result, "Result"))
        {
            Request.copy(reply, child);
        }
        for (Element child : Request.children(result, "Reference"))
        {
            Request.copy(reply, child);
        }
        return reply;
    }
}
