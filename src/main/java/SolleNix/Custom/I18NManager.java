package SolleNix.Custom;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Gives the messages of a properties resource bundle in a locale that can be changed while
 * running. The base name may use '/' or '.' between its parts.
 */
public class I18NManager {
    private final String basename;
    private final ClassLoader loader;
    private final ResourceBundle.Control control=ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    private Locale selected;
    private ResourceBundle bundle;

    /**
     * Loads the bundle basename in locale (null: the default locale) through loader (null: the
     * class loader of this class).
     */
    public I18NManager(String basename,Locale locale,ClassLoader loader) {
        this.basename=basename.replace('/','.');
        this.loader=loader!=null?loader:I18NManager.class.getClassLoader();
        setSelectedLocale(locale!=null?locale:Locale.getDefault());
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Returns the message key with {0}, {1}, ... replaced by args.
     */
    public String format(String key,String[] args) {
        return new MessageFormat(getString(key),selected).format(args);
    }

    public Locale getSelectedLocale() {
        return selected;
    }

    /**
     * Selects locale and reloads the bundle for it; a locale the bundle lacks gets the base
     * bundle.
     */
    public void setSelectedLocale(Locale locale) {
        bundle=ResourceBundle.getBundle(basename,locale,loader,control);
        selected=locale;
    }

    /**
     * Returns one Action per locale the bundle has a properties file for, sorted by name.
     * Performing one selects its locale; toString gives the locale's name in its own language.
     * The base bundle is taken as English unless an English file exists too.
     */
    public Action[] getAvailableLocales() {
        TreeMap<String,Action> actions=new TreeMap<String,Action>();
        boolean english=false;
        for(Locale l:Locale.getAvailableLocales()) {
            if(l.equals(Locale.ROOT)) continue;
            if(loader.getResource(control.toResourceName(control.toBundleName(basename,l),"properties"))!=null) {
                if(l.equals(Locale.ENGLISH)) english=true;
                addLocaleAction(actions,l);
            }
        }
        if(!english&&loader.getResource(control.toResourceName(basename,"properties"))!=null) {
            addLocaleAction(actions,Locale.ENGLISH);
        }
        return actions.values().toArray(new Action[actions.size()]);
    }

    private void addLocaleAction(TreeMap<String,Action> actions,final Locale l) {
        final String name=l.getDisplayName(l);
        actions.put(name,new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                setSelectedLocale(l);
            }

            public String toString() {
                return name;
            }
        });
    }
}
