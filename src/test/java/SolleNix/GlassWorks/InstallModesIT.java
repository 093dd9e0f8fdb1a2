/*
 * Runs installer jars in separate JVMs through Scratch, feeding console answers one a line, and
 * checks the files, menu entries and preferences they leave behind. The example installer is used
 * as it is, or rebuilt by jar from a gwscript changed with string replacements and extra entries.
 * child turns that script into a product whose parent is Example. The tests cover a config file
 * from an earlier installation, a child installed beside its parent, reinstalls over shared and
 * newer files, a master file of product folders, and Pack200, pointer and renamed entries.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Test;

/** Installer modes: config file, child installation, reinstall, master file, packed and pointer files. */
public class InstallModesIT {
    /**
     * Prefixes "-jar" and the jar's absolute path to the extra arguments, so
     * run(s,"",child,"-silent") runs "-jar <child> -silent" with empty input.
     */
    static String run(Scratch s,String in,File jar,String... args) throws Exception {
        String[] a=new String[args.length+2];
        a[0]="-jar";
        a[1]=jar.getAbsolutePath();
        System.arraycopy(args,0,a,2,args.length);
        return s.run(in,a);
    }

    static File jar(Scratch s,String name,String script,Object... entries) throws Exception {
        Map<String,byte[]> m=new HashMap<String,byte[]>();
        m.put("gwscript",script.getBytes("UTF-8"));
        // Entries come as name and content pairs at even and odd positions; String content is
        // stored as UTF-8, and a later pair with the same name, even "gwscript", replaces the
        // earlier one.
        for(int i=0;i<entries.length;i+=2) m.put((String)entries[i],entries[i+1] instanceof String?((String)entries[i+1]).getBytes("UTF-8"):(byte[])entries[i+1]);
        return s.installer(name,m);
    }

    static File child(Scratch s) throws Exception {
        // Each replace only changes something when Scratch.gwscript holds that exact tag text; the
        // result names ExChild, has Example as parent, installs into plug and has an empty menu
        // folder.
        return jar(s,"child.jar",Scratch.gwscript().replace("<name data=\"Example\"/>","<name data=\"ExChild\"/>").replace("<parent data=\"\"/>","<parent data=\"Example\"/>")
            .replace("<defaultdirectory data=\"Example\"/>","<defaultdirectory data=\"plug\"/>").replace("<menufolder data=\"Example\"/>","<menufolder data=\"\"/>"));
    }

    @Test
    public void configFileThenChild() throws Exception {
        Scratch a=new Scratch(),b=new Scratch();
        File ex=new File(a.home,"apps/Ex");
        // per user, no manual, no .exb, no startup item, no menu links
        run(a,"y\ny\n0\n\n"+ex+"\n1\n\n0\n\nn\n",Scratch.INSTALLER,"-headless");
        // The gwscript left in the installation folder serves as a config file for the second
        // scratch area: a's paths become b's, and the InstallationData menu folder becomes MyMenu,
        // which the menu checks below expect.
        String cfg=Scratch.read(new File(ex,"gwscript")).replace(a.dir.getPath(),b.dir.getPath())
            .replace("<menufolder data=\"Example\"/></InstallationData>","<menufolder data=\"MyMenu\"/></InstallationData>");
        File cf=new File(b.folder("cfg"),"gwscript");
        // With the version changed to 2.0 the installer must reject the file as an invalid config
        // file and create no apps folder.
        Files.write(cf.toPath(),cfg.replace("<version data=\"1.0\"/>","<version data=\"2.0\"/>").getBytes("UTF-8"));
        File child=child(b);
        // Before Example is installed in b, the silent child must refuse with "Example is not
        // installed".
        assertTrue(run(b,"",child,"-silent").contains("Example is not installed"));
        assertTrue(run(b,"",Scratch.INSTALLER,cf.getPath()).contains("Invalid config file"));
        assertFalse(new File(b.home,"apps").exists());

        Files.write(cf.toPath(),cfg.getBytes("UTF-8"));
        assertFalse(run(b,"",Scratch.INSTALLER,cf.getPath()).contains("Type"));
        ex=new File(b.home,"apps/Ex");
        assertTrue(new File(ex,"bin/example.sh").exists());
        // The choices stored in the config carry over without prompts: no doc folder, no autostart
        // folder, a MyMenu entry with the example MIME type but not x-exb, and no link for the
        // setup jar.
        assertFalse(new File(ex,"doc").exists());
        assertFalse(new File(b.config,"autostart").exists());
        File menu=new File(b.data,"applications/MyMenu");
        String desktop=Scratch.read(new File(menu,"example.desktop"));
        assertTrue(desktop.contains("x-example-document")&&!desktop.contains("x-exb"));
        assertFalse(new File(menu,"Example_setup.jar.desktop").exists());
        assertTrue(new File(b.dir,"prefs/user/.java/.userPrefs/SolleNix/GlassWorks/InstallationData/Example").isDirectory());

        // With Example now registered in b's preferences, the child installs into plug under Ex
        // and takes MyMenu as its menu folder while its own menu links stay off.
        run(b,"",child,"-silent");
        assertTrue(new File(ex,"plug/bin/example.sh").exists());
        String cs=Scratch.read(new File(ex,"plug/gwscript"));
        assertTrue(cs.contains("<createmenulinks data=\"false\"/>")&&cs.contains("<menufolder data=\"MyMenu\"/>"));
        assertFalse(new File(menu,"ExChild_setup.jar.desktop").exists());
    }

