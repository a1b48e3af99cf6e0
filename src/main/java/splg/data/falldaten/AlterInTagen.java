/*
 * Returns an age in days as text: "0" when the age in years parses above zero, "1" for an empty
 * birth date or one equal to the entry date, otherwise whole days from birth to entry, floored at
 * 0, with "0" for unparseable dates.
 */
package splg.data.falldaten;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlterInTagen {
	public static String get(String ageString, String entryDate, String birthDate)
	{
		long ageInJahren = 0;
		try
		{
			ageInJahren = Integer.parseInt(ageString);
		}
		catch (Exception e)
		{
		}
		
		if (ageInJahren > 0)
			return "0";

		if (entryDate.equals(birthDate))
			return "1";

		if (birthDate.equals(""))
			return "1";

		try
		{
			long ageInTagen = parseDate(entryDate).getTime() / 86400L / 1000L - parseDate(birthDate).getTime() / 86400L / 1000L;
			if (ageInTagen < 0)
				ageInTagen = 0;
			return Long.toString(ageInTagen);
		}
		catch (ParseException e)
		{
			return "0";
		}
	}

	private static Date parseDate(String date) throws ParseException
	{
		// Only the leading yyyyMMdd part is used; a midnight time is appended to fit the pattern.
		if (date.length() > 8)
			date = date.substring(0, 8);

		return new SimpleDateFormat("yyyyMMdd HHmmss").parse(date + " 000000");
	}
}
