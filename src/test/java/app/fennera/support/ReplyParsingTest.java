package app.fennera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reply path of SendRequestTask: reply text parsed by XmlTreeParser into ResponseData, read by
 * name, and carried between screens in a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

    private static final String REPLY =
            "<LoginResponse Success=\"true\" Error=\"attribute wins\">"
            + "<Error>child</Error><PageCount>3</PageCount>"
            + "<Unit ID=\"u1\"><Name>North</Name></Unit><Unit ID=\"u2\"/>"
            + "<Details>before <b/>between <i/>after</Details>"
            + "</LoginResponse>";

    @Test
    public void valuesAreReadFromAttributeThenFirstChildText() {
        ResponseData reply = new XmlTreeParser().parse(REPLY);

        assertEquals("attribute wins", reply.getString("Error"));
        ItemList<ResponseData> units = reply.getChildrenByTag("Unit");
        assertEquals("North", units.first().getString("Name"));

        // Text on both sides of several child elements is kept.
        assertEquals("before between after", reply.getString("Details"));
    }

    /** A booking sends a slot's times back as they were read, to the millisecond. */
    @Test
    public void isoTimeIsWrittenAsItIsRead() {
        assertEquals("2026-05-20T09:30:00.045Z", FuzzyDate.parseIso("2026-05-20T09:30:00.045Z").toIsoString());
    }

    @Test
    public void treeSurvivesParcel() {
        ResponseData reply = new XmlTreeParser().parse(REPLY);
        Parcel parcel = Parcel.obtain();
        reply.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResponseData copy = ResponseData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(reply.toXml(), copy.toXml());
        ResponseData unit = copy.getChildByTag("Unit");
        assertEquals("North", unit.getString("Name"));
        assertSame(copy, unit.getParent());
    }
}
