package de.bramezo.util.rcp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class manages a backup of given files.
 * 
 * You can call the backup method every time
 * a file has been modified / saved. A copy is only
 * written if there is no backup file for the current
 * period yet.
 * 
 * With an interval > 0 the backup file name contains
 * the start date of the current interval (e.g. source.txt.2012-07-16).
 * Backups older than numberToKeep intervals are deleted.
 * 
 * With an interval <= 0 numbered backups (source.txt.1, source.txt.2, ...)
 * are rotated on every call, keeping numberToKeep of them.
 */
public class FileBackup
{
    private File backupDir = new File("backup"); // backup directory
    private int interval = 7; //  time interval in days to create a new backup
    /**
     * Stays -1 unless a positive value is set, because setNumberToKeep ignores values <= 0.
     */
    private int numberToKeep = -1; // number of backups
    private GregorianCalendar calendar; // helper object to calculate dates

    
    public FileBackup(File backupDir, int interval, int numberToKeep)
    {
        this.backupDir = backupDir;
        this.interval = interval;
        setNumberToKeep(numberToKeep);
    }

    
    /**
     * backs up all files in the list
     * @see #backup(File, boolean)
     */
    public void backup(List<File> files, boolean removeOld)
        throws IOException
    {
        for(int i = 0; i < files.size(); i++)
        {
            backup(files.get(i), removeOld);
        }
    }

    /**
     * Writes a backup of the given file (if needed - depends on settings).
     * @param file The file to be backuped
     * @param removeOld If set to <code>true</code> no backup is made
     * when the original file does not exist.
     * @throws IOException
     */
    public void backup(File file, boolean removeOld)
        throws IOException
    {
        File dest = getBackupFile(backupDir, file);

        // getBackupFile has already run at this point, so rotation and deletion of old backups
        // happen even when no copy is made.
        boolean nobackup = (!file.exists()) && (removeOld == true); // do not create empty files because original file does not exist!

        if(nobackup == false)
        {
            // An existing backup is never overwritten. In dated mode this limits copies to one per
            // period.
            if(!dest.exists())
                RCPUtilities.copy(file, dest);
        }
    }

    public File getBackupDir()
    {
        return backupDir;
    }

    public void setBackupDir(File backupDir)
    {
        this.backupDir = backupDir;
    }

    /**
     * Minimum time in days between two backups.
     * If you do not want multiple copies set interval
     * to zero (0) and numberToKeep to 1
     */
    public int getInterval()
    {
        return interval;
    }


    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public int getNumberToKeep()
    {
        return numberToKeep;
    }

    public void setNumberToKeep(int numberToKeep)
    {
        if(numberToKeep > 0)
        {
            this.numberToKeep = numberToKeep;
        }
    }

    private File getBackupFile(File dir, File f)
        throws IOException
    {
        File bf = null;
        if(interval <= 0)
        {
            // numbered backups without any time specification
            int i = 1;
            // delete highest file
            File old = new File(dir, f.getName() + "." + numberToKeep);
            // Rotation with numberToKeep 3: delete ".3", rename ".2" to ".3" and ".1" to ".2",
            // which frees ".1".
            RCPUtilities.delete(old);
            // rename all remaining files
            i = numberToKeep;
            while(i > 1)
            {
                old = new File(dir, f.getName() + "." + i);
                i--;
                File source = new File(dir, f.getName() + "." + i);
                // renameTo returns false for a missing source, so gaps in the numbering are
                // skipped.
                source.renameTo(old);
            }
            // now it's time for the source file
            bf = new File(dir, f.getName() + ".1");
        }
        else
        {
            calendar = new GregorianCalendar();
            // temp is the current number of the day in this year
            int temp = calendar.get(GregorianCalendar.DAY_OF_YEAR);
            // day of the year at which the current backup period starts
            int faktor = temp / interval;
            int current_File_Nr = faktor * interval;

            // move the calendar back to the start of the current period
            int add = current_File_Nr - temp; // add will be <= 0
            // On days before the first multiple (e.g. day 3 with interval 7) the start is day 0,
            // which is the last day of the previous year.
            calendar.add(GregorianCalendar.DAY_OF_YEAR, add);

            // the file name contains the start date of the period
            String s = f.getName() + "." +
                    new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

            bf = new File(dir, s);

            // Files will be kept only numberToKeep times interval days
            // before the start of the current period.
            calendar.add(GregorianCalendar.DAY_OF_YEAR, - interval * numberToKeep);

            // delete dated backups of this file that are older than that
            File all_files[] = bf.getParentFile().listFiles();
            for(int i = 0; ((all_files != null) && (i < all_files.length)); i++)
            {
                File actual_file = all_files[i];

                if(actual_file.lastModified() < calendar.getTimeInMillis() && actual_file.getName().
                        matches(Pattern.quote(f.getName()) + "\\.\\d\\d\\d\\d-\\d\\d-\\d\\d"))
                {
                    RCPUtilities.delete(actual_file, true);
                }
            }
        }
        return(bf);
    }

    public static void main(String[] args)
        throws IOException
    {
        new FileBackup(new File("/tmp/backup"), 7, 5).
        backup((new File("/tmp/database")), true);
    }
}
