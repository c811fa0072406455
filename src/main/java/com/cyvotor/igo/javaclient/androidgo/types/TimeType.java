/*
 * Stores a time of day as a single count of milliseconds since midnight and derives hour, minute,
 * second and millisecond from it by division and remainder.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.util.Locale;

public class TimeType {
	
	private static final int MILLISECONDS_IN_AN_HOUR = 60 * 60 * 1000;
	private static final int MILLISECONDS_IN_A_MINUTE = 60 * 1000;
	private static final int MILLISECONDS_IN_A_DAY = 24 * MILLISECONDS_IN_AN_HOUR;
	
	private int mMilliseconds;
	
	public TimeType( int hour, int min, int sec ) {
		setTime( hour, min, sec );
	}
	
	public TimeType( int hour, int min, int sec, int msec ) {
		setTime( hour, min, sec, msec );
	}
	
	public TimeType( int millisecFromMidnight ) {
		setTime( millisecFromMidnight );
	}

	public void setTime( int hour, int min, int sec ) {
		setTime( hour, min, sec, 0  );
	}
	
	public void setTime( int hour, int min, int sec, int msec ) {
		// No wrapping is done here, unlike the int overload, so 25:00:00 stores 90000000 and
		// getHour then returns 25.
		mMilliseconds = ( ( hour * 60 + min ) * 60 + sec ) * 1000 + msec;
	}

	public void setTime( TimeType time ) {
		mMilliseconds = time.mMilliseconds;	
	}
	
	public void setTime( int millisecFromMidnight ) {
		// Wraps any value into the range 0 to one day minus one. Java's % keeps the sign, so -1000
		// stays -1000, and adding 86400000 gives 86399000, which is 23:59:59.000.
		mMilliseconds = ( millisecFromMidnight % MILLISECONDS_IN_A_DAY + MILLISECONDS_IN_A_DAY ) % MILLISECONDS_IN_A_DAY;
	}	
	
	public int getHour() {
		return mMilliseconds / MILLISECONDS_IN_AN_HOUR;
	}
	
	public int getMin() {
		return mMilliseconds / MILLISECONDS_IN_A_MINUTE % 60;
	}
	
	public int getSec() {
		return mMilliseconds / 1000 % 60;
	}

	public int getMillisec() {
		return mMilliseconds % 1000;
	}
	
	public int getMillisecFromMidnight() {
		return mMilliseconds;
	}
	
	@Override
	public String toString() {
		return String.format( (Locale) null, "Time: %2d:%2d:%2d.%3d", getHour(), getMin(), getSec(), getMillisec() );
	}

}
