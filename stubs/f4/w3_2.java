// Stand-in for the obfuscated replication library's conflict resolver: given a document's local and
// remote JSON text, it answers the JSON text to save.
package f4;

public interface w3_2 {
  String a(String documentId, String localDocument, String remoteDocument);
}
