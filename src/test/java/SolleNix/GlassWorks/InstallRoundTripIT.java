/*
 * Builds an installer whose gwscript renames the example to GWRoundTrip and installs it silently.
 * It checks the installed files and a preferences entry, then runs the installed setup jar with
 * -uninstall and checks that both are gone. The test is skipped unless /usr/local/share is
 * writable. The finally block deletes the install folder with rm -rf even when an assertion fails,
 * so a failed run leaves nothing behind for the next one.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

/** Silent install, then -uninstall. A silent install goes system-wide into /usr/local/share (skipped where that is not writable). */
public class InstallRoundTripIT {
    @Test
    public void silentInstallThenUninstall() throws Exception {
        Assume.assumeTrue(new File("/usr/local/share").canWrite());
        Scratch s=new Scratch();
        File jar=s.installer("rt.jar",Collections.singletonMap("gwscript",Scratch.gwscript().replace("\"Example\"","\"GWRoundTrip\"").getBytes(StandardCharsets.UTF_8)));
        File folder=new File("/usr/local/share/GWRoundTrip");
        // This path lies under the prefs/sys folder that Scratch passes as
        // java.util.prefs.systemRoot, so the system-wide install is expected to record itself in
        // scratch preferences.
        File entry=new File(s.dir,"prefs/sys/.systemPrefs/SolleNix/GlassWorks/InstallationData/GWRoundTrip");
        try {
            String out=s.run("","-jar",jar.getPath(),"-silent");
            assertTrue(out,out.contains("The installation is complete."));
            for(String f:new String[] { "bin/example.sh","doc/manual.txt","GWRoundTrip_setup.jar","gwscript" }) assertTrue(f,new File(folder,f).isFile());
            assertTrue(entry.isDirectory());
            out=s.run("","-jar",new File(folder,"GWRoundTrip_setup.jar").getPath(),"-uninstall");
            assertTrue(out,out.contains("GWRoundTrip1.0 was uninstalled successfully."));
            assertFalse(folder.exists());
            assertFalse(entry.exists());
        } finally {
            new ProcessBuilder("rm","-rf",folder.getPath()).start().waitFor();
        }
    }
}
