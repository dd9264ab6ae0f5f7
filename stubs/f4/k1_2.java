// Stand-in for the obfuscated replication library's database: documents by id as JSON text;
// saving one tells each change listener.
package f4;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class k1_2 {
  private final String name;
  private final Map<String, String> documents = new ConcurrentHashMap<>();
  private final List<n2_2> listeners = new CopyOnWriteArrayList<>();

  public k1_2(String name) {
    this.name = name;
  }

  public String M1() {
    return name;
  }

  public n2_2 u(Consumer<Object> listener) {
    n2_2 token = new n2_2(listener);
    listeners.add(token);
    return token;
  }

  public void V1(n2_2 token) {
    listeners.remove(token);
  }

  /** Saves a document's JSON text under its id. */
  public void W1(String id, String json) {
    documents.put(id, json);
    for (n2_2 token : listeners) {
      ((Consumer<Object>) token.a()).accept(new l1_2(this, List.of(id)));
    }
  }

  public String R1(String id) {
    return documents.get(id);
  }

  public List<String> K1() {
    return new ArrayList<>(documents.keySet());
  }
}
