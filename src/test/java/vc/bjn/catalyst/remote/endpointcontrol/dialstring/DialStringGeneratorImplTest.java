/*
 * Gets DialStringGenerator from the program's Spring context and checks the strings it builds. It
 * covers filling the dial style's template, choosing by passcode, returning null for missing
 * meeting data, the built-in patterns of multi-vendor meetings, and resolving the bridge to an
 * address. The context is started once for all tests and closed after them.
 */
package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.helios.common.enums.MeetingType;

class DialStringGeneratorImplTest {

    private static final DialStyle DIAL_STYLE = dialStyle();

    private static AnnotationConfigApplicationContext context;
    private static DialStringGenerator generator;

    @BeforeAll
    static void startContext() {
        // The program's context, without the SIP server of the default profile.
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("test");
        context.register(ListenerService.class);
        context.refresh();
        // Fetched by interface, so the test follows whichever implementation the context provides.
        generator = context.getBean(DialStringGenerator.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * A null passcode picks the template without a passcode. A null address style keeps the host
     * name as given. A null meeting, or an ID of only whitespace, yields null.
     */
    @Test
    void fillsTheDialStylesTemplate() {
        assertEquals("123.42@bridge.example",
                generator.getDialString("bridge.example", meeting("123", "42", null), DIAL_STYLE, AddressStyle.HOSTNAME));
        assertEquals("123@bridge.example",
                generator.getDialString("bridge.example", meeting("123", null, MeetingType.STANDARD), DIAL_STYLE, null));
        assertNull(generator.getDialString("bridge.example", null, DIAL_STYLE, AddressStyle.HOSTNAME));
        assertNull(generator.getDialString("bridge.example", meeting(" ", "42", null), DIAL_STYLE, AddressStyle.HOSTNAME));
    }

    /**
     * Multi-vendor meetings ignore the bridge address and dial style; even with both null a string
     * comes back. The passcode is still included when present.
     */
    @Test
    void multiVendorMeetingsUseTheirBuiltInPatterns() {
        assertEquals("123.42@zoomcrc.com",
                generator.getDialString("localhost", meeting("123", "42", MeetingType.ZOOM), DIAL_STYLE, AddressStyle.IP_ADDRESS));
        assertEquals("123@zoomcrc.com", generator.getDialString(null, meeting("123", null, MeetingType.ZOOM), null, null));
        assertEquals("123webex.com",
                generator.getDialString("localhost", meeting("123", "42", MeetingType.WEBEX), DIAL_STYLE, AddressStyle.IP_ADDRESS));
    }

    /**
     * IP_ADDRESS replaces a name that resolves with its address, as localhost gives 127.0.0.1. A
     * name that can't be resolved is kept as written. HOSTNAME leaves even localhost as a name.
     */
    @Test
    void ipAddressStyleResolvesTheBridgeOrFallsBack() {
        Meeting meeting = meeting("123", null, null);
        assertEquals("123@127.0.0.1", generator.getDialString("localhost", meeting, DIAL_STYLE, AddressStyle.IP_ADDRESS));
        assertEquals("123@203.0.113.11",
                generator.getDialString("sip.bridge.example", meeting, DIAL_STYLE, AddressStyle.IP_ADDRESS));
        assertEquals("123@unknown.example",
                generator.getDialString("unknown.example", meeting, DIAL_STYLE, AddressStyle.IP_ADDRESS));
        assertEquals("123@localhost", generator.getDialString("localhost", meeting, DIAL_STYLE, AddressStyle.HOSTNAME));
    }

    /**
     * No bridge is passed here: the host comes from the context's configuration, and the
     * endpoint's IP_ADDRESS style asks for it as an address.
     */
    @Test
    void dialStringForMeetingUsesTheConfiguredBridgeAndTheEndpointsAddressStyle() {
        Endpoint endpoint = new Endpoint();
        endpoint.setAddressStyle(AddressStyle.IP_ADDRESS);
        assertEquals("123.42@203.0.113.10", generator.getDialStringForMeeting(meeting("123", "42", null), endpoint, DIAL_STYLE));
    }

    private static Meeting meeting(String meetingId, String passcode, MeetingType meetingType) {
        Meeting meeting = new Meeting();
        meeting.setMeetingId(meetingId);
        meeting.setPasscode(passcode);
        meeting.setMeetingType(meetingType);
        return meeting;
    }

    /**
     * Only the two templates matter for filling; the id is left unset.
     */
    private static DialStyle dialStyle() {
        DialStyle dialStyle = new DialStyle();
        dialStyle.setName("SIP URI");
        dialStyle.setFormatWithPasscode("{meetingid}.{passcode}@{host}");
        dialStyle.setFormatWithoutPasscode("{meetingid}@{host}");
        return dialStyle;
    }
}
