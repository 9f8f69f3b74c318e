/*
 * Stores a calendar date as three ints and accepts a date only if it survives a round trip through
 * one GregorianCalendar that every instance shares and resets before each use. Input that fails
 * validation or parsing is dropped without an error: the constructors then leave day, month and
 * year at 0, and the setters keep the old value. Conversions run through the same calendar in the
 * default time zone, and the int form packs the date as yyyymmdd.
 */
package de.bramezo.util.rcp;

import java.io.Serializable;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * A date without time of day (day, month, year).
 * If you need to use a <code>java.util.Date</code>
 * object you will use:
 * <ul>
 *  <li>new Date(yourDate).getDate() // conversion
 *  <li>new Date(yourDate).getTime() => long
 *  <li>new Date(myDate).toString() => the date as a formatted string 
 * </ul>
 */
public class Date implements Serializable
{
    static final long serialVersionUID = 8839061504585986271L;

    private int m_day;
    private int m_month;
    private int m_year;

    /**
     * Shared by all instances and static methods, so each method sets every field it reads just
     * before reading it.
     */
    private static GregorianCalendar m_cal = new GregorianCalendar();


    /**
     * Creates a new Date from an int in format yyyymmdd,
     * e.g. 20011003 for 03.10.2001.
     */
    public Date(int yyyymmdd)
    {
        parseDate(yyyymmdd);
    }

    /**
     * @param day - day of month (1-31)
     * @param month - month of year (1-12)
     * @param year - year
     */
    public Date(int day, int month, int year)
    {
        // An impossible combination such as (31, 2, 2001) fails isValid and leaves all three
        // fields at 0, which toString shows as "00.00.0000".
        if(isValid(year, month, day))
        {
            m_day = day;
            m_month = month;
            m_year = year;
        }
    }

    /**
     * Creates a new date set to the current date (now).
     */ 
    public Date()
    {
        this(new java.util.Date());
    }

    public Date(java.util.Date date)
    {
        parseDate(date);
    }

    /**
     * Returns the <code>Date</code> object created from
     * a parameter in format yyyymmdd e.g. 20011003.
     * Will return null if the parameter <= 0
     */
    public static Date createDate(int yyyymmdd)
    {
        // Only values of zero or below give null; a positive value without exactly eight digits,
        // such as 990101, still yields a Date whose fields are 0.
        if(yyyymmdd <= 0)
        {
            return null;
        }
        return new Date(yyyymmdd);
    }


    public void parseDate(java.util.Date date)
    {
        // Fields are read in the default time zone, so the day depends on where the instant falls
        // locally.
        m_cal.setTime(date);

        m_day = m_cal.get(GregorianCalendar.DAY_OF_MONTH);
        m_month = m_cal.get(GregorianCalendar.MONTH) + 1;
        m_year = m_cal.get(GregorianCalendar.YEAR);
    }

    public Date(String date)
    {
        parseDate(date);
    }

    public java.util.Date getDate()
    {
        m_cal.set(m_year, m_month - 1, m_day, 0, 0, 0);
        // The six-argument set leaves milliseconds as they were from earlier use of the shared
        // calendar, so they are cleared here.
        m_cal.set(GregorianCalendar.MILLISECOND, 0);
        return m_cal.getTime();
    }

    public long getTime()
    {
        // Midnight in the default time zone, as in getDate.
        m_cal.set(m_year, m_month - 1, m_day, 0, 0, 0);
        m_cal.set(GregorianCalendar.MILLISECOND, 0);
        return m_cal.getTimeInMillis();
    }


    public static Date createDate(java.util.Date date)
    {
        if(date == null)
        {
            return null;
        }
        return new Date(date);
    }


    public static java.util.Date getDate(Date date)
    {
        if(date == null)
        {
            return null;
        }
        return date.getDate();
    }


    private void parseDate(int date)
    {
        String s = String.valueOf(date);

        // Any value that does not print as exactly eight characters is ignored, leaving the fields
        // at 0.
        if(s.length() != 8)
        {
            return;
        }
        parseDate(s);
    }
    
    private void parseDate(String date)
    {
        String day;
        String month;
        String year;
        try
        {
            // Dotted form "d.m.y": for "3.10.2001" the first dot gives day "3", the second splits
            // month "10" from year "2001".
            if(date.indexOf(".") != -1)
            {
                int pos1;
                String s;

                pos1 = date.indexOf(".");
                day = date.substring(0, pos1);
                s = date.substring(pos1 + 1);
                pos1 = s.indexOf(".");
                month = s.substring(0, pos1);
                year = s.substring(pos1 + 1);
            }
            else /* yyyymmdd */
            {
                // Positional form: "20011003" gives year "2001", month "10", day "03".
                day = date.substring(6);
                month = date.substring(4, 6);
                year = date.substring(0, 4);
            }
            // A non-number, or a dotted string with only one dot (substring(0, -1) throws), lands
            // in the catch and changes nothing.
            int d = Integer.parseInt(day);
            int m = Integer.parseInt(month);
            int y = Integer.parseInt(year);
            if(isValid(y, m, d))
            {
                m_day = d;
                m_month = m;
                m_year = y;
            }

        }
        catch (Exception e)
        {
            // silently ignore
        }
    }

