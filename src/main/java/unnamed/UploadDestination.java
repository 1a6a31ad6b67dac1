package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The "cct" upload backend: its endpoint and API key (which may be null), taking payloads as
 * proto or json.
 */
public final class UploadDestination {
    public static final Set supportedEncodings = new HashSet(Arrays.asList(new PayloadEncoding("proto"), new PayloadEncoding("json")));

    public final String endpoint;
    public final String apiKey;

    public UploadDestination(String endpoint, String apiKey) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
    }
}
