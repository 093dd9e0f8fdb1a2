package SolleNix.Custom;

import java.lang.reflect.InvocationTargetException;
import java.util.jar.JarFile;

/**
 * Main-Class of the installer and setup jars: runs the class named by the manifest attribute
 * HWCEmbeddedCL_MainClass of its own jar, passing the arguments on.
 */
public class EmbeddedClassLoader {
    public static final String MAIN_CLASS_ATTRIBUTE="HWCEmbeddedCL_MainClass";

    public static void main(String[] args) throws Throwable {
        String mainclass;
        JarFile jar=new JarFile(SolleNixUtils.getClassLocation(EmbeddedClassLoader.class));
        try {
            mainclass=jar.getManifest().getMainAttributes().getValue(MAIN_CLASS_ATTRIBUTE);
        } finally {
            jar.close();
        }
        Class<?> cls=Class.forName(mainclass,true,EmbeddedClassLoader.class.getClassLoader());
        try {
            cls.getMethod("main",String[].class).invoke(null,(Object)args);
        } catch(InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
