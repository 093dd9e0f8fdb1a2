/*
 * Drives the GUI wizard and the setup window under xvfb-run, with the nested Driver listener
 * packed into the installer clicking through each page and printing WIZ lines. A firefox script
 * placed first on the PATH writes its arguments to home/link, so a click on the license's
 * hyperlink can be checked. The installer also gets a German messages file for the language switch
 * and an HTML license. After the install, the setup jar runs again to turn the startup item on,
 * and the autostart file and the rewritten gwscript are checked.
 */
package SolleNix.GlassWorks;

import static org.junit.Assert.assertTrue;

import SolleNix.Custom.FileTree;
import SolleNix.GlassWorks.api.*;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Test;

/** The wizard and the setup window on a virtual display, clicked through by the listener below. */
public class WizardIT {
    @Test
    public void wizardThenSetupWindow() throws Exception {
        // Skipped unless both xvfb-run and the JDK's X11 AWT library exist, since the windows need
        // a real display.
        Assume.assumeTrue("needs xvfb-run and a JDK with X11",new File("/usr/bin/xvfb-run").exists()&&new File(System.getProperty("java.home"),"lib/libawt_xawt.so").exists());
        Scratch s=new Scratch();
        // A browser the link is handed to, which notes what it was given
        File browser=new File(s.folder("bin"),"firefox");
        Files.write(browser.toPath(),"#!/bin/sh\necho \"$@\" > \"$HOME/link\"\n".getBytes());
        browser.setExecutable(true);
        // The prefix runs before java: env puts the script's folder first on PATH, and xvfb-run -a
        // takes a free display with a 1024x768 screen.
        s.prefix.addAll(Arrays.asList("env","PATH="+browser.getParent()+":"+System.getenv("PATH"),"xvfb-run","-a","-s","-screen 0 1024x768x24"));
        String c="SolleNix/GlassWorks/WizardIT$Driver";
        Map<String,byte[]> m=new HashMap<String,byte[]>();
        m.put(c+".class",Files.readAllBytes(new File("target/test-classes/"+c+".class").toPath()));
        // Driver becomes the listener, and every license.txt becomes license.html so the license
        // page renders HTML with a link.
        m.put("gwscript",Scratch.gwscript().replace("<listenerclass data=\"","<listenerclass data=\""+c.replace('/','.')).replace("license.txt","license.html").getBytes());
        // A second language, and no custom messages bundle
        m.put("SolleNix/GlassWorks/shared/messages_de.properties","peruser=Nur fuer mich\n".getBytes());
        m.put("license.html","<html><body>Read the <a href=\"http://example.invalid/terms\">full terms</a>.</body></html>".getBytes());
        // This headless=false comes after the headless=true that Scratch passes, and the later -D
        // value wins. Firefox is named as the preferred browser, so the firefox script on the PATH
        // is the one launched.
        String out=s.run("","-Djava.awt.headless=false","-Dedu.stanford.ejalbert.preferred.browser=Firefox","-jar",s.installer("wizard.jar",m).getPath());
        // Clicking the license's link hands it to the browser
        assertTrue(out,new File(s.home,"link").exists()&&Scratch.read(new File(s.home,"link")).contains("http://example.invalid/terms"));
        // Choosing another language renames the page's texts
        assertTrue(out,out.contains("WIZ language Nur fuer mich\n"));
        // Next waits for the license; the tree shows the nearest existing folder of the suggested one
        assertTrue(out,out.contains("WIZ license next false\n")&&out.contains("WIZ tree "+s.home+" true\n"));
        File inst=new File(s.home,"Example");
        File auto=new File(s.config,"autostart/example.sh.desktop");
        // No autostart file yet, because Driver unchecks the startup item at stage 5.
        assertTrue(out,new File(inst,"bin/example.sh").exists()&&!auto.exists());

        // The setup window turns the startup item on; Exit keeps that choice in the gwscript
        out=s.run("","-Djava.awt.headless=false","-jar",new File(inst,"Example_setup.jar").getPath());
        // The setup run takes no input; Driver's clicks open Startup, check the box, go Next and
        // then Exit, which rewrites the gwscript with omit false.
        assertTrue(out,auto.exists()&&Scratch.read(new File(inst,"gwscript")).contains("name=\"Example Startup\" omit=\"false\""));
    }

    /** Clicks as a user would, once each page is shown and laid out. */
    public static class Driver implements GWListener {
        /**
         * Counts setup events at menu stage -1: on the first, Driver opens Startup; on any later
         * one it clicks Exit.
         */
        int menus;

