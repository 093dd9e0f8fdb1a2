/*
 * Packs the nested Probe listener, a messages bundle, an extra file and a rewritten gwscript into
 * a copy of the example installer, then runs it silently and on the console. Probe prints one line
 * per event: GWI for install stages, GWV and GWD for values read at certain stages, and GWS for
 * setup stages. grep keeps one prefix at a time, so each assertion compares a single kind of line.
 * The probe.abort system property makes Probe abort at the stage it names.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SolleNix.GlassWorks.api.*;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ListenerIT {
    /** The example installer with the listener below, a custom messages bundle, stage labels and commands, and an author folder. */
    static File jar(Scratch s) throws Exception {
        Map<String,byte[]> m=new HashMap<String,byte[]>();
        String c="SolleNix/GlassWorks/ListenerIT$Probe";
        // The listener's compiled class is read from target/test-classes under its slash-separated
        // entry name, so test classes must be compiled before this runs.
        m.put(c+".class",Files.readAllBytes(new File("target/test-classes/"+c+".class").toPath()));
        m.put("probe.properties","welcome=Probe welcome\ndone=Probe done\n".getBytes());
        m.put("%mine%/probe.txt","mine".getBytes());
        // The gwscript takes the dotted class name, while the jar entry above uses slashes.
        c=c.replace('/','.');
        String f="<installationfile installpath=\"";
        // Each replace inserts text next to an attribute or element already in the example
        // gwscript, so a changed example makes replace do nothing and later assertions fail. The
        // Exit stage gets two commands differing only in commandos, 16 and 1, and
        // stageLabelsAndCommands expects only the first to run.
        m.put("gwscript",Scratch.gwscript().replace("data=\"Example\"","data=\"ProbeEx\"")
            .replace("<listenerclass data=\"","<listenerclass data=\""+c).replace("<custommessages data=\"","<custommessages data=\"probe")
            .replace(f+"%inst%/bin",f+"%mine%/probe.txt\"/>"+f+"%inst%/bin")
            .replace("<delete/>","<delete/><authorinstdir><authorinstdir data=\"%mine%\" dirmethod=\""+c+".dir()\"/></authorinstdir>"
                +"<stagescustom><Welcome customtext=\"welcome\"><stagecommand commandstring=\"touch %mine%-welcome\"/></Welcome>"
                +"<Exit customtext=\"done\"><stagecommand commandstring=\"cp %inst%/bin/example.sh %inst%/linux.sh\" commandos=\"16\"/>"
                +"<stagecommand commandstring=\"cp %inst%/bin/example.sh %inst%/win.sh\" commandos=\"1\"/></Exit></stagescustom>").getBytes());
        return s.installer("probe.jar",m);
    }

    /** Console install for the current user, with the default answers. */
    static String install(Scratch s) throws Exception {
        // Eight input lines: two y answers, then six empty ones taking the defaults.
        return s.run("y\ny\n\n\n\n\n\n\n","-jar",jar(s).getPath(),"-headless");
    }

    static String grep(String out,String prefix) {
        StringBuilder b=new StringBuilder();
        // Keeps the matching lines in order, each ended by a newline, so the result can be
        // compared exactly with an expected string.
        for(String l:out.split("\n")) if(l.startsWith(prefix)) b.append(l).append('\n');
        return b.toString();
    }

    @Test
    public void listenerHearsInstallAndSetup() throws Exception {
        Scratch s=new Scratch();
        // With probe.abort=8, Probe aborts on the non-exit event of stage 8. The regex expects
        // that event, the GWV line, the abort text and then an exit event for stage 8, with no
        // Copying output.
        String out=s.run("","-Dprobe.abort=8","-jar",jar(s).getPath(),"-silent");
        assertTrue(out,out.matches("(?s).*GWI 8 1 false true\nGWV ProbeEx /\\S+/ProbeEx ProbeEx\nProbe aborts\nGWI 8 1 true true\n.*")&&!out.contains("Copying"));

        out=install(s);
        String stages="";
        // Stages 0 through 9 each arrive once with sub-position 1 and not as exit, followed by one
        // stage-9 event with sub-position 0 and exit set.
        for(int i=0;i<10;i++) stages+="GWI "+i+" 1 false false\n";
        assertEquals(out,stages+"GWI 9 0 true false\n",grep(out,"GWI"));
        File inst=new File(s.home,"ProbeEx");
        // The menu folder prints as null for this per-user install; GWD is compared with the
        // canonical path, while GWV uses the path as built from home.
        assertTrue(out,out.contains("GWV ProbeEx "+inst+" null\n")&&out.contains("GWD "+inst.getCanonicalPath()+"\n"));
        // Probe's extractFile at the exit stage copies license.txt out of the jar, so the copy
        // must equal the example's source file.
        assertEquals(Scratch.read(new File("example/license.txt")),Scratch.read(new File(inst,"extracted.txt")));

        // The listener's own menu item, then uninstall from the menu
        out=s.run("2\n4\ny\n","-jar",new File(inst,"ProbeEx_setup.jar").getPath(),"-headless");
        // Each GWS line pairs a stage with the one before it. The first event, with previous stage
        // 0, is where Probe adds its item with id 20, so choosing it leads from -1 to 20 and back;
        // none of the events is an exit.
        assertEquals(out,"GWS -1 0 false\nGWS 20 -1 false\nGWS -1 20 false\nGWS -3 -2 false\nGWS -2 -1 false\n",grep(out,"GWS"));
    }

    @Test
    public void stageLabelsAndCommands() throws Exception {
        Scratch s=new Scratch();
        String out=install(s);
        // The customtext keys welcome and done resolve through probe.properties, so these lines
        // show that the custom bundle was used.
        assertTrue(out,out.contains("\nProbe welcome\n")&&out.contains("\nProbe done\n"));
        // %mine% resolves through Probe.dir() to home/mine, so the Welcome command's touch creates
        // mine-welcome beside it.
        assertTrue(new File(s.home,"mine-welcome").exists());
        assertTrue(new File(s.home,"ProbeEx/linux.sh").exists());
        // Only the commandos 16 command is expected to run here; win.sh would come from the
        // commandos 1 command.
        assertFalse(new File(s.home,"ProbeEx/win.sh").exists());
        // probe.txt was added under %mine%, so it lands in the author folder.
        assertEquals("mine",Scratch.read(new File(s.home,"mine/probe.txt")));
    }

    /** The author's listener: prints what it receives, shows its own pages in the window. */
    public static class Probe implements GWListener {
        /**
         * Named as the dirmethod in the gwscript; it reads user.home, which Scratch sets to its
         * scratch home.
         */
        public static String dir() {
            return System.getProperty("user.home")+"/mine";
        }

        public void installStageChanged(GWInstallEvent e) {
            int s=e.getStage();
            System.out.println("GWI "+s+" "+e.getSubPosition()+" "+e.isExit()+" "+e.isSilentInstall());
            if(s==GWEvent.INSTALLATION_STAGE) System.out.println("GWV "+e.getValue("name")+" "+e.getInstallationDirectory()+" "+e.getMenuFolder());
            // Runs at sub-position 1 of the exit stage. A failed extraction is swallowed, and the
            // missing extracted.txt then fails the test.
            if(s==GWEvent.EXIT_STAGE&&e.getSubPosition()==1) {
                System.out.println("GWD "+e.getInstallationData().getInstallationPath());
                try {
                    e.extractFile("license.txt",new File(e.getInstallationDirectory(),"extracted.txt"));
                } catch(Exception x) {
                }
            }
            // Aborts only on non-exit events, so the exit event that follows for the same stage
            // does not abort again.
            if(!e.isExit()&&String.valueOf(s).equals(System.getProperty("probe.abort"))) e.abort("Probe aborts");
            // In the window only: at the group stage's sub-positions 1 and 2 Probe shows its own
            // page, and Exit is enabled only on page 2.
            if(!e.isHeadless()&&s==GWEvent.GROUP_STAGE&&e.getSubPosition()>0&&e.getSubPosition()<3) {
                e.showComponent(new javax.swing.JLabel("Probe page "+e.getSubPosition()));
                e.enableExit(e.getSubPosition()==2);
            }
        }

        public void setupStageChanged(GWSetupEvent e) {
            System.out.println("GWS "+e.getStage()+" "+e.getPreviousStage()+" "+e.isExit());
            if(e.getPreviousStage()==0) e.addSetupMenuItem("Probe item",20);
            if(e.getStage()==20&&!e.isHeadless()) e.showComponent(new javax.swing.JLabel("Probe setup page"));
        }
    }
}
