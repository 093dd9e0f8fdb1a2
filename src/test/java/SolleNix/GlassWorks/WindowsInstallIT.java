/*
 * Runs the example installer with os.name set to Windows 10 so it takes its Windows branches. It
 * reads the expected shortcuts and registry values from properties files under home/WinUtils, then
 * uninstalls through the installed setup jar. A second case sets os.name to Mac OS X and checks
 * that a file association sharing a link's arguments goes into that link's application bundle. The
 * preferences factory is fixed to the file-based one so preferences land in the scratch roots
 * Scratch sets.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * The Windows branches of a silent install, run through the WinUtils stand-in, and -uninstall of
 * the setup program undoing them; the macOS bundles of a console install.
 */
public class WindowsInstallIT {
    /**
     * The three JVM options in the order args uses: OS name, preferences factory, then -jar so the
     * jar path follows.
     */
    static final String[] WIN= { "-Dos.name=Windows 10","-Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory","-jar" };
    /**
     * HKLM ends in a backslash so keys are built by plain concatenation; EXA is the key for the
     * .exa extension, and PROGID is the ProgID it must map to.
     */
    static final String HKLM="HKEY_LOCAL_MACHINE\\Software\\",EXA=HKLM+"Classes\\.exa",PROGID="Example.example.sh.GlassWorks";

    /**
     * Reads the properties-format files written for links and for the registry.
     */
    static Properties props(File f) throws Exception {
        Properties p=new Properties();
        try(Reader r=new FileReader(f)) {
            p.load(r);
        }
        return p;
    }

    /**
     * Uses the absolute path because Scratch starts java in its scratch folder, where the relative
     * INSTALLER path would not resolve.
     */
    String[] args(File jar,String option) {
        return new String[] { WIN[0],WIN[1],WIN[2],jar.getAbsolutePath(),option };
    }

    @Test
    public void silentInstallThenUninstall() throws Exception {
        Scratch s=new Scratch();
        String out=s.run("",args(Scratch.INSTALLER,"-silent"));
        // With Windows chosen, the system locations for program files, the all-users Start Menu
        // and the registry all sit under home/WinUtils.
        File base=new File(s.home,"WinUtils"),inst=new File(base,"Program Files/Example");
        File menu=new File(base,"All Users/Start Menu/Programs/Example"),registry=new File(base,"registry.properties");
        assertTrue(out,new File(inst,"bin/example.sh").isFile());

        // The link runs the example's open command for .sh; the setup link carries the setup icon
        Properties lnk=props(new File(menu,"Example.lnk"));
        assertEquals("/bin/sh",lnk.getProperty("target"));
        assertEquals("Shows an example document",lnk.getProperty("description"));
        assertEquals(new File(inst,"gwsetup.ico").getPath(),props(new File(menu,"Example_setup.lnk")).getProperty("icon"));

        Properties reg=props(registry);
        assertEquals(PROGID,reg.getProperty(EXA));
        assertEquals("/bin/sh \"%1\" %*",reg.getProperty(HKLM+"Classes\\"+PROGID+"\\shell\\open\\command"));
        // The value name follows the | after the key path, as in the Uninstall key below.
        assertEquals("/bin/sh",reg.getProperty(HKLM+"Microsoft\\Windows\\CurrentVersion\\Run|Example Startup"));
        // Only the end is checked, so whatever launcher command precedes the quoted jar path is
        // allowed.
        assertTrue(reg.getProperty(HKLM+"Microsoft\\Windows\\CurrentVersion\\Uninstall\\Example|UninstallString").endsWith("Example_setup.jar\""));

        out=s.run("",args(new File(inst,"Example_setup.jar"),"-uninstall"));
        assertTrue(out,out.contains("uninstalled successfully"));
        assertFalse(inst.exists());
        assertFalse(new File(menu,"Example.lnk").exists());
        // An empty registry file after uninstall means every key written during install was
        // removed.
        assertTrue(props(registry).isEmpty());
    }

    @Test
    public void macAssociationJoinsItsLinkBundle() throws Exception {
        Scratch s=new Scratch();
        ByteArrayOutputStream app=new ByteArrayOutputStream();
        Manifest mf=new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version","1.0");
        // A jar holding only a manifest is enough to be installed as app.jar and linked.
        new JarOutputStream(app,mf).close();
        Map<String,byte[]> m=new HashMap<String,byte[]>();
        m.put("%inst%/lib/app.jar",app.toByteArray());
        // Inserts, first in the Default group, one installation file carrying both a menu link and
        // an association with the same name and arguments.
        m.put("gwscript",Scratch.gwscript().replace("<group data=\"Default\">","<group data=\"Default\"><installationfile installpath=\"%inst%/lib/app.jar\">"
            +"<link name=\"App\" arguments=\"--open\" linkpath=\"App\" icon=\"\" description=\"\" categories=\"\" location=\"menu\"/>"
            +"<association name=\"App\" arguments=\"--open\" filetypedescription=\"Apa\" description=\"\" icon=\"\"><filetypes extensions=\"apa\"/></association></installationfile>").getBytes());
        // WIN[1] keeps the file-based preferences; the nine input lines answer y twice and take
        // the defaults for the rest.
        s.run("y\ny\n\n\n\n\n\n\n\n","-Dos.name=Mac OS X",WIN[1],"-jar",s.installer("mac.jar",m).getPath(),"-headless");
        // The association has the link's arguments, so it goes into the link's bundle
        File apps=new File(s.home,"Applications");
        assertTrue(Scratch.read(new File(apps,"App.app/Contents/Info.plist")).contains("<string>apa</string>"));
        // No separate bundle for the association may exist once it has merged into the link's
        // bundle.
        assertFalse(new File(apps,".app_App.app").exists());
    }
}
