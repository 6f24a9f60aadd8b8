// Stand-in host, forms mode: reads form commands, one a line, and prints what the forms did after each.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class FormsHost {

    private final PrintStream out;

    public FormsHost(PrintStream out) {
        this.out = out;
    }

    public void run(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                return;
            }
            out.println("unknown command: " + line);
        }
    }
}