        public void installStageChanged(GWInstallEvent e) {
            // Queues the work twice on the event thread so the announced page is shown and laid
            // out before find searches it; exit events are ignored.
            if(!e.isExit()) SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> install(e.getStage())));
        }

        public void setupStageChanged(GWSetupEvent e) {
            if(!e.isExit()) SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> setup(e.getStage())));
        }

        /**
         * One branch per stage number; the WIZ lines it prints are what wizardThenSetupWindow
         * checks.
         */
        void install(int stage) {
            if(stage==0) {
                JComboBox<?> c=(JComboBox<?>)find(k -> k instanceof JComboBox);
                // Selects index 0 and then index 1, printing the check box label after each; a
                // failed selection is printed rather than thrown so the run goes on.
                for(int i:new int[] { 0,1 }) {
                    try {
                        c.setSelectedIndex(i);
                    } catch(RuntimeException x) {
                        x.printStackTrace();
                    }
                    // button(null) finds the shown check box, whose label changes with the chosen
                    // language.
                    System.out.println("WIZ language "+button(null).getText());
                }
            }
            if(stage==1) {
                // Printed before the box is ticked, so false here shows that Next waits for the
                // license to be accepted.
                System.out.println("WIZ license next "+button("Next").isEnabled());
                clickLink((JEditorPane)find(k -> k instanceof JEditorPane));
                // Returns early because clickLink finishes this page from its own thread once the
                // browser has reacted.
                return;
            }
            if(stage==3) {
                FileTree t=(FileTree)find(k -> k instanceof FileTree);
                // Prints the selected node and whether its bounds lie inside the visible
                // rectangle, that is, whether the tree has scrolled to it.
                System.out.println("WIZ tree "+t.getSelectionPath().getLastPathComponent()+" "+t.getVisibleRect().contains(t.getPathBounds(t.getSelectionPath())));
            }
            // Per user, license accepted, startup item off
            if(stage==0||stage==1||stage==5) button(null).doClick();
            // Next is clicked on stages 0 to 7 and Exit on stage 9; stage 8 gets no click from
            // here.
            if(stage<8) button("Next").doClick();
            if(stage==9) button("Exit").doClick();
        }

        void setup(int stage) {
            if(stage==-1&&menus++>0) button("Exit").doClick();
            if(stage==-1&&menus==1) button("Startup").doClick();
            if(stage==5) button(null).doClick();
            if(stage==-1&&menus==1||stage==5) button("Next").doClick();
        }

        /** Clicks the link with the mouse, waits for the browser to note it, then goes on. */
        void clickLink(JEditorPane p) {
            try {
                // Takes the point two characters into "full terms" so the click lands inside the
                // link, then shifts it to screen coordinates.
                Rectangle r=p.modelToView2D(p.getDocument().getText(0,p.getDocument().getLength()).indexOf("full terms")+2).getBounds();
                r.translate(p.getLocationOnScreen().x,p.getLocationOnScreen().y);
                // The robot and its waiting run on a separate thread so the event thread stays
                // free to handle the click.
                new Thread(() -> {
                    try {
                        Robot robot=new Robot();
                        robot.mouseMove(r.x,r.y+r.height/2);
                        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                        // Polls up to 100 times at 100 ms, about ten seconds, for the file the
                        // script writes, then waits 200 ms more.
                        for(int i=0;i<100&&!new File(System.getProperty("user.home"),"link").exists();i++) Thread.sleep(100);
                        Thread.sleep(200);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Back on the event thread it ticks the license box and clicks Next, whether
                    // or not the link file appeared.
                    SwingUtilities.invokeLater(() -> {
                        button(null).doClick();
                        button("Next").doClick();
                    });
                }).start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /** The shown button with that text, or the shown check box for null. */
        static AbstractButton button(String text) {
            // With null, any shown JCheckBox matches; otherwise a button matches only on exactly
            // equal text, and null comes back when none does.
            return (AbstractButton)find(k -> k instanceof AbstractButton&&(text==null?k instanceof JCheckBox:text.equals(((AbstractButton)k).getText())));
        }

        static Component find(Predicate<Component> p) {
            for(Window w:Window.getWindows()) {
                // Only showing windows are searched, in the order Window.getWindows gives, and the
                // first match wins.
                Component k=w.isShowing()?find(w,p):null;
                if(k!=null) return k;
            }
            return null;
        }

        static Component find(Container c,Predicate<Component> p) {
            for(Component k:c.getComponents()) {
                // A component matches only while showing; a non-matching container is searched
                // depth-first, so the first match in component order is returned.
                Component r=k.isShowing()&&p.test(k)?k:k instanceof Container?find((Container)k,p):null;
                if(r!=null) return r;
            }
            return null;
        }
    }
}
