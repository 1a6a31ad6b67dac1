/*
 * Parses "major.minor.patch[-description]" strings into a SidecarVersion.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * "major.minor.patch", optionally followed by "-description", such as "1.0.2-beta"; null for
     * anything else.
     */
    public static SidecarVersion parseVersion(String version) {
        // The whole string must match, so "1.0" gives null, and the description keeps all after
        // the first hyphen: "1.0.2-rc-1" gives "rc-1".
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?").matcher(version);
        if (!matcher.matches()) {
            return null;
        }
        String description = matcher.group(4);
        // A missing description becomes "", and a digit run too long for an int makes parseInt
        // throw.
        return new SidecarVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)),
                description == null ? "" : description);
    }
}
