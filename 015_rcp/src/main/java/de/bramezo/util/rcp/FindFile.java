package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.io.File;
import java.io.IOException;

/**
 * Diese Klasse dient dazu, unbekannte Dateien
 * auf der Platte zu suchen.
 *
 * ACHTUNG
 * Sucht nur auf dem Laufwerk / und nicht
 * auf anderen Platten.
 * 
 * Die Klasse sucht immer nur bis zu einer festgelegten
 * Suchtiefe; wird nichts gefunden, wird die Suchtiefe
 * schrittweise bis zur maximalen Suchtiefe erhoeht.
 * 
 * Existiert die Datei nicht - wird die Funktion lange
 * dauern! Man sollte es nur  wenig verwenden.
 */
public abstract class FindFile
{

	/**
	 * All search state is static and shared by every call. actualMaxLevel keeps its raised value
	 * after a search, so later searches start deeper.
	 */
	static int suchtiefe = 0;
	private static boolean ignoreCase = false;
	/**
	 * Depth from which names are compared again. Shallower levels were already compared in an
	 * earlier pass.
	 */
	private static int alreadyDone = 0;
	private static int maxSuchtiefe = 10;
	private static int actualMaxLevel = 2;

	/**
	 * Zu Testzwecken
	 */
	public static void main(String[] args) 
	{
		setMaxSearchLevel(3);

		File f = getFile(new String[]{"temp"}, true);
		if(f != null)
		{
			System.out.println(f);
		}
		else
		{
			System.out.println("nicht gefunden");
		}
		try
		{
			System.in.read();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}       

	/**
	 * Hoechste zulaessige Suchtiefe. Bei Vorgabe
	 * eines kleineren Wertes als der aktuellen Suchtiefe
	 * wird die aktuelle Suchtiefe auf diesen Wert
	 * reduziert.
	 */
	public static void setMaxSearchLevel(int level)
	{
		maxSuchtiefe = level;
		if(actualMaxLevel > level)
		{
			actualMaxLevel = level;
		}
	}

	/**
	 * Setzt die Suchtiefe beim ersten Aufruf von
	 * {@link #getFile}
	 */
	public static void setStartSearchDepth(int level)
	{
		actualMaxLevel = level;
		if(maxSuchtiefe < level)
		{
			maxSuchtiefe = level;
		}
	}

	public static File getFile(String target, boolean ignoreCase) 
	{
		FindFile.ignoreCase = ignoreCase;
		return getFile(new String[]{target}, ignoreCase);
	}

	/**
	 * Sucht nach einer Datei auf der Festplatte.
	 * @param searchTerms Die zu suchenden Dateinamen
	 * 
	 * @param ignoreCase Wird hierueber
	 * true uebergeben - werden die gegebenen Strings und
	 * jeder String der verglichen wird in Kleinbuchstaben
	 * gewandelt. 
	 */
	public static File getFile(String[] searchTerms, boolean ignoreCase) 
	{
		FindFile.ignoreCase = ignoreCase;
		alreadyDone = 0;
		suchtiefe = 0;	
		File root = null;
		File found = null;

		if(FindFile.ignoreCase)
		{
			for(int i = 0; i < searchTerms.length; i++)
			{
				// The caller's array is lowered in place.
				searchTerms[i] = searchTerms[i].toLowerCase();
			}
		}

		// The search starts only at the file system root "/".
		root = new File(File.separator);
		// Iterative deepening: each failed pass raises the depth limit by one until maxSuchtiefe
		// is exceeded.
		while(found == null && actualMaxLevel <= maxSuchtiefe )
		{
			found = findFile(root, searchTerms);
			if(found == null)
			{
				suchtiefe = 0;
				actualMaxLevel++;
				// The next pass compares only entries at the newly reached depth.
				alreadyDone = actualMaxLevel;
				Log log = Log.getRootLogger();
				log.info("Extend search to directory level: " + actualMaxLevel);
			}
		}
		// A search that found nothing leaves the limit at the deepest level searched, so later
		// searches still run.
		actualMaxLevel = Math.min(actualMaxLevel, maxSuchtiefe);
		return found;
	}

	private static File findFile(File root, String[] searchTerms)
	{
		String[] files = null;
		File found = null;

		files = root.list();
		if(files == null)
		{   
			// directory could not be listed
			suchtiefe--;
			// Undoes the increment the caller made before descending.
			return null;
		}
		for(int i = 0; i < files.length; i++)
		{
			File f;
			if(suchtiefe == 0)
			{
				// At depth 0 the root path already ends with the separator.
				f = new File(root.getAbsolutePath() + files[i]);
			}
			else
			{
				f = new File(root.getAbsolutePath() + File.separator + files[i]);
			}
			// Directories at the depth limit or unreadable ones fall through to the name
			// comparison, so a directory can be returned as the match.
			if(f.isDirectory() && 
					suchtiefe < actualMaxLevel && 
					f.canRead())
			{
				suchtiefe++;
				found = findFile(f, searchTerms);
				if(found != null)
				{
					return found;
				}
			}
			else
			{
				if(alreadyDone <= suchtiefe)
				{ 
					// auf dieser Ebene wurde noch
					// nicht verglichen
					String file; 
					if(ignoreCase == true)
					{
						file = files[i].toLowerCase();
					}
					else
					{
						file = files[i];
					}
					for(int j = 0; j < searchTerms.length; j++)
					{
						if(file.equals(searchTerms[j]))
						{
							found = f;
							return found;
						}
					}
				}
			}
		}
		// Every return path after a descent restores suchtiefe; getFile also resets it before each
		// pass.
		suchtiefe--;
		return null;
	}

}
