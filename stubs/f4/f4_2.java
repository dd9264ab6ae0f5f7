// Stand-in for the obfuscated replication library's URL endpoint.
package f4;

import java.net.URI;

public record f4_2(URI a) {
}
