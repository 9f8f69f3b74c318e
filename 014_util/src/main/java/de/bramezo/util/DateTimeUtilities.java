/*
 * Counts whole years between two dates, subtracting one when date1's month and day fall earlier in
 * the year than date2's.
 */
package de.bramezo.util;

import java.util.Date;

public class DateTimeUtilities
{
    public static int getYearDifference(Date date1, Date date2)
    {
        int years;
        if(date1 == null)
        {
            years = 0;
        }
        else
        {
            // If the year values differ by 30 and date1 is in March while date2 is in May, the
            // month check lowers the result to 29. A null date1 gives 0.
            years = date1.getYear() - date2.getYear();
            if(date1.getMonth() < date2.getMonth())
            {
                years--;
            }
            else if(date1.getMonth() == date2.getMonth() && date1.getDate() < date2.getDate())
            {
                years--;
            }
        }
        return years;
    }

}
