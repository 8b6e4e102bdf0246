/*
 * Checks a one-time code against codes built from an account string and the current GMT time.
 * CheckOTP appends a time stamp for each of six minute offsets to the account and hashes the
 * result with MakeHashCode. It accepts the code if the decimal text of any of those hashes
 * matches.
 */
package CaldaVia;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class OTPSecurity
{
	public boolean CheckOTP(String OtpStr, String GMailAccount)
	{
		boolean Result = false;
		String TKey;
		// Accepts codes made from 4 minutes ago up to 1 minute ahead
		for(int Idx = 5; Idx > -1; Idx--) {
			TKey  = GMailAccount + GetDateString(Idx - 1);
			if (OtpStr.equalsIgnoreCase(Integer.toString(MakeHashCode(TKey))) ){
				Result = true;
				break;
			}
		}
		return Result;
	}

	private String GetDateString(final int Msec) {
		final String TimeOffset = "GMT";
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TimeOffset));
		cal.add(Calendar.MINUTE, Msec * -1);
		// Fields run year, month, minute, day, hour, two digits each, so the string changes every
		// minute.
		String sysDate = new DecimalFormat("00").format(cal.get(Calendar.YEAR) - 2000);
		sysDate = sysDate + new DecimalFormat("00").format(cal.get(Calendar.MONTH) + 1);
		sysDate = sysDate + new DecimalFormat("00").format(cal.get(Calendar.MINUTE));
		sysDate = sysDate + new DecimalFormat("00").format(cal.get(Calendar.DATE));
		sysDate = sysDate + new DecimalFormat("00").format((cal.get(Calendar.HOUR_OF_DAY)));

		return sysDate;
	}

	private int MakeHashCode(String str) {
		int hash = 0;
		// Multiplies the running hash by 33 and adds each character, letting int arithmetic wrap.
		for( int i = 0; i < str.length(); i++ )
			hash = ( str.charAt(i) + ((hash << 5) + hash));

		if (hash < 0)
			hash *= -1;

		return hash;
	}
}