    @Test
    public void reinstall() throws Exception {
        Scratch s=new Scratch();
        // a shared file whose path is longer than a Preferences key may be
        String common="lib/"+"common".repeat(14)+".txt";
        // The shared path is 4+84+4=92 characters after %inst%/, beyond the 80 of
        // Preferences.MAX_KEY_LENGTH. The shared file and lib/old.txt are inserted in front of the
        // startup tag.
        String shared=Scratch.gwscript().replace("<startup","<installationfile installpath=\"%inst%/"+common+"\" shared=\"true\"/><installationfile installpath=\"%inst%/lib/old.txt\"/><startup");
        File a=jar(s,"a.jar",shared,"%inst%/"+common,"c","%inst%/lib/old.txt","o");
        File o=jar(s,"o.jar",shared.replace("<name data=\"Example\"/>","<name data=\"ExOther\"/>"),"%inst%/"+common,"c","%inst%/lib/old.txt","o");
        // c carries the example files only and lists the common file and lib/old.txt for deletion.
        File c=jar(s,"c.jar",Scratch.gwscript().replace("<delete/>","<delete><installationdelete installpath=\"%inst%/"+common+"\"/><installationdelete installpath=\"%inst%/lib/old.txt\"/></delete>"));
        File ex=new File(s.home,"apps/Ex");
        // another product counts the shared file in the same folder
        run(s,"y\ny\n\n"+ex+"\n\n\n\n",o,"-headless");
        // a installs Example into the folder ExOther already uses, so the common file is listed by
        // two products.
        run(s,"y\ny\n\n"+ex+"\n1\n\n0\n\nn\n",a,"-headless");
        File sh=new File(ex,"bin/example.sh"),doc=new File(ex,"doc/manual.txt");
        for(File f:new File[] { sh,doc }) {
            Files.write(f.toPath(),"KEEP".getBytes());
            // 3600000 ms dates each file an hour ahead, so both are newer than the copies the
            // reinstall brings.
            f.setLastModified(System.currentTimeMillis()+3600000);
        }
        // The reinstall shows the recorded folder, association and startup item. Its single "is
        // newer" prompt is answered 2, after which both files still hold KEEP.
        String out=run(s,"y\ny\n\n\n\n\n\n2\n",c,"-headless");
        assertTrue(out.contains("Installation folder: "+ex));
        assertTrue(out.contains("  .exb")&&out.contains("  Example Startup"));
        assertEquals(1,out.split("is newer").length-1);
        assertEquals("KEEP",Scratch.read(sh));
        assertEquals("KEEP",Scratch.read(doc));
        assertFalse(new File(ex,"lib/old.txt").exists());
        // lib/old.txt is deleted, while the common file stays as ExOther still lists it as shared.
        assertTrue(new File(ex,common).exists());

        // A silent reinstall asks nothing and keeps the newer file.
        assertFalse(run(s,"",c,"-silent").contains("is newer"));
        assertEquals("KEEP",Scratch.read(sh));
        // Answered 0 and then 3, two prompts appear: example.sh keeps KEEP while the manual is
        // replaced by the installer's copy.
        out=run(s,"y\ny\n\n\n\n\n\n0\n3\n",c,"-headless");
        assertEquals(2,out.split("is newer").length-1);
        assertEquals("KEEP",Scratch.read(sh));
        assertTrue(Scratch.read(doc).startsWith("Example manual"));
    }

