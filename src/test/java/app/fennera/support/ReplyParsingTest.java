package app.fennera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

        assertTrue(reply.hasTagName("LoginResponse"));
        assertFalse(reply.hasTagName("Error"));
        assertEquals("attribute wins", reply.getString("Error"));
        assertEquals("child", reply.getChildByTag("Error").getText());
        assertTrue(reply.getBoolean("Success"));
        assertEquals(3, reply.getInt("PageCount"));
        assertNull(reply.getString("Missing"));
        assertEquals(0, reply.getChildrenByTag("Missing").size());

        ItemList<ResponseData> units = reply.getChildrenByTag("Unit");
        assertEquals("u2", units.get(1).getString("ID"));
        assertEquals("North", units.first().getString("Name"));
        assertSame(reply, units.first().getParent());

        // Text on both sides of several child elements is kept.
        assertEquals("before between after", reply.getString("Details"));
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

    @Test
    public void unparsableReplyGivesNull() {
        assertNull(new XmlTreeParser().parse("<Reply><Open></Reply>"));
        assertNull(new XmlTreeParser().parse("Service unavailable"));
    }
}
