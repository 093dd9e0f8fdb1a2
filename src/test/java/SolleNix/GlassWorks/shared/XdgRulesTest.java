/*
 * Checks three behaviours of the Linux desktop integration against a fresh temporary folder: the
 * Exec line written into a desktop link, the file name picked for an association entry, and the
 * MIME types gathered from filetypes elements. The exec and associate helpers wrap the calls under
 * test, and their results are read back through DesktopEntry. The anonymous GWShared supplies a
 * fixed installation directory. JUnit builds a new instance per test, so each test gets its own
 * folder from the constructor.
 */
package SolleNix.GlassWorks.shared;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.NodeList;

import SolleNix.Custom.X.DesktopEntry;
import SolleNix.Custom.X.MimeTypeSourceXML;
import SolleNix.Custom.X.SharedMimeData;
import SolleNix.Custom.X.XUtils;

/**
 * The rules the XDG integration rests on: the Exec a link gets, the numbered association
 * entries and the MIME types an association declares.
 */
public class XdgRulesTest {
    final File dir;
    /**
     * Fixed installation directory "/inst", the same prefix as the program and icon paths that
     * associate passes.
     */
    final GWShared gws=new GWShared() {
        public String getInstallationDirectory() {
            return "/inst";
        }

        public void setInstallationDirectory(String instdir) {
        }

        protected String getWelcomeText() {
            return "";
        }

        public void exit() {
        }
    };

    public XdgRulesTest() throws Exception {
        dir=Files.createTempDirectory("xdgrules").toFile();
    }

    String exec(String cmd,String mimetypes) throws Exception {
        // The program path holds a space, which the tests expect quoted in Exec, with "-v" as its
        // argument; cmd picks the launcher: empty runs the file directly, a shell path goes before
        // it, and a .desktop path lends its own Exec.
        File dl=XUtils.createDesktopLink(new File(dir,"a.desktop"),"A",new File("/opt/my app/run.sh"),"-v",null,null,null,cmd,mimetypes,false,false);
        return new DesktopEntry(dl).getValue("Exec");
    }

    @Test
    public void execRunsTheFileThroughTheChosenCommand() throws Exception {
        String prog="\"/opt/my app/run.sh\"";
        assertEquals(prog+" -v",exec("",null));
        assertEquals("/bin/sh "+prog+" -v",exec("/bin/sh",null));
        File viewer=new File(dir,"viewer.desktop");
        Files.write(viewer.toPath(),"[Desktop Entry]\nExec=viewer --open %U 100%%\n".getBytes(StandardCharsets.UTF_8));
        // The viewer's %U becomes the quoted program and its escaped 100%% stays as it is; because
        // a MIME type is given, %f is appended after the arguments.
        assertEquals("viewer --open "+prog+" 100%% -v %f",exec(viewer.getPath(),"text/plain"));
        Files.write(viewer.toPath(),"[Desktop Entry]\nExec=viewer\n".getBytes(StandardCharsets.UTF_8));
        // With no %U, the program follows the viewer's command.
        assertEquals("viewer "+prog+" -v",exec(viewer.getPath(),null));
    }

    String associate(String mimetypes) throws Exception {
        DesktopIntegration di=new DesktopIntegration(gws);
        // Forces the XDG route on Linux whatever host runs the test.
        di.xdg=true;
        di.os=DesktopIntegration.LINUX;
        return di.createAssociation(new File("/inst/ex.sh"),"ex",dir.getPath(),null,"Ex","",new String[] { "exa" },mimetypes,new String[0],"","Ex files","/inst/icon","/bin/sh","",new String[0],false,false,false,false).getName();
    }

    @Test
    public void associationEntriesAreNumberedPastAnotherEntry() throws Exception {
        Files.write(new File(dir,"ex.desktop").toPath(),"[Desktop Entry]\nName=Other\n".getBytes(StandardCharsets.UTF_8));
        // ex.desktop already belongs to another entry, so the association is written to
        // ex2.desktop.
        assertEquals("ex2.desktop",associate("application/x-a;"));
        // Run again with other types, it writes over its own entry
        assertEquals("ex2.desktop",associate("application/x-b;"));
        assertEquals("application/x-b;",new DesktopEntry(new File(dir,"ex2.desktop")).getValue("MimeType"));
        assertEquals("Other",new DesktopEntry(new File(dir,"ex.desktop")).getValue("Name"));
    }

    @Test
    public void omittedTypesAreLeftOutAndKnownExtensionsKeepTheirType() throws Exception {
        String[] known=SharedMimeData.getMimeType("txt");
        // Skipped when the shared MIME data has no type for txt.
        Assume.assumeTrue(known.length>0);
        String xml="<a><filetypes extensions=\"exa\" mimetype=\"application/x-a\"/><filetypes extensions=\"txt;zzb;zzc\"/></a>";
        NodeList filetypes=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("filetypes");
        MimeTypeSourceXML pkg=new MimeTypeSourceXML();
        // exa's declared type application/x-a and the extension .zzc are both omitted; txt keeps
        // its known type, and zzb, which has none, gets application/x-zzb.
        assertEquals(known[0]+";application/x-zzb;",gws.processMimeData(pkg,filetypes,new String[] { "application/x-a",".zzc" }));
        File saved=new File(dir,"p.xml");
        pkg.save(saved);
        String text=new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8);
        // The saved package declares txt under its known type and includes zzb, while the omitted
        // entries are absent.
        assertTrue(text,text.contains("type=\""+known[0]+"\"")&&text.contains("*.txt")&&text.contains("*.zzb"));
        assertFalse(text,text.contains("x-a\"")||text.contains("zzc"));
    }
}
