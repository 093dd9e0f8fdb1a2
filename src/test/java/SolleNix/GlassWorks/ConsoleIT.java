package SolleNix.GlassWorks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** The console installer and setup program, answers piped in one a line. */
public class ConsoleIT {
    static final String INSTALLER=Scratch.INSTALLER.getAbsolutePath();

    @Test
    public void consoleInstall() throws Exception {
        Scratch s=new Scratch();
        File typed=new File(s.home,"Typed");
        // per user, license, groups (a word, a number out of range, Documentation off, done),
        // folder, associations (.exb off, done), startup (off, done), menu links
        String out=s.run("y\ny\nfoo\n7\n0\n1\n"+typed+"\n1\n2\n0\n1\ny\n","-jar",INSTALLER,"-headless");
        assertEquals(out,2,out.split("Invalid answer, please try again.",-1).length-1);
        assertTrue(out,new File(typed,"bin/example.sh").isFile());
        assertTrue(new File(typed,"Example_setup.jar").isFile());
        assertFalse(new File(typed,"doc").exists());
        assertFalse(new File(s.config,"autostart/example.sh.desktop").exists());
        assertFalse(Scratch.read(new File(s.data,"mime/packages/Example.xml")).contains("x-exb"));
        assertTrue(new File(s.dir,"prefs/user/.java/.userPrefs/SolleNix/GlassWorks/InstallationData/Example").isDirectory());

        // declining the license ends the installer
        s=new Scratch();
        out=s.run("y\nn\n","-jar",INSTALLER,"-headless");
        assertFalse(out,new File(s.home,"Example").exists());

        // an installer whose gwscript is not XML prints the error and ends
        File bad=s.installer("bad.jar",Collections.singletonMap("gwscript","not xml".getBytes(StandardCharsets.UTF_8)));
        assertTrue(s.run("","-jar",bad.getPath()).contains("Content is not allowed in prolog."));
    }

    @Test
    public void consoleSetup() throws Exception {
        Scratch s=new Scratch();
        s.run("y\ny\n\n\n\n\ny\n","-jar",INSTALLER,"-headless");
        File folder=new File(s.home,"Example"), setup=new File(folder,"Example_setup.jar"), autostart=new File(s.config,"autostart/example.sh.desktop");
        assertTrue(autostart.isFile());
        // Startup page: uncheck, done; Uninstall declined; then the input ends at the menu
        String out=s.run("2\n0\n\n3\nn\n","-jar",setup.getPath(),"-headless");
        assertEquals(out,3,out.split("Choose what to do:",-1).length-1);
        assertFalse(out,out.contains("Exception"));
        assertFalse(autostart.exists());
        assertTrue(setup.isFile());
        assertTrue(Scratch.read(new File(folder,"gwscript")).contains("omit=\"true\""));

        // a setup jar beside an unreadable gwscript prints the error, ends and leaves the file
        File broken=s.folder("broken");
        Files.copy(setup.toPath(),new File(broken,"Example_setup.jar").toPath());
        Files.write(new File(broken,"gwscript").toPath(),"not xml".getBytes(StandardCharsets.UTF_8));
        assertTrue(s.run("","-jar",new File(broken,"Example_setup.jar").getPath(),"-headless").contains("Content is not allowed in prolog."));
        assertEquals("not xml",Scratch.read(new File(broken,"gwscript")));

        out=s.run("3\ny\n","-jar",setup.getPath(),"-headless");
        assertTrue(out,out.contains("Example1.0 was uninstalled successfully."));
        assertFalse(folder.exists());
    }
}