    @Test
    public void masterFile() throws Exception {
        Scratch s=new Scratch();
        File master=new File(s.folder("home/SolleNix"),"GlassWorks.master");
        File ex=new File(s.dir,"opt/Ex"),ex2=new File(s.dir,"opt/Ex2");
        // Three lines per product: name, folder, menu folder.
        Files.write(master.toPath(),("ExOther\n"+ex2+"\nOtherMenu\nExample\n"+ex+"\nMasterMenu\n").getBytes());
        // the installer of a registered product offers its folder
        File other=jar(s,"o.jar",Scratch.gwscript().replace("<name data=\"Example\"/>","<name data=\"ExOther\"/>"));
        // The folder typed in the answers is not used; ExOther's installer offers ex2 from the
        // master file, which is gone afterwards.
        assertTrue(run(s,"n\ny\n\n"+new File(s.dir,"chosen")+"\n\n\n\n",other,"-headless").contains("Installation folder: "+ex2));
        assertFalse(master.exists());
        // The child still gets folder ex and MasterMenu from the Example lines although the master
        // file no longer exists.
        run(s,"",child(s),"-silent");
        assertTrue(new File(ex,"plug/bin/example.sh").exists());
        assertTrue(Scratch.read(new File(ex,"plug/gwscript")).contains("<menufolder data=\"MasterMenu\"/>"));
    }

    @Test
    public void packedPointerAndRenamedFiles() throws Exception {
        Scratch s=new Scratch();
        ByteArrayOutputStream plain=new ByteArrayOutputStream(),packed=new ByteArrayOutputStream();
        Manifest mf=new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version","1.0");
        JarOutputStream jos=new JarOutputStream(plain,mf);
        jos.putNextEntry(new ZipEntry("hello.txt"));
        jos.write("hello".getBytes());
        jos.close();
        // A one-entry jar is built in memory and packed with Pack200; the installer must turn
        // packed.jar back into a jar with hello.txt and copy plain.jar byte for byte.
        Pack200.newPacker().pack(new JarInputStream(new ByteArrayInputStream(plain.toByteArray())),packed);
        // installaspath makes bin/example.sh install as bin/run.sh. Three more files follow the
        // manual.
        String script=Scratch.gwscript().replace("installpath=\"%inst%/bin/example.sh\"","installpath=\"%inst%/bin/example.sh\" installaspath=\"run.sh\"")
            .replace("<installationfile installpath=\"%inst%/doc/manual.txt\"/>","<installationfile installpath=\"%inst%/doc/manual.txt\"/><installationfile installpath=\"%inst%/doc/copy.txt\"/>"
                +"<installationfile installpath=\"%inst%/lib/packed.jar\"/><installationfile installpath=\"%inst%/lib/plain.jar\"/>");
        // An entry name starting with '*' holds another entry's path instead of content, so
        // copy.txt must come out equal to the manual.
        File j=jar(s,"f.jar",script,"*%inst%/doc/copy.txt","%inst%/doc/manual.txt\n","%inst%/lib/packed.jar",packed.toByteArray(),"%inst%/lib/plain.jar",plain.toByteArray());
        // After two "y" answers, five empty lines take the defaults.
        run(s,"y\ny\n\n\n\n\n\n",j,"-headless");
        File ex=new File(s.home,"Example");
        assertTrue(new File(ex,"bin/run.sh").exists());
        assertFalse(new File(ex,"bin/example.sh").exists());
        assertEquals(Scratch.read(new File(ex,"doc/manual.txt")),Scratch.read(new File(ex,"doc/copy.txt")));
        try(JarFile jf=new JarFile(new File(ex,"lib/packed.jar"))) {
            assertNotNull(jf.getEntry("hello.txt"));
        }
        assertArrayEquals(plain.toByteArray(),Files.readAllBytes(new File(ex,"lib/plain.jar").toPath()));
    }
}
