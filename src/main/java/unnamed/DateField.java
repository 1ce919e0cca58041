/*
 * Keeps a date as three character segments (day, month and year) that the user fills one key at a
 * time. A space marks each empty position, and cursor selects the segment being edited.
 * insertDigit and backspace edit the current segment, and moveCursor pads or clears it before
 * switching; each of these rebuilds text and recomputes valid. applyToDate commits a valid entry
 * into date by changing that Calendar in place, or restores the segments from date otherwise.
 * writeData and readData store the field behind a type byte of 9, and formatDate renders any
 * Calendar in words.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Editable date field, entered digit by digit as dd/mm/yyyy.
 */
public final class DateField extends PageItem {
	/**
	 * A space marks an unfilled position; day and month hold two characters each and year holds
	 * four.
	 */
	private char[] dayChars = new char[2];
	private char[] monthChars = new char[2];
	private char[] yearChars = new char[4];
	/**
	 * 0 edits the day, 1 the month and 2 the year; moveCursor refuses any target outside that
	 * range.
	 */
	private int cursor;
	public final String name;
	public final FormattedText label;
	public final boolean checkBounds;
	public String text;
	public Calendar date;
	public final Calendar minDate;
	public final Calendar maxDate;
	public final Calendar originalDate;
	/**
	 * Recomputed by validate on every text rebuild: true only when all eight positions hold digits
	 * that form a real calendar day.
	 */
	public boolean valid;
	public DateField(String name, String label, Calendar date, Calendar minDate, Calendar maxDate, boolean checkBounds) {
		// Lays the label out at ChatCanvas.listWidth before delegating.
		this(name, FormattedText.create(label, ChatCanvas.listWidth, 0, true), date, minDate, maxDate, checkBounds);
	}
	public DateField(String name, FormattedText label, Calendar date, Calendar minDate, Calendar maxDate, boolean checkBounds) {
		super(true, true, (byte) 9);
		this.name = name;
		this.label = label;
		this.date = date;
		// originalDate gets its own Calendar at the same millisecond, so applyToDate, which
		// changes date in place, leaves it untouched; a null date gives a null copy.
		Calendar copy;
		if (date == null) {
			copy = null;
		} else {
			copy = Calendar.getInstance();
			copy.setTime(new Date(date.getTime().getTime()));
		}
		this.originalDate = copy;
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.checkBounds = checkBounds;
		itemHeight = (label.height + ChatCanvas.spinnerPadding);
		valid = true;
		// Overwrites the valid flag set just above, since updateText revalidates the filled
		// segments.
		fillFromDate();
	}
	public void fillFromDate() {
		if (date == null) {
			dayChars[0] = ' ';
			dayChars[1] = ' ';
			monthChars[0] = ' ';
			monthChars[1] = ' ';
			yearChars[0] = ' ';
			yearChars[1] = ' ';
			yearChars[2] = ' ';
			yearChars[3] = ' ';
		} else {
			// Numbers become two digit characters, e.g. day 7 gives '0','7', and month index 0 is
			// shifted to 1 before splitting.
			int day = date.get(Calendar.DAY_OF_MONTH);
			dayChars[0] = charForDigit(day / 10);
			dayChars[1] = charForDigit(day % 10);
			int month = 1 + date.get(Calendar.MONTH);
			monthChars[0] = charForDigit(month / 10);
			monthChars[1] = charForDigit(month % 10);
			// Only the first four characters of the year string are read, so the year needs at
			// least four digits.
			String year = String.valueOf(date.get(Calendar.YEAR));
			yearChars[0] = year.charAt(0);
			yearChars[1] = year.charAt(1);
			yearChars[2] = year.charAt(2);
			yearChars[3] = year.charAt(3);
		}
		cursor = 0;
		updateText();
	}
	public void insertDigit(int digit) {
		// only key codes of '0'..'9' are accepted
		if ((digit < '0') || (digit > '9')) {
			return;
		}
		switch (cursor) {
			case 0 :
				// An empty or complete day starts over. A digit above 3 cannot begin a two-digit
				// day, so it becomes '0' plus the digit and the cursor moves on (typing 4 gives
				// 04); a smaller digit waits for a second one.
				if (dayChars[0] == ' ' || dayChars[1] != ' ') {
					if (digit > '3') {
						dayChars[0] = '0';
						dayChars[1] = digitChar(digit);
						moveCursor(1);
					} else {
						dayChars[0] = digitChar(digit);
						dayChars[1] = ' ';
					}
				} else {
					// With 3 already typed, a second digit of 2 or more is dropped, so the day
					// never passes 31; the month below caps at 12 the same way.
					if ((dayChars[0] == '3') && (digit >= '2'))
						break;
					dayChars[1] = digitChar(digit);
					moveCursor(1);
				}
				break;
			case 1 :
				// Same scheme as the day, with 1 as the largest leading digit, e.g. 5 gives 05 and
				// moves to the year.
				if (monthChars[0] == ' ' || monthChars[1] != ' ') {
					if (digit > '1') {
						monthChars[0] = '0';
						monthChars[1] = digitChar(digit);
						moveCursor(1);
					} else {
						monthChars[0] = digitChar(digit);
						monthChars[1] = ' ';
					}
				} else {
					if ((monthChars[0] == '1') && (digit >= '3'))
						break;
					monthChars[1] = digitChar(digit);
					moveCursor(1);
				}
				break;
			// Typing into the year never moves the cursor.
			case 2 :
				// The nested tests find the first blank position, and an empty or full year
				// restarts. A starting 0 fills 200, a 1 or 2 is kept as the first digit, and any
				// other digit d fills 19 plus d, so typing 8 then 5 gives 1985.
				if (yearChars[0] == ' ' || yearChars[1] != ' ') {
					if (yearChars[0] == ' ' || yearChars[2] != ' ') {
						if (yearChars[0] == ' ' || yearChars[3] != ' ') {
							switch (digit) {
								case '0' :
									yearChars[0] = digitChar('2');
									yearChars[1] = digitChar('0');
									yearChars[2] = digitChar('0');
									yearChars[3] = ' ';
									break;
								case '1':
								case '2' :
									yearChars[0] = digitChar(digit);
									yearChars[1] = ' ';
									yearChars[2] = ' ';
									yearChars[3] = ' ';
									break;
								default :
									yearChars[0] = digitChar('1');
									yearChars[1] = digitChar('9');
									yearChars[2] = digitChar(digit);
									yearChars[3] = ' ';
									break;
							}
						} else {
							yearChars[3] = digitChar(digit);
						}
					} else {
						// Clearing the position after the one written keeps the year filling
						// strictly left to right.
						yearChars[2] = digitChar(digit);
						yearChars[3] = ' ';
					}
				} else {
					yearChars[1] = digitChar(digit);
					yearChars[2] = ' ';
					yearChars[3] = ' ';
				}
				break;
		}
		updateText();
	}
	public void backspace() {
		// Clears the rightmost filled position of the current segment. If that segment is already
		// empty, it steps back one segment and clears that segment's last digit: an empty month
		// after day 15 leaves day '1 ' with the cursor on the day.
		switch (cursor) {
			case 0 :
				if (dayChars[1] != ' ')
					dayChars[1] = ' ';
				else if (dayChars[0] != ' ')
					dayChars[0] = ' ';
				break;
			case 1 :
				if (monthChars[1] != ' ')
					monthChars[1] = ' ';
				else if (monthChars[0] != ' ')
					monthChars[0] = ' ';
				else {
					dayChars[1] = ' ';
					cursor = 0;
				}
				break;
			case 2 :
				if (yearChars[3] != ' ')
					yearChars[3] = ' ';
				else if (yearChars[2] != ' ')
					yearChars[2] = ' ';
				else if (yearChars[1] != ' ')
					yearChars[1] = ' ';
				else if (yearChars[0] != ' ')
					yearChars[0] = ' ';
				else {
					monthChars[1] = ' ';
					cursor = 1;
				}
				break;
		}
		updateText();
	}
	public void applyToDate() {
		// moveCursor(0) normalizes the current segment without moving, padding a single digit or
		// clearing an incomplete year, and revalidates, so valid reflects the final text.
		moveCursor(0);
		if (valid) {
			if (date == null) {
				// A null date becomes a new Calendar for the current day with hour, minute and
				// second zeroed; the fields set below then replace day, month and year.
				date = Calendar.getInstance();
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.MINUTE, 0);
				date.set(Calendar.SECOND, 0);
			}
			// Writes into the existing Calendar in place, so any other holder of that object sees
			// the change; the month is stored zero-based, e.g. text 03 gives index 2.
			date.set(Calendar.DAY_OF_MONTH, digitValue(dayChars[0]) * 10 + digitValue(dayChars[1]));
			date.set(Calendar.MONTH, digitValue(monthChars[0]) * 10 + digitValue(monthChars[1]) - 1);
			date.set(Calendar.YEAR, digitValue(yearChars[0]) * 1000 + digitValue(yearChars[1]) * 100 + digitValue(yearChars[2]) * 10 + digitValue(yearChars[3]));
		} else {
			// An invalid entry is discarded by rebuilding the segments from date, or blanking them
			// when date is null.
			fillFromDate();
		}
		cursor = 0;
	}
	public void finishEdit() {
		applyToDate();
	}
	private void updateText() {
		// Builds the fixed ten-character form with spaces for blanks, e.g. '1 /  /    ' after
		// typing 1 into an empty field.
		StringBuffer sb = new StringBuffer(10);
		sb.append(dayChars);
		sb.append('/');
		sb.append(monthChars);
		sb.append('/');
		sb.append(yearChars);
		text = sb.toString();
		validate();
	}
	private void validate() {
		// Any blank position makes the date invalid.
		if (dayChars[0] == ' ' || dayChars[1] == ' ' || monthChars[0] == ' ' || monthChars[1] == ' ' || yearChars[0] == ' ' || yearChars[1] == ' ' || yearChars[2] == ' ' || yearChars[3] == ' ') {
			valid = false;
			return;
		}
		int day = digitValue(dayChars[0]) * 10 + digitValue(dayChars[1]);
		int month = digitValue(monthChars[0]) * 10 + digitValue(monthChars[1]);
		int year = digitValue(yearChars[0]) * 1000 + digitValue(yearChars[1]) * 100 + digitValue(yearChars[2]) * 10 + digitValue(yearChars[3]);
		int dayMax = 31;
		switch (month) {
			case 4 :
			case 6 :
			case 9 :
			case 11 :
				dayMax = 30;
				break;
			case 2 :
				// Gregorian leap rule: year 2000 gives 29 days, 1900 gives 28.
				dayMax = 28 + ((year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 1 : 0);
				break;
		}
		// Day 00, month 00 and months above 12 all fail here.
		valid = day >= 1 && day <= dayMax && month >= 1 && month <= 12;
	}
	public final String getText() {
		return text;
	}
	public int getCursor() {
		return cursor;
	}
	public void moveCursor(int delta) {
		// A target outside 0..2 is ignored with no normalization. Otherwise the segment being left
		// is normalized first: day and month through shiftLeadingZero, while the year is kept only
		// if all four positions hold digits and the first is not 0, and is cleared otherwise.
		if (cursor + delta <= -1 || cursor + delta >= 3) {
			return;
		}
		boolean changed;
		switch (cursor) {
			default :
				changed = true;
				break;
			case 0 :
				changed = shiftLeadingZero(dayChars);
				break;
			case 1 :
				changed = shiftLeadingZero(monthChars);
				break;
			case 2 :
				if (((yearChars[0] == '0') || (yearChars[0] == ' ')) || (yearChars[1] == ' ') || (yearChars[2] == ' ') || (yearChars[3] == ' ')) {
					changed = false;
					yearChars[0] = ' ';
					yearChars[1] = ' ';
					yearChars[2] = ' ';
					yearChars[3] = ' ';
				} else {
					changed = true;
				}
				break;
		}
		// A cleared segment blocks a move to the right. A move to the left still goes ahead,
		// because a cleared segment is fully blank and so the checks below hold.
		if (changed) {
			cursor += delta;
		} else if (delta < 0) {
			switch (cursor) {
				case 1 :
					if (monthChars[0] == ' ' && monthChars[0] == ' ') {
						cursor = 0;
					}
					break;
				case 2 :
					if (yearChars[0] == ' ' && yearChars[1] == ' ' && yearChars[2] == ' ' && yearChars[3] == ' ') {
						cursor = 1;
					}
					break;
			}
		}
		updateText();
	}
	// Pads a single digit with a leading zero; clears the pair and returns false if it is zero or empty.
	private boolean shiftLeadingZero(char[] chars) {
		boolean changed = true;
		// For example, '7 ' becomes '07', while '0 ', '00' and '  ' are all cleared.
		if (((chars[0] == '0') || (chars[0] == ' ')) && ((chars[1] == '0') || (chars[1] == ' '))) {
			chars[0] = ' ';
			chars[1] = ' ';
			changed = false;
		} else if (chars[1] == ' ') {
			chars[1] = chars[0];
			chars[0] = '0';
		}
		return changed;
	}
	/**
	 * Maps a character code '0'..'9' to the same character and anything else to a space.
	 */
	private static char digitChar(int digit) {
		switch (digit) {
			case '0' :
				return '0';
			case '1' :
				return '1';
			case '2' :
				return '2';
			case '3' :
				return '3';
			case '4' :
				return '4';
			case '5' :
				return '5';
			case '6' :
				return '6';
			case '7' :
				return '7';
			case '8' :
				return '8';
			case '9' :
				return '9';
			default :
				return ' ';
		}
	}
	/**
	 * Maps a number 1..9 to its digit character; 0 and any other value give '0', so day 7 divided
	 * by 10 gives '0'.
	 */
	private static char charForDigit(int digit) {
		switch (digit) {
			case 1 :
				return '1';
			case 2 :
				return '2';
			case 3 :
				return '3';
			case 4 :
				return '4';
			case 5 :
				return '5';
			case 6 :
				return '6';
			case 7 :
				return '7';
			case 8 :
				return '8';
			case 9 :
				return '9';
			default :
				return '0';
		}
	}
	/**
	 * A space or any other non-digit counts as 0.
	 */
	private static int digitValue(char ch) {
		switch (ch) {
			case '0' :
				return 0;
			case '1' :
				return 1;
			case '2' :
				return 2;
			case '3' :
				return 3;
			case '4' :
				return 4;
			case '5' :
				return 5;
			case '6' :
				return 6;
			case '7' :
				return 7;
			case '8' :
				return 8;
			case '9' :
				return 9;
			default :
				return 0;
		}
	}
	/**
	 * The day is not zero-padded and the month is spelled out: day 5 with month index 2 gives '5
	 * March ' followed by the year. A month index outside 0..11 adds no name.
	 */
	public static final String formatDate(Calendar date) {
		StringBuffer sb = new StringBuffer();
		sb.append(date.get(Calendar.DAY_OF_MONTH));
		sb.append(' ');
		switch (date.get(Calendar.MONTH)) {
			case 0 :
				sb.append("January");
				break;
			case 1 :
				sb.append("February");
				break;
			case 2 :
				sb.append("March");
				break;
			case 3 :
				sb.append("April");
				break;
			case 4 :
				sb.append("May");
				break;
			case 5 :
				sb.append("June");
				break;
			case 6 :
				sb.append("July");
				break;
			case 7 :
				sb.append("August");
				break;
			case 8 :
				sb.append("September");
				break;
			case 9 :
				sb.append("October");
				break;
			case 10 :
				sb.append("November");
				break;
			case 11 :
				sb.append("December");
				break;
		}
		sb.append(' ');
		sb.append(date.get(Calendar.YEAR));
		return sb.toString();
	}
	public void writeData(DataOutputStream out) throws IOException {
		// The type byte 9 matches the one passed to the PageItem constructor; readData starts
		// after it, at the name.
		out.writeByte(9);
		out.writeUTF((name == null) ? "" : name);
		out.writeUTF((label == null) ? "" : label.toString());
		// Null dates are written as 0, and readData turns 0 back into null, so a Calendar at
		// exactly millisecond 0 also reads back as null.
		out.writeLong((date == null) ? 0L : date.getTime().getTime());
		out.writeLong((minDate == null) ? 0L : minDate.getTime().getTime());
		out.writeLong((maxDate == null) ? 0L : maxDate.getTime().getTime());
		out.writeBoolean(checkBounds);
	}
	/**
	 * @return the field read from the stream
	 */
	public static DateField readData(DataInputStream in) throws IOException, ClassNotFoundException {
		String name = in.readUTF();
		String label = in.readUTF();
		Calendar date = null;
		long l = in.readLong();
		if (l != 0) {
			date = Calendar.getInstance();
			date.setTime(new Date(l));
		}
		Calendar minDate = null;
		l = in.readLong();
		if (l != 0) {
			minDate = Calendar.getInstance();
			minDate.setTime(new Date(l));
		}
		Calendar maxDate = null;
		l = in.readLong();
		if (l != 0) {
			maxDate = Calendar.getInstance();
			maxDate.setTime(new Date(l));
		}
		boolean checkBounds = in.readBoolean();
		// The label string goes through the String constructor and is laid out again at
		// ChatCanvas.listWidth; originalDate is rebuilt from the stored date.
		return new DateField(name, label, date, minDate, maxDate, checkBounds);
	}
	public boolean equals(Object obj) {
		boolean ret;
		if (obj == null) {
			ret = false;
		} else if (this == obj) {
			ret = true;
		} else if (obj instanceof DateField) {
			DateField that = (DateField) obj;
			// Compares name, label, checkBounds and the three dates by millisecond, with null
			// matching only null; text, cursor, valid and originalDate are ignored, and name must
			// be non-null.
			ret = this.name.equals(that.name) && this.label.equals(that.label) && this.checkBounds == that.checkBounds && ((this.date == null && that.date == null) || (this.date != null && that.date != null && this.date.getTime().getTime() == that.date.getTime().getTime())) && ((this.minDate == null && that.minDate == null) || (this.minDate != null && that.minDate != null && this.minDate.getTime().getTime() == that.minDate.getTime().getTime())) && ((this.maxDate == null && that.maxDate == null) || (this.maxDate != null && that.maxDate != null && this.maxDate.getTime().getTime() == that.maxDate.getTime().getTime()));
		} else {
			ret = false;
		}
		return ret;
	}
}