    private boolean isValid(int year, int month, int day)
    {
        // The calendar is lenient and rolls overflow forward: 31.02.2001 becomes 03.03.2001, the
        // month read back is 3, not 2, so the date is rejected.
        m_cal.set(year, month - 1, day);
        int y = m_cal.get(GregorianCalendar.YEAR);
        int m = m_cal.get(GregorianCalendar.MONTH) + 1;
        int d = m_cal.get(GregorianCalendar.DAY_OF_MONTH);
        return ((year == y) && (month == m) && (day == d));
    }
    
    public int getYear()
    {
        return m_year;
    }

    public int getMonth()
    {
        return m_month;
    }

    public int getDay()
    {
        return m_day;
    }

    public void setYear(int year)
    {
        // The whole new combination must be valid, so setYear(2001) on 29.02.2000 is ignored.
        if(isValid(year, m_month, m_day))
        {
            m_year = year;
        }
    }

    public void setMonth(int month)
    {
        if(isValid(m_year, month, m_day))
        {
            m_month = month;
        }
    }

    public void setDay(int day)
    {
        if(isValid(m_year, m_month, day))
        {
            m_day = day;
        }
    }


    /**
     * Converts the date to an integer e.g. 20011003
     * for 03.10.2001
     */
    public int toInt()
    {
        // A date whose fields were never set returns 0.
        return m_year * 10000 + m_month * 100 + m_day;
    }

    /**
     * adds months to a date (negative values are possible)
     */
    public void addMonths(int months)
    {
        // Overflow rolls as in isValid: 31.01.2001 plus one month is set as 31 February and read
        // back as 03.03.2001; -2 months from 15.01.2001 gives 15.11.2000.
        m_cal.set(m_year, m_month - 1 + months, m_day);
        parseDate(m_cal.getTime());
    }
    
    /**
     * Calculates the difference of two dates in full years,
     * regardless of which date is the later one.
     */
    public int diffYears(Date d)
    {
        if(d == null)
        {
            return 0;
        }
        // Swapping makes this the later date, so the result is never negative.
        if(d.isAfter(this))
        {
            return d.diffYears(this);
        }
        int y = m_year - d.m_year;
        // One year is taken back when this date's month and day come before d's: 09.10.2001
        // against 10.10.2000 gives 1 - 1 = 0.
        if(m_month < d.m_month)
        {
            y--;
        }
        else if(m_month == d.m_month)
        {
            if(m_day < d.m_day)
            {
                y--;
            }
        }
        return y;
    }
    
    public boolean isAfter(Date d)
    {
        // Compares year, then month, then day; equal dates give false. d must not be null.
        boolean after = (m_year > d.m_year); 
        if(!after)
        {
            if(m_year == d.m_year)
            {
                after = (m_month > d.m_month);
            }
        }
        if(!after)
        {
            if(m_month == d.m_month && m_year == d.m_year)
            {
                after = (m_day > d.m_day);
            }
        }
        return after;
    }
    
    public String toString()
    {
        String day = m_day < 10 ? "0" + m_day : String.valueOf(m_day);
        String month = m_month < 10 ? "0" + m_month : String.valueOf(m_month);
        // Only year 0 is padded; other years print as is, so 999 prints as "999".
        String year = m_year == 0 ? "0000" : String.valueOf(m_year);

        return (day + "." + month + "." + year);

    }

    public static void main(String[] args)
    {
        {
            Date today = new Date(20011010);
            Date birthday = new Date(20001010); // +1 years
            System.out.println(today.diffYears(birthday));
        }
        {
            Date today = new Date(20001010);
            Date birthday = new Date(20001011);
            System.out.println(today.diffYears(birthday));
        }
        {
            Date today = new Date(20001010);
            Date birthday = new Date(20001009);
            System.out.println(today.diffYears(birthday));
        }
        {
            Date today = new Date(20011010);
            Date birthday = new Date(20001009); // +1 years
            System.out.println(today.diffYears(birthday));
        }
        {
            Date today = new Date(20011010);
            Date birthday = new Date(20001011);
            System.out.println(today.diffYears(birthday));
        }
    }
    
    public static Comparator<Date> getComparator()
    {
        return new DateComparator();
    }
    
    
    static class DateComparator implements Comparator<Date>
    {
        /**
         * Is today after birthtDay?
         * today and birthDay not null!
         */
        public int compare(Date d1, Date d2)
        {
            // Returns 0 for equal dates, -1 when d2 is after d1 and 1 otherwise, which sorts
            // ascending; neither argument may be null.
            int retval = 1;
            Date today = d1;
            Date birthDay = d2;
            if(today.getYear() == birthDay.getYear())
            {
                if(today.getMonth() == birthDay.getMonth())
                {
                    if(today.getDay() == birthDay.getDay())
                    {
                        retval = 0;
                    }
                    else if(birthDay.isAfter(today))
                    {
                        retval = -1;
                    }
                }
                else if(birthDay.isAfter(today))
                {
                    retval = -1;
                }
            }
            else if(birthDay.isAfter(today))
            {
                retval = -1;
            }
            return retval;
        }
    
    }

}
