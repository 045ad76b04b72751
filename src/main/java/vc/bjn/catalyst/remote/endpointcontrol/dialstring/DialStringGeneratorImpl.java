/*
 * Builds the string an endpoint dials to join a meeting by filling {meetingid}, {passcode} and
 * {host} placeholders in a dial-style template. getDialStringForMeeting asks the bridge selection
 * service for a bridge address and hands off to getDialString, which takes one of two paths.
 * Multi-vendor meeting types get a template built in code with no host. All other types use the
 * caller's DialStyle and, for IP-address endpoints, first turn the bridge hostname into an IP by
 * DNS or by a fixed fallback table. Whether the with- or without-passcode template is used depends
 * only on whether the passcode is null.
 */
package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import static com.google.common.net.InetAddresses.forString;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * Shared code to generate dial strings based on a dial string template system.
 * Supports IP addresses for bridges that have not been configured with DNS.
 */
@Component
public class DialStringGeneratorImpl implements DialStringGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGeneratorImpl.class);

    /**
     * Best-guess IP addresses for commonly dialed bridges, keyed by hostname, used as a last resort when the
     * bridge hostname cannot be resolved.
     */
    private static final Map<String, InetAddress> FALLBACK_BRIDGE_IP_ADDRESSES = generateFallbackIpAddressMap();

    @Autowired
    private BridgeSelectionService bridgeSelectionService;

    @Override
    public String getDialString(String bridgeAddress, Meeting meeting, DialStyle dialStyle, AddressStyle addressStyle) {
        // With no meeting there is nothing to dial, so null is returned instead of throwing;
        // callers must handle null.
        if (meeting == null) {
            return null;
        }
        String meetingId = meeting.getMeetingId();
        String passcode = meeting.getPasscode();
        MeetingType meetingType = meeting.getMeetingType();

        // hasText rejects null, empty and whitespace-only IDs, so a returned dial string never
        // lacks its meeting ID.
        if (!StringUtils.hasText(meetingId)) {
            return null;
        }

        String dialString;
        // Multi-vendor types ignore the given bridge address, dial style and address style
        // entirely.
        if (meetingType != null && meetingType.isMultiVendor()) {
            dialString = overrideMultiVendorDialString(meetingId, passcode, meetingType);
        } else {
            // Only IP_ADDRESS rewrites the host; any other style, including null, keeps the bridge
            // address exactly as given.
            if (AddressStyle.IP_ADDRESS.equals(addressStyle)) {
                bridgeAddress = resolveAddressToIP(bridgeAddress);
            }
            // A null passcode picks the without-passcode format; an empty passcode still counts as
            // present and picks the with-passcode format.
            final String dialStringPattern = getDialStringPattern(dialStyle, passcode != null);
            dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, bridgeAddress);
            LOGGER.info("Dial string to be used for bridge {} with meetingId {} and dialStyle {} is {}",
                    bridgeAddress, meetingId, dialStyle.getName(), dialString);
        }

        return dialString;
    }

    @Override
    public String getDialStringForMeeting(Meeting meeting, Endpoint endpoint, DialStyle dialStyle) {
        // The endpoint must be non-null, because its address style is read after the bridge
        // lookup.
        String bridgeAddress = bridgeSelectionService.lookupBridgeAddress(endpoint, meeting);
        return getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
    }

    private String overrideMultiVendorDialString(String meetingId, String passcode, MeetingType meetingType) {
        DialStyle dialStyle = new DialStyle();
        switch (meetingType) {
            case ZOOM:
                dialStyle.setId("ZOOM");
                dialStyle.setName("ZOOM");
                dialStyle.setFormatWithPasscode("{meetingid}.{passcode}@zoomcrc.com");
                dialStyle.setFormatWithoutPasscode("{meetingid}@zoomcrc.com");
                break;
            case WEBEX:
                dialStyle.setId("WEBEX");
                dialStyle.setName("WEBEX");
                // Both WEBEX formats are identical, so the passcode never appears; ID 987 gives
                // 987webex.com.
                dialStyle.setFormatWithPasscode("{meetingid}webex.com");
                dialStyle.setFormatWithoutPasscode("{meetingid}webex.com");
                break;
            default:
                break;
        }
        final String dialStringPattern = getDialStringPattern(dialStyle, passcode != null);
        // No host is passed, since neither template above contains {host}.
        final String dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, null);
        LOGGER.info("Dial string to be used for meetingType {} with meetingId {} and dialStyle {} is {}",
                meetingType, meetingId, dialStyle.getName(), dialString);

        return dialString;
    }

    /**
     * Resolves the hostname to an IP address. If resolution fails, a static mapping of hostname to IP address
     * is tried for well-known bridges.
     *
     * @param hostname hostname presumably with DNS challenges
     * @return an IP address, or the hostname if nothing else can be done
     */
    private String resolveAddressToIP(String hostname) {
        try {
            // An IP literal passes through unchanged; a hostname is looked up by DNS, which can
            // block until the resolver answers or times out.
            return InetAddress.getByName(hostname).getHostAddress();
        } catch (UnknownHostException e) {
            // The table is consulted only after resolution fails, and it is keyed by the exact
            // hostname string, so any other spelling of the name finds nothing.
            InetAddress fallbackAddress = FALLBACK_BRIDGE_IP_ADDRESSES.get(hostname);

            String fallback;
            if (fallbackAddress != null) {
                fallback = fallbackAddress.getHostAddress();
                LOGGER.warn("Failed to resolve bridge address {} while generating dial string, falling back to {}. "
                        + "Check the DNS settings and resolver on your Listener Service's host.", hostname, fallback);
            } else {
                // With no table entry the hostname itself is returned, so the dial string still
                // has a host, just not an IP.
                fallback = hostname;
                LOGGER.error("Failed to resolve bridge address {} while generating dial string, and no fallback IP addresses "
                        + "were found, so returning {} despite the Endpoint being configured to use an IP address. "
                        + "Check the DNS settings and resolver on your Listener Service's host.", hostname, fallback);
            }
            return fallback;
        }
    }

    private String getDialStringPattern(DialStyle dialStyle, boolean meetingHasPasscode) {
        return meetingHasPasscode ? dialStyle.getFormatWithPasscode() : dialStyle.getFormatWithoutPasscode();
    }

    private String replaceTemplateVariables(String pattern, String meetingId, String passcode, String bridgeAddress) {
        // Placeholders are replaced in the order meetingid, passcode, host, each across the whole
        // pattern. replaceAll treats $ and backslash in a replacement as group syntax, so the
        // values must not contain them.
        return pattern
                .replaceAll("\\{meetingid\\}", meetingId)
                .replaceAll("\\{passcode\\}", passcode)
                .replaceAll("\\{host\\}", bridgeAddress);
    }

    /**
     * Built once when the class loads; forString parses literal IPs without any DNS lookup, so
     * building the table never touches the network.
     */
    private static Map<String, InetAddress> generateFallbackIpAddressMap() {
        return ImmutableMap.<String, InetAddress>builder()
                .put("bridge.example", forString("203.0.113.10"))
                .put("sip.bridge.example", forString("203.0.113.11"))
                .put("a.bridge.example", forString("203.0.113.12"))
                .put("bl1.q1.bridge-dev.example", forString("203.0.113.13"))
                .put("teams.bridge.example", forString("203.0.113.14"))
                .put("teams-stage.bridge.example", forString("203.0.113.15"))
                .build();
    }
}
