// Stand-in for the sync server, run as java stubs/SyncServer.java PORT FILE. On loopback, it sends
// each connection FILE's lines, JSON documents, and an empty line, then appends to FILE the lines
// that the client sends and FILE lacks.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class SyncServer {
  public static void main(String[] args) throws IOException {
    Path file = Path.of(args[1]);
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      while (true) {
        Socket client = server.accept();
        new Thread(() -> serve(client, file)).start();
      }
    }
  }

  private static void serve(Socket client, Path file) {
    try (client) {
      OutputStream out = client.getOutputStream();
      synchronized (SyncServer.class) {
        for (String line : Files.readAllLines(file)) {
          out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
      out.write('\n');
      out.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        synchronized (SyncServer.class) {
          List<String> held = Files.readAllLines(file);
          if (!line.isEmpty() && !held.contains(line)) {
            held.add(line);
            Files.write(file, held);
          }
        }
      }
    } catch (IOException e) {
      System.err.println("SyncServer: " + e.getMessage());
    }
  }
}
