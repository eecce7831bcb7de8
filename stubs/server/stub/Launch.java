/*
 * The start command's entry: the stub servers, then MicroEmulator's window with the app's JAD,
 * in one JVM that uses the stub as its proxy. The stub ends when the emulator does.
 */
package stub;

import java.io.File;
import java.nio.file.Files;

public class Launch {

    public static void main(String[] args) throws Exception {
        File jad = new File(args[0]);
        Stub stub = new Stub(Integer.getInteger("stub.port", 18080), new File(System.getProperty("stub.seed", "stubs/seed.json")),
                System.getProperty("stub.version", jadVersion(jad)));
        stub.useAsProxy();
        PhoneHttp.install();
        org.microemu.app.Main.main(new String[] {jad.toURI().toString()});
    }

    /** The MIDlet-Version that the JAD declares. */
    public static String jadVersion(File jad) throws Exception {
        for (String line : Files.readAllLines(jad.toPath())) {
            if (line.startsWith("MIDlet-Version:")) return line.substring(15).trim();
        }
        return "";
    }
}
