package SolleNix.Custom;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * File filters and comparators.
 */
public class FileUtils {
    /**
     * Returns a filter that accepts directories only; hidden ones only when hidden is true.
     */
    public static FileFilter getDirectoryFilter(final boolean hidden) {
        return new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory()&&(hidden||!f.isHidden());
            }
        };
    }

    /**
     * Returns a comparator that puts directories before other files, then orders by name
     * without case.
     */
    public static Comparator<File> getDirectoriesFirstComparator() {
        return new Comparator<File>() {
            public int compare(File a,File b) {
                boolean da=a.isDirectory();
                boolean db=b.isDirectory();
                if(da!=db) return da?-1:1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }
}
