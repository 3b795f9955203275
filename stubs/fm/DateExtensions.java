// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/** Dates are read and built in UTC. */
public class DateExtensions
{
	/** Ticks (100 ns) from 0001-01-01 to 1970-01-01. */
	private static final long epochTicks = 621355968000000000L;

	public static Date getUtcNow()
	{
		return new Date();
	}

	public static Date createDate(int year, int month, int day, int hour, int minute, int second)
	{
		return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).toInstant(ZoneOffset.UTC));
	}

	private static LocalDateTime utc(Date date)
	{
		return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
	}

	public static int getYear(Date date)
	{
		return utc(date).getYear();
	}

	public static int getMonth(Date date)
	{
		return utc(date).getMonthValue();
	}

	public static int getDay(Date date)
	{
		return utc(date).getDayOfMonth();
	}

	public static int getHour(Date date)
	{
		return utc(date).getHour();
	}

	public static int getMinute(Date date)
	{
		return utc(date).getMinute();
	}

	public static int getSecond(Date date)
	{
		return utc(date).getSecond();
	}

	public static long getTicks(Date date)
	{
		return epochTicks + date.getTime() * 10000L;
	}
}
