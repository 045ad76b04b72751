/*
 * Holds a meeting's pair of dial string templates: the generator fills one template with a
 * meeting's ID, passcode and the bridge host. Which template it uses depends on whether the
 * meeting has a passcode.
 */
package vc.bjn.catalyst.data.entity;

/**
 * A dial string template, with the variables {@code {meetingid}}, {@code {passcode}} and {@code {host}}.
 */
public class DialStyle {

    private String id;
    private String name;
    private String formatWithPasscode;
    private String formatWithoutPasscode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormatWithPasscode() {
        return formatWithPasscode;
    }

    public void setFormatWithPasscode(String formatWithPasscode) {
        this.formatWithPasscode = formatWithPasscode;
    }

    public String getFormatWithoutPasscode() {
        return formatWithoutPasscode;
    }

    public void setFormatWithoutPasscode(String formatWithoutPasscode) {
        this.formatWithoutPasscode = formatWithoutPasscode;
    }
}
