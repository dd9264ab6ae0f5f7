// Stand-in for the obfuscated replication library's database change: the database and the ids saved.
package f4;

import java.util.List;

public record l1_2(k1_2 a, List<String> b) {
}
