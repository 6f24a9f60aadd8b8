package kd.bos.host;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/** Shared test helpers: drive FormsHost with commands and look at what it printed. */
public final class HostKit {

    private HostKit() {
    }

    public static FormsHost forms() {
        return new FormsHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Runs the commands one by one; answers the lines printed by the last. */
    public static List<String> run(FormsHost host, String... commands) {
        List<String> lines = null;
        for (String command : commands) {
            lines = host.execute(command);
        }
        return lines;
    }

    /** The first line starting with the prefix. */
    public static String line(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseGet(() -> fail("no line " + prefix + " in " + lines));
    }
}
