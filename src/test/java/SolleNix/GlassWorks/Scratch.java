package SolleNix.GlassWorks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * A scratch home, preferences roots and XDG folders, to run the installer and setup jars the way
 * a user does without touching this machine's own files.
 */
public class Scratch {
    public static final File INSTALLER=new File("target/Example-installer.jar");
    public final File dir;
    public final File home;
    public final File data;
    public final File sysdata;
    public final File config;
    public final File sysconfig;
    /** Put before the java command, e.g. xvfb-run to give the program a display. */
    public final List<String> prefix=new ArrayList<String>();

    public Scratch() throws IOException {
        dir=Files.createTempDirectory("gw").toFile();
        home=folder("home");
        data=folder("data");
        sysdata=folder("sysdata");
        config=folder("config");
        sysconfig=folder("sysconfig");
        for(String f:new String[] { "data/applications","data/mime","sysdata/applications","sysdata/mime","prefs/user","prefs/sys/.systemPrefs" }) folder(f);
    }

    public File folder(String path) {
        File f=new File(dir,path);
        f.mkdirs();
        return f;
    }

    /**
     * Runs java with args (JVM options first, then -jar and the program's arguments), input as its
     * standard input, and returns all it printed. Fails when it runs longer than two minutes.
     */
    public String run(String input,String... args) throws Exception {
        List<String> cmd=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"),"bin/java").getPath(),
            "-Duser.home="+home,"-Djava.util.prefs.userRoot="+new File(dir,"prefs/user"),
            "-Djava.util.prefs.systemRoot="+new File(dir,"prefs/sys"),"-Djava.awt.headless=true","-Djava.io.tmpdir="+folder("tmp")));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(0,prefix);
        ProcessBuilder pb=new ProcessBuilder(cmd).redirectErrorStream(true).directory(dir);
        pb.environment().put("HOME",home.getPath());
        pb.environment().put("XDG_DATA_HOME",data.getPath());
        pb.environment().put("XDG_DATA_DIRS",sysdata.getPath());
        pb.environment().put("XDG_CONFIG_HOME",config.getPath());
        pb.environment().put("XDG_CONFIG_DIRS",sysconfig.getPath());
        final Process p=pb.start();
        final ByteArrayOutputStream out=new ByteArrayOutputStream();
        Thread reader=new Thread() {
            public void run() {
                try {
                    p.getInputStream().transferTo(out);
                } catch(IOException e) {
                }
            }
        };
        reader.start();
        OutputStream in=p.getOutputStream();
        try {
            in.write(input.getBytes(StandardCharsets.UTF_8));
            in.close();
        } catch(IOException e) {
            // The program ended without reading all of it
        }
        if(!p.waitFor(120,TimeUnit.SECONDS)) {
            p.destroyForcibly();
            reader.join();
            throw new AssertionError("still running after two minutes:\n"+out);
        }
        reader.join();
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A copy of the example installer in the scratch folder, with the given entries replaced or
     * added (a null value removes the entry).
     */
    public File installer(String name,Map<String,byte[]> entries) throws IOException {
        File result=new File(dir,name);
        JarFile src=new JarFile(INSTALLER);
        JarOutputStream jos=new JarOutputStream(new FileOutputStream(result),src.getManifest());
        try {
            Enumeration<JarEntry> e=src.entries();
            while(e.hasMoreElements()) {
                JarEntry je=e.nextElement();
                if(je.getName().equals(JarFile.MANIFEST_NAME)||entries.containsKey(je.getName())) continue;
                jos.putNextEntry(new JarEntry(je.getName()));
                InputStream in=src.getInputStream(je);
                in.transferTo(jos);
                in.close();
                jos.closeEntry();
            }
            for(Map.Entry<String,byte[]> add:entries.entrySet()) {
                if(add.getValue()==null) continue;
                jos.putNextEntry(new JarEntry(add.getKey()));
                jos.write(add.getValue());
                jos.closeEntry();
            }
        } finally {
            jos.close();
            src.close();
        }
        return result;
    }

    /** The example's gwscript, to be changed for a case. */
    public static String gwscript() throws IOException {
        return new String(Files.readAllBytes(new File("example/gwscript").toPath()),StandardCharsets.UTF_8);
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8);
    }
}
