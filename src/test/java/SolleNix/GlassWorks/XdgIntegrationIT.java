/*
 * Builds a scratch XDG setup with a system MIME type for *.txt, a viewer for it and an Office
 * menu. It then installs a rewritten example per user on the console and checks the desktop
 * entries, MIME package, merged menu and autostart file it writes. Each of these files is expected
 * to be named in the installed gwscript. The setup program then turns the startup item off, and
 * the uninstall must remove the entries, package and menu and clear the example from globs2.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The XDG desktop integration a per-user console install writes, the setup program's Startup
 * page and the uninstall that takes it all away again.
 */
public class XdgIntegrationIT {
    static void write(File f,String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(),text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns desktop-file-validate's output, or an empty string where the tool is missing, so the
     * error check passes there.
     */
    static String validate(File f) throws Exception {
        if(!new File("/usr/bin/desktop-file-validate").canExecute()) return "";
        Process p=new ProcessBuilder("desktop-file-validate",f.getPath()).redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
    }

    @Test
    public void installWritesTheIntegrationAndUninstallRemovesIt() throws Exception {
        Scratch s=new Scratch();
        // An installed viewer for *.txt, and a menu that already shows Office
        write(new File(s.sysdata,"mime/packages/t.xml"),"<mime-info xmlns=\"http://www.freedesktop.org/standards/shared-mime-info\"><mime-type type=\"text/plain\"><glob pattern=\"*.txt\"/></mime-type></mime-info>");
        assertEquals(0,new ProcessBuilder("update-mime-database",new File(s.sysdata,"mime").getPath()).start().waitFor());
        write(new File(s.sysdata,"applications/viewer.desktop"),"[Desktop Entry]\nType=Application\nName=Viewer\nExec=viewer --open %U\nMimeType=text/plain;\n");
        // The system menu already shows Office, which the merged menu is expected to leave out.
        write(new File(s.sysconfig,"menus/applications.menu"),"<Menu><Name>Applications</Name><Menu><Name>Office</Name><Include><Category>Office</Category></Include></Menu></Menu>");
        // Adds open commands for gz and tar.gz, and gives the example MIME type an alias, a parent
        // type and an XML root rule. It also adds two menu links: Manual for a .txt file with user
        // categories, and Data for a .tar.gz file.
        String gw=Scratch.gwscript()
            .replace("<extensions data=\"jar\">","<extensions data=\"gz\"><opencommands commandstring=\"gunzip -c\"/></extensions><extensions data=\"tar.gz\"><opencommands commandstring=\"tar xzf\"/></extensions><extensions data=\"jar\">")
            .replace("mimetype=\"application/x-example-document\">","mimetype=\"application/x-example-document\" alias=\"application/x-exa\" subclassof=\"text/plain\"><rootxml namespace=\"urn:ex\" localname=\"doc\"/>")
            .replace("<installationfile installpath=\"%inst%/doc/manual.txt\"/>","<installationfile installpath=\"%inst%/doc/manual.txt\"><link name=\"Manual\" arguments=\"\" linkpath=\"Manual\" icon=\"%inst%/gwsetup\" description=\"The manual\" categories=\"Office;\" usercategories=\"Education;\" location=\"menu\"/></installationfile>"
                +"<installationfile installpath=\"%inst%/lib/data.tar.gz\"><link name=\"Data\" arguments=\"\" linkpath=\"Data\" icon=\"%inst%/gwsetup\" description=\"The data\" categories=\"Utility;\" location=\"menu\"/></installationfile>");
        Map<String,byte[]> entries=new HashMap<String,byte[]>();
        entries.put("gwscript",gw.getBytes(StandardCharsets.UTF_8));
        // One zero byte is enough, since only the data file's name and extension matter here.
        entries.put("%inst%/lib/data.tar.gz",new byte[1]);
        // Current user, license, components, folder, .exb toggled off, startup, menu links
        s.run("y\ny\n\n\n1\n\n\ny\n","-jar",s.installer("x.jar",entries).getPath(),"-headless");

        File inst=new File(s.home,"Example");
        String installed=Scratch.read(new File(inst,"gwscript"));
        File apps=new File(s.data,"applications/Example");
        File mimepkg=new File(s.data,"mime/packages/Example.xml");
        File menu=new File(s.config,"menus/applications-merged/Example.menu");
        File autostart=new File(s.config,"autostart/example.sh.desktop");
        String sh=new File(inst,"bin/example.sh").getPath();
        // Lines each desktop file must contain. manual.desktop takes Education from usercategories
        // over categories, and its Exec comes from the viewer's text/plain entry. data.desktop
        // uses the tar.gz command, not the gz one, so the longer extension wins.
        String[][] expected={
            { "example.desktop","Categories=Utility;","Exec=/bin/sh "+sh+" %f","MimeType=application/x-example-document;\n" },
            { "example2.desktop","Exec=/bin/sh "+sh+" %f","MimeType=application/x-example-document;\n" },
            { "manual.desktop","Categories=Education;","Exec=viewer --open "+new File(inst,"doc/manual.txt") },
            { "data.desktop","Exec=tar xzf "+new File(inst,"lib/data.tar.gz") },
            { "Example_setup.jar.desktop","Icon="+new File(inst,"gwsetup.png"),"Exec=java -jar "+new File(inst,"Example_setup.jar") } };
        for(String[] e:expected) {
            File f=new File(apps,e[0]);
            String entry=Scratch.read(f);
            for(int i=1;i<e.length;i++) assertTrue(e[0]+" lacks "+e[i]+":\n"+entry,entry.contains(e[i]));
            // The validator's output is the failure message, and any text containing error fails.
            assertFalse(validate(f),validate(f).contains("error"));
            // Each entry's path is expected in quotes in the installed gwscript.
            assertTrue(installed.contains("\""+f+"\""));
        }
        String pkg=Scratch.read(mimepkg);
        // Each rule must appear in the package: the .exa glob, a magic match, the alias, the
        // parent type, the comment and the XML root.
        for(String rule:new String[] { "<glob pattern=\"*.exa\"/>","<match offset=\"0\" type=\"string\" value=\"EXAMPLE\"/>","<alias type=\"application/x-exa\"/>","<sub-class-of type=\"text/plain\"/>","<comment>Example document</comment>","<root-XML localName=\"doc\" namespaceURI=\"urn:ex\"/>" }) assertTrue(pkg,pkg.contains(rule));
        // The .exb extension was toggled off during install, so nothing of it may appear.
        assertFalse(pkg,pkg.contains("exb"));
        // globs2 shows that the user MIME database was rebuilt after the package was written.
        assertTrue(Scratch.read(new File(s.data,"mime/globs2")).contains("application/x-example-document:*.exa"));
        String menuxml=Scratch.read(menu);
        // Utility and Education come from the links, while Office stays out because the system
        // menu already has it.
        assertTrue(menuxml.contains("<Category>Utility</Category>")&&menuxml.contains("<Category>Education</Category>")&&!menuxml.contains("Office"));
        assertTrue(Scratch.read(autostart).contains("example.sh --startup"));
        for(File f:new File[] { mimepkg,menu,autostart }) assertTrue(installed.contains("\""+f+"\""));

        // The setup program's Startup page with the item unchecked
        s.run("2\n0\n1\n4\n","-jar",new File(inst,"Example_setup.jar").getPath(),"-headless");
        // The setup run with the startup item unchecked is expected to delete the autostart file
        // at once.
        assertFalse(autostart.exists());

        s.run("","-jar",new File(inst,"Example_setup.jar").getPath(),"-uninstall");
        String[] left=apps.list();
        // list returns null when the folder itself is gone, so both a removed and an empty folder
        // pass.
        assertTrue(left==null||left.length==0);
        assertFalse(mimepkg.exists()||menu.exists());
        // The rebuilt user MIME database must no longer mention the example type.
        assertFalse(Scratch.read(new File(s.data,"mime/globs2")).contains("example"));
    }
}
