package de.bramezo.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Time implements Serializable
{
	static final long serialVersionUID = 6603066088917848365L;
	
  private int m_hour;
  private int m_min;

  /**
   * Static and shared by every instance, so each access is synchronized on it.
   */
  static private transient Calendar m_cal = new GregorianCalendar();
  private boolean m_isPeriod = false;

  public Time(double time)
  {
    parseTime(time);
  }

  public Time(double time, boolean isPeriod)
  {
    // The flag must be set before parsing, otherwise hours of 24 or more are rejected.
    setTimePeriod(isPeriod);
    parseTime(time);
  }

  public Time()
  {
    this(new Date());
  }

  public Time(Date date)
  {
    // the calendar is shared by all instances
    synchronized(m_cal)
    {
      m_cal.setTime(date);
      m_hour = m_cal.get(Calendar.HOUR_OF_DAY);
      m_min = m_cal.get(Calendar.MINUTE);
    }
  }

  public Time(String time)
  {
    parseTime(time);
  }

  public static Time createTime(double time)
  {
    Time t = null;
    // Negative input yields null; the negated test lets NaN through, which parses to 00:00.
    if(!(time < 0))
    {
      t = new Time(time);
    }
    return t;
  }

  private void parseTime(double time)
  {
    int h = (int)time;
    // The fraction is rounded to minutes and 60 rolls over: 7.999 gives 7 h, and 59.94 rounds to
    // 60, so it is stored as 8:00.
    int m = (int)(Math.round((time - h) * 60));
    if (m == 60)
    {
      m = 0;
      h++;
    }
    if(Time.isValid(h, m, m_isPeriod))
    {
      m_hour = h;
      m_min = m;
    }
  }

  private void parseTime(String time)
  {
    try
    {
      String strHour;
      String strMin;
      // Without a colon the first two characters are the hour, so "0930" gives 9:30. Any parse
      // failure, including null or a string under two characters, is swallowed.
      if(time.indexOf(":") == -1)
      {
        strHour = time.substring(0, 2);
        strMin = time.substring(2);
      }
      else
      {
        int index = time.indexOf(":");
        strHour = time.substring(0, index);
        strMin = time.substring(index+1);
      }
      int h = Integer.parseInt(strHour);
      int m = Integer.parseInt(strMin);
      if(Time.isValid(h, m, m_isPeriod))
      {
        m_hour = h;
        m_min = m;
      }
    }
    catch(Exception ex)
    {
      // ignore
    }
  }

  public static boolean isValid(int hour, int min)
  {
    return isValid(hour, min, false);
  }

  public static boolean isValid(int hour, int min, boolean period)
  {
    if(period == false)
    {
    	return hour >= 0 && hour < 24 && min >= 0 && min < 60;
    }
    else
    {
    	return hour >= 0 && min >= 0 && min < 60;
    }
  }

  public void setHour(int hour)
  {
    // This always validates as a time of day, even when the period flag is set.
    if(Time.isValid(hour, m_min))
    {
      m_hour = hour;
    }
  }

  public void setTimePeriod(boolean timePeriod)
  {
    m_isPeriod = timePeriod;
  }

  public void setMin(int min)
  {
    if(isValid(m_hour, min))
    {
      m_min = min;
    }
  }

  public double toDouble()
  {
    return m_hour + m_min/60d;
  }

  @Override
public String toString()
  {
    String hour;
    String min;
    if(m_hour < 10)
    {
      hour = "0" + m_hour;
    }
    else
    {
      hour = String.valueOf(m_hour);
    }
    if(m_min < 10)
    {
      min = "0" + m_min;
    }
    else
    {
      min = String.valueOf(m_min);
    }
    return hour + ":" + min;
  }

  public int getHour()
  {
    return m_hour;
  }

  public int getMin()
  {
    return m_min;
  }

  public Time sub(Time time)
  {
    if(time == null)
    {
      return new Time(0);
    }
    double t1 = this.toDouble();
    double t2 = time.toDouble();
    // Crossing midnight adds a day: 01:00 minus 23:00 becomes 25 - 23, which gives 02:00.
    if(t1 < t2)
    {
      t1 += 24;
    }
    return new Time(t1 - t2);
  }

  public void sub(double value)
  {
    double t1 = this.toDouble();
    if(value > t1)
    {
      throw new RuntimeException("Cannot substract a time greater than this time.");
    }
    parseTime(t1 - value);
  }
}
