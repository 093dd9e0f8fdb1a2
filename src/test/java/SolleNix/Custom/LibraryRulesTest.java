/*
 * Checks, by assertion, three library rules. getRelativePath must step out with ".." for a file in
 * a sibling folder whose name merely begins with the folder's name. extractExtensions lists
 * extensions longest first and none for a name without a dot. I18NManager formats messages, lists
 * its locales by display name and switches locale when a locale action is performed.
 */
package SolleNix.Custom;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;

import javax.swing.Action;

import org.junit.Test;

/**
 * The library rules the installed-files list, the open commands and the messages rest on.
 */
public class LibraryRulesTest {
    @Test
    public void relativePathsResolveAgainstTheFolder() throws Exception {
        File base=new File("/opt/app");
        assertEquals("bin/run.sh",SolleNixUtils.getRelativePath(base,new File("/opt/app/bin/run.sh")));
        String outside=SolleNixUtils.getRelativePath(base,new File("/opt/application/x.desktop"));
        assertEquals("../application/x.desktop",outside);
        // Resolving the ".." result against the folder and normalizing must give back the original
        // file, so the relative form round-trips.
        assertEquals(new File("/opt/application/x.desktop"),new File(base,outside).toPath().normalize().toFile());
    }

    @Test
    public void extensionsLongestFirst() {
        assertArrayEquals(new String[] { "tar.gz","gz" },SolleNixUtils.extractExtensions("app.tar.gz"));
        assertArrayEquals(new String[0],SolleNixUtils.extractExtensions("README"));
    }

    @Test
    public void messagesFormatAndLocales() {
        I18NManager m=new I18NManager("SolleNix/Custom/testmessages",Locale.ENGLISH,null);
        assertEquals("a and b",m.format("pair",new String[] { "a","b" }));
        Action[] locales=m.getAvailableLocales();
        assertEquals(2,locales.length);
        assertEquals("Deutsch",locales[0].toString());
        assertEquals("English",locales[1].toString());
        // Performing the first action selects German, after which the same key uses the German
        // pattern, which swaps the two arguments.
        locales[0].actionPerformed(null);
        assertEquals(Locale.GERMAN,m.getSelectedLocale());
        assertEquals("b und a",m.format("pair",new String[] { "a","b" }));
    }
}
