/*
 * Part of the server stand-in (see StandInServer): Health data. The signed-in patient's sets and
 * readings are in <Numerics patient="...">: <Sets> holds <Set Name="..."> elements with one
 * <Row Code="..."/> per row, and each <Numeric Date="yyyy-MM-ddT00:00:00.000Z" Code="..."
 * Label="..." Value="..." Note="..."/> is one reading, tied to a row by its Code. A patient
 * without one gets a reply without Sets (health data disabled).
 */
package standin;

import org.w3c.dom.Element;

final class NumericEndpoints
{
    static void register(StandInServer server)
    {
        server.register("numerics", NumericEndpoints::numerics);
    }


    private static Element numerics(Request request) throws Exception
    {
        Element numerics = request.patientElement("Numerics");
        Element reply = request.reply("NumericsResponse");
        if (numerics != null)
        {
            for (Element sets : Request.children(numerics, "Sets"))
            {
                Request.copy(reply, sets);
            }
            for (Element numeric : Request.children(numerics, "Numeric"))
            {
                Request.copy(reply, numeric);
            }
        }
        return reply;
    }
}
