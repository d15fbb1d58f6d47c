/*
 * Stand-in for the host platform: the start. It reads a script of user actions, one a line, and prints on the
 * screen every effect that the host and the plug-ins have. Run: mvn -q compile exec:java -Dexec.args="SCRIPT"
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HostRunner {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("usage: HostRunner SCRIPT");
            return;
        }
        Path script = Paths.get(args[0]).toAbsolutePath();
        Host host = new Host(System.out, script.getParent());
        for (String line : Files.readAllLines(script)) {
            host.exec(line);
        }
    }
}
