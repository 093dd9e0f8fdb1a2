package SolleNix.Custom;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Small helpers about class locations, paths, file names and sizes.
 */
public class SolleNixUtils {
    private static final String[] UNITS={"B","KB","MB","GB","TB","PB","EB"};

    /**
     * Returns the jar (or classes folder) that cls was loaded from.
     */
    public static File getClassLocation(Class<?> cls) {
        try {
            return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch(URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the folder that holds the jar (or classes folder) cls was loaded from.
     */
    public static File getClassDirectory(Class<?> cls) {
        return getClassLocation(cls).getAbsoluteFile().getParentFile();
    }

    /**
     * Returns the path of f relative to base, with '/' between the names, so that
     * new File(base,path) names f again. A file outside base gets ".." steps; when no relative
     * path exists (another drive) the absolute path of f is returned.
     */
    public static String getRelativePath(File base,File f) {
        Path b=base.getAbsoluteFile().toPath().normalize();
        Path p=f.getAbsoluteFile().toPath().normalize();
        try {
            return b.relativize(p).toString().replace(File.separatorChar,'/');
        } catch(IllegalArgumentException e) {
            return p.toString();
        }
    }

    /**
     * Returns every extension of a file name, longest first: "app.tar.gz" gives "tar.gz" and
     * "gz". A name without a dot gives an empty array.
     */
    public static String[] extractExtensions(String name) {
        ArrayList<String> ext=new ArrayList<String>();
        for(int i=name.indexOf('.');i!=-1;i=name.indexOf('.',i+1)) {
            if(i<name.length()-1) ext.add(name.substring(i+1));
        }
        return ext.toArray(new String[ext.size()]);
    }

    /**
     * Returns a readable size, e.g. "512 B" or "12.3 MB" (units of 1024).
     */
    public static String formatByteLength(long length) {
        if(length<1024) return length+" "+UNITS[0];
        double size=length;
        int unit=0;
        while(size>=1024&&unit<UNITS.length-1) {
            size/=1024;
            unit++;
        }
        return String.format("%.1f %s",size,UNITS[unit]);
    }
}
