package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateType {

	private int mYear;
	private byte mMonth;
	private byte mDay;
	
	private Calendar mCalendar = null;
	
	
	static public DateType createFromCurrentDate() {
		Calendar calendar = new GregorianCalendar();
		// Months are stored 1 to 12, as the engine's dates have them; Calendar.MONTH is zero-based.
		return new DateType( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DATE ) );
	}
	
	/**
	 * Decodes a date packed into an int by iGO, depending on the native byte order.
	 */
	static public DateType createFromIgoInt( int dateInt ) {
		int year, month, day;
		if ( java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN ) {
			// Little-endian layout: year in the high 16 bits, month in bits 8-15, day in the low
			// byte. For example, 0x07E80C19 gives year 2024, month 12, day 25.
			year = dateInt >>> 16; 						// year
			month = ( dateInt >>> 8 ) & 0xFF;			// month
			day = dateInt & 0xFF;						// day
		}
		else
		{
			// Big-endian layout: year in the low 16 bits, month in bits 16-23, day in the top
			// byte.
			year = dateInt & 0xFFFF;					// year
			month = ( dateInt >>> 16 ) & 0xFF;	// month
			day = ( dateInt >>> 24 ) & 0xFF;		// day
		}
		
		return new DateType( year, month, day );
	}
	
	public DateType( int year, int month, int day ) {
		setDate( year, month, day );
	}
	
	public DateType( DateType date ) {
		setDate( date );
	}
	
	public void add( int years, int months, int days ) {
		Calendar calendar = getCalendar();
		
		calendar.add( Calendar.YEAR, years );
		calendar.add( Calendar.MONTH, months );
		calendar.add( Calendar.DATE, days );
		
		mYear = calendar.get( Calendar.YEAR );
		mMonth = (byte) (calendar.get( Calendar.MONTH ) + 1);
		mDay = (byte) calendar.get( Calendar.DATE );		
	}
	
	public void setDate( int year, int month, int day ) {
		mYear = year;
		mMonth = (byte) month;
		mDay = (byte) day;
	}
	
	public void setDate( DateType date ) {
		mYear = date.mYear;
		mMonth = date.mMonth;
		mDay = date.mDay;
	}
	
	public int getYear() {
		return mYear;
	}
	
	public int getMonth() {
		return mMonth;
	}
	
	public int getDay() {
		return mDay;
	}
	
	public int getDayOfWeek() {
		return getCalendar().get( Calendar.DAY_OF_WEEK );
	}

	public int toIgoInt() {
		int dateInt;
				
		if ( java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN ) {
			dateInt = ( mYear << 16 ) | ( mMonth << 8 ) | ( mDay );
		}
		else
		{
			// Mirror of the big-endian decoding; the year is masked to 16 bits.
			dateInt = ( mDay << 24 ) | ( mMonth << 16 ) | ( mYear & 0x0000FFFF );
		}
		
		return dateInt;
	}
	
	private Calendar getCalendar() {
		if ( mCalendar == null ) {
			// Created once and re-synced from the fields on every use, so later setDate() and
			// add() calls are seen.
			mCalendar = new GregorianCalendar();
		}
		
		updateCalendar();
		
		return mCalendar;
	}
	
	private void updateCalendar() {
		// Only the date fields are set; the time of day stays as it was when the Calendar was
		// created. The stored month 1 to 12 becomes Calendar's zero-based one.
		mCalendar.set( mYear, mMonth - 1, mDay );
	}
	
	@Override
	public String toString() {
		return String.format( (Locale) null, "Year: %d, Month: %d, Day: %d", mYear, mMonth, mDay );
	}

}
