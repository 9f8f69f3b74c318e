package java.time;

import java.util.Date;

/**
 * java.time.LocalDate for GWT client code (super-source of de.bramezo.solar.gwt.Solar), with only
 * the members the client uses. It crosses GWT RPC through LocalDate_CustomFieldSerializer.
 */
public final class LocalDate
{
	private final int year;
	private final int month;
	private final int day;

	private LocalDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * Month 1 to 12.
	 */
	public static LocalDate of(int year, int month, int dayOfMonth)
	{
		return new LocalDate(year, month, dayOfMonth);
	}

	/**
	 * Today in the browser's time zone.
	 */
	public static LocalDate now()
	{
		return fromDate(new Date());
	}

	public int getYear()
	{
		return year;
	}

	public int getMonthValue()
	{
		return month;
	}

	public int getDayOfMonth()
	{
		return day;
	}

	public LocalDate plusDays(long days)
	{
		return fromDate(toDate(year, month, day + (int) days));
	}

	// Noon keeps a day's date clear of daylight saving shifts; Date rolls day overflows into the
	// next month.
	private static Date toDate(int year, int month, int day)
	{
		return new Date(year - 1900, month - 1, day, 12, 0, 0);
	}

	private static LocalDate fromDate(Date date)
	{
		return new LocalDate(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
	}
}
