// Stand-in server: command-line entry, `java -jar bukkit-standin-1.0-server.jar [--port N] [--dir D]`.
package standin.server;

import java.io.*;
import java.nio.charset.StandardCharsets;

public final class Main {
  private Main() { }

  public static void main(String[] args) throws Exception {
    int port = 25565;
    File dir = new File(".");
    for (int i = 0; i < args.length; i += 2) {
      if (i + 1 < args.length && args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (i + 1 < args.length && args[i].equals("--dir")) {
        dir = new File(args[i + 1]);
      } else {
        System.err.println("Usage: java -jar bukkit-standin-1.0-server.jar [--port N] [--dir D]");
        System.exit(2);
      }
    }
    StandinServer server = new StandinServer(dir, port);
    try {
      server.start();
    } catch (Exception e) {
      e.printStackTrace();
      server.stop();
      System.exit(1);
    }
    System.out.println("Game port " + server.gamePort()
        + " open. Type commands; \"@player cmd\" runs as a player; \"stop\" to quit.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().equals("stop")) {
        server.stop();
        System.exit(0);
      }
      server.console(line);
    }
    // End of input: the server keeps running until the process is killed.
  }
}
