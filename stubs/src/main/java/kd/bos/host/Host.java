// Stand-in host, the program's start: "forms" reads form commands from standard input, "web" serves the web actions
// on 127.0.0.1. Each --data FILE is a SQL script run on the database after its own tables are made.
package kd.bos.host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<File> data = new ArrayList<>();
        String mode = null;
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i]) && i + 1 < args.length) {
                data.add(new File(args[++i]));
            } else {
                mode = args[i];
            }
        }
        HostSettings.get("web.port");
        for (File file : data) {
            DB.runScript(file);
        }
        if ("web".equals(mode)) {
            WebHost web = new WebHost(HostSettings.getInt("web.port", 8090)).start();
            System.out.println("web host on http://127.0.0.1:" + web.getPort() + "/");
            web.join();
        } else if ("forms".equals(mode)) {
            new FormsHost(System.out).run(System.in);
        } else {
            System.err.println("usage: Host forms|web [--data FILE ...]");
            System.exit(2);
        }
    }
}
