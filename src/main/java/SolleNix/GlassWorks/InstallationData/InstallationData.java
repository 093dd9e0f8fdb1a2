package SolleNix.GlassWorks.InstallationData;

import SolleNix.Custom.SolleNixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class InstallationData
{
	private static Preferences installdata = Preferences.systemNodeForPackage(InstallationData.class); //NOI18N
	private static Preferences userinstalldata = Preferences.userNodeForPackage(InstallationData.class); //NOI18N
	private Preferences rootdata;
	private Preferences entrydata;
	private Preferences sharedFiles;
	private static final String installpath = "installpath"; //NOI18N
	private static final String menufolder = "menufolder"; //NOI18N
	private static final String sharedfiles = "sharedfiles"; //NOI18N

	private InstallationData(String key, boolean userdata)
	{
		if (userdata)
			rootdata = userinstalldata;
		else
			rootdata = installdata;
		// node() creates the node if absent, so createEntry on an existing key reopens it.
		entrydata = rootdata.node(key);
		sharedFiles = entrydata.node(sharedfiles);
	}

	public static InstallationData getEntry(String key, boolean userdata)
	{
		try
		{
			Preferences pref;
			if (userdata)
				pref = userinstalldata;
			else
				pref = installdata;
			if (key == null)
				return null;
			if (key.length() == 0)
				return null;
			// Null is returned for a null or empty key, a missing node, or any backing store
			// error.
			if (!pref.nodeExists(key))
				return null;
			return new InstallationData(key, userdata);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static InstallationData createEntry(String key, boolean userdata)
	{
		if (key == null)
			return null;
		if (key.length() == 0)
			return null;
		try
		{
			return new InstallationData(key, userdata);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean canWrite()
	{
		try
		{
			// Returns false when sync throws, such as when the backing store cannot be reached.
			entrydata.sync();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isUserData()
	{
		return entrydata.isUserNode();
	}

	public boolean removeEntry()
	{
		try
		{
			entrydata.removeNode();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void setInstallationPath(String path)
	{
		if (path == null)
			return;
		if (path.length() > 0)
			entrydata.put(installpath, path);
	}

	public String getInstallationPath()
	{
		return entrydata.get(installpath, null);
	}

	public void setMenuFolder(String path)
	{
		if (path == null)
			return;
		if (path.length() > 0)
			entrydata.put(menufolder, path);
	}

	public String getMenuFolder()
	{
		return entrydata.get(menufolder, null);
	}

	public void put(String key, String value)
	{
		entrydata.put(key, value);
	}

	public String get(String key)
	{
		return entrydata.get(key, null);
	}

	public String[] getKeys()
	{
		try
		{
			return entrydata.keys();
		}
		catch (BackingStoreException bse)
		{
			return new String[0];
		}
	}

	// Preferences keys hold at most MAX_KEY_LENGTH characters, so a longer path is kept under a
	// digest of it.
	private static String key(String path)
	{
		if (path.length() <= Preferences.MAX_KEY_LENGTH)
			return path;
		return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString();
	}

	// The key of a file's canonical path, or of its absolute path if canonicalizing fails.
	private static String fileKey(File file)
	{
		try
		{
			return key(file.getCanonicalPath());
		}
		catch (IOException ioe)
		{
			return key(file.getAbsolutePath());
		}
	}

	public int addSharedFileReference(File file)
	{
		String dirKey;
		String countKey = fileKey(file);
		// Files under the installation path are flagged by relative path. Others use the canonical
		// path, or the absolute path if canonicalizing fails.
		if (file.getPath().startsWith(getInstallationPath()))
			dirKey = key(SolleNixUtils.getRelativePath(new File(getInstallationPath()), file));
		else
			dirKey = countKey;
		// This per-entry flag records that this entry holds one of the counted references.
		sharedFiles.putBoolean(dirKey, true);
		// The count lives in the root node, not the entry, under the file's canonical path, so
		// every entry under the same system or user root that references this file shares it. The
		// value is how many entries reference this file.
		int count = rootdata.getInt(countKey, 0);
		count++;
		rootdata.putInt(countKey, count);
		return count;
	}

	public int removeSharedFileReference(File file)
	{
		String dirKeyRel = key(SolleNixUtils.getRelativePath(new File(getInstallationPath()), file));
		String dirKeyAbs = fileKey(file);
		int countAbs = rootdata.getInt(dirKeyAbs, 0);
		try
		{
			boolean remove = true;
			// Only one reference is dropped: the relative flag wins, and the absolute flag is tried
			// only if this entry had no relative flag. Either way the count is the canonical path's.
			if (sharedFiles.getBoolean(dirKeyRel, false))
			{
				sharedFiles.remove(dirKeyRel);
				if (--countAbs <= 0)
					rootdata.remove(dirKeyAbs);
				else
					rootdata.putInt(dirKeyAbs, countAbs);
				remove = false;
			}
			if (remove)
				if (sharedFiles.getBoolean(dirKeyAbs, false))
				{
					sharedFiles.remove(dirKeyAbs);
					if (--countAbs <= 0)
						rootdata.remove(dirKeyAbs);
					else
						rootdata.putInt(dirKeyAbs, countAbs);
				}
		}
		catch (Exception e)
		{
			// do nothing
		}
		// The count after the decrement. For example, count 2 with this entry flagged returns 1.
		return countAbs;
	}

	public boolean isFileShared(File file)
	{
		String dirKeyRel = key(SolleNixUtils.getRelativePath(new File(getInstallationPath()), file));
		String dirKeyAbs = fileKey(file);
		return sharedFiles.getBoolean(dirKeyAbs, false) || sharedFiles.getBoolean(dirKeyRel, false);
	}
}
