/*
 * Compares DER object identifier values and bubble-sorts bucket entries by the first encoded item
 * of each entry. It parses UTC and generalized time strings into an eight-int array (year, month,
 * day, hours, minutes, seconds, milliseconds, local flag), moving any zone offset onto UTC through
 * addDuration. It compares such arrays and fills one from the system clock in UTC. It also reads
 * code points and skips white space in UTF-8 or fixed-width strings. The date helpers share the
 * static monthDays table, and errors come back as negative return codes, with results passed out
 * through caller-supplied arrays.
 */
package crypto.ssl;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// Helpers that compare encoded values, sort buckets of chain data, work with calendar
// dates and times, and read digits and code points from byte arrays.
public final class BufferPool {

	//  Days of each month //
	private static int[] monthDays;
	private static int[] lengthTable;
	private static int[] codeTable;
	private static String alphabetText;
	private static String endTag;
	private static String fileLabel;

    /**
     * Compare two DER encoded object identifier values.
     * @param e1    The first encoded value to compare.
     * @param e2    The second encoded value to compare.
     * @param prl   The result of the comparison: -1 if e1 is less than e2,
     *              0 if they are equal and 1 if e1 is greater than e2.
     * @return      Negative if errors or zero if success.
     */
    private static int compareEncodedValues(DataBuffer e1, DataBuffer e2, int[] prl)
    {
        byte[]      obup;
        int         oboo;
        int         obln;
        byte[]      nwup;
        int         nwoo;
        int         nwln;
        int         xx;
        int         lm;
        int         ku1;
        int         ku2;
        int         len1;
        int         len2;
        int         fb1;
        int         fb2;
        byte        b1;
        byte        b2;
        byte        b3;
        byte        b4;
        // Each entry holds the byte count of one sub-identifier after the first byte, stored as a
        // byte; a value that reaches 16 sub-identifiers is rejected, so at most 15 are recorded.
        byte[]      b1len = new byte [16];
        byte[]      b2len = new byte [16];

        // The null checks come first because the fields of both buffers are read next; the result
        // array prl is left untouched on every error return.
        if (e1 == null || e2 == null)
        {
            return (-1400);
        }
        obup = e1.data;
        oboo = e1.offset;
        obln = e1.length;

        nwup = e2.data;
        nwoo = e2.offset;
        nwln = e2.length;

        // Ordering is by total encoded length first, so a 3-byte value always sorts before a
        // 4-byte one, whatever its arcs.
        if (obln != nwln)
        {
            if (obln < nwln)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // Both lengths are equal here, so zero-length values compare equal without touching the
        // data arrays.
        if (obln == 0)
        {
            prl[0] = 0;
            return (0);
        }
        if (obup == null || nwup == null)
        {
            return (-1401);
        }
        len1 = 0;
        len2 = 0;
        // A one-byte value holds only the first two arcs, so len1 and len2 stay zero and only the
        // first byte is compared below.
        if (obln > 1)
        {
            //  Record the length of each sub-identifier following the first byte //
            ku1 = oboo + 1;
            ku2 = nwoo + 1;
            // xx counts the bytes after the first, and lm counts the bytes of the current
            // sub-identifier; a byte with its high bit clear ends it. For example, the bytes 0x86
            // 0x48 record one entry of 2.
            xx = obln - 1;
            lm = 0;
            do
            {
                lm++;
                b1 = (byte) (obup[ku1++] & 0x80);
                if (b1 == 0)
                {
                    if (lm > 0xff)
                    {
                        return (-1402);
                    }
                    b1len[len1++] = (byte) lm;
                    if (len1 >= 16)
                    {
                        return (-1403);
                    }
                    lm = 0;
                }
            }
            while (--xx != 0);
            // After the loop b1 holds the continuation bit of the last byte, so a set bit means
            // the final sub-identifier never ended.
            if (b1 != 0)
            {
                return (-1404);
            }
            // The same count applies to the second value because both lengths were already found
            // equal.
            xx = nwln - 1;
            lm = 0;
            do
            {
                lm++;
                b2 = (byte) (nwup[ku2++] & 0x80);
                if (b2 == 0)
                {
                    if (lm > 0xff)
                    {
                        return (-1402);
                    }
                    b2len[len2++] = (byte) lm;
                    if (len2 >= 16)
                    {
                        return (-1403);
                    }
                    lm = 0;
                }
            }
            while (--xx != 0);
            if (b2 != 0)
            {
                return (-1404);
            }
        }
        // With equal byte lengths, the value with fewer sub-identifiers sorts first.
        if (len1 != len2)
        {
            if (len1 < len2)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // The per-arc byte lengths are then compared in order, and the first difference decides.
        // For example, lengths {1,2} against {2,1} give -1, because a shorter encoding of an arc
        // means a smaller arc.
        if (len1 != 0)
        {
            xx = len1;
            lm = 0;
            do
            {
                if (b1len[lm] != b2len[lm])
                {
                    if (b1len[lm] < b2len[lm])
                    {
                        prl[0] = -1;
                    }
                    else
                    {
                        prl[0] = 1;
                    }
                    return (0);
                }
                lm++;
            }
            while (--xx != 0);
        }
        //  The first byte holds the first two arcs //
        ku1 = oboo;
        ku2 = nwoo;
        // The first byte encodes 40 times the first arc plus the second. 0x2A (42) gives arcs 1
        // and 2; 136 gives 3 by division, so it is clamped to arc 2 with second arc 136 - 80 = 56.
        fb1 = obup[ku1++] & 0xff;
        b1 = (byte) (fb1 / 40);
        if (b1 > 2)
        {
            b1 = (byte) 0x02;
            b3 = (byte) (fb1 - 0x50);
        }
        else
        {
            b3 = (byte) (fb1 - b1 * 0x28);
        }
        fb2 = nwup[ku2++] & 0xff;
        b2 = (byte) (fb2 / 40);
        if (b2 > 2)
        {
            b2 = (byte) 0x02;
            b4 = (byte) (fb2 - 0x50);
        }
        else
        {
            b4 = (byte) (fb2 - b2 * 0x28);
        }
        // The first arc is compared before the second, so the result follows arc order rather than
        // raw byte order.
        if (b1 != b2)
        {
            if (b1 < b2)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        if (b3 != b4)
        {
            if (b3 < b4)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // With no sub-identifiers after the first byte, matching first and second arcs mean the
        // values are equal.
        if (len1 == 0)
        {
            prl[0] = 0;
            return (0);
        }
        // The remaining bytes are compared as unsigned 7-bit groups with the continuation bit
        // masked off. Because every arc already has the same byte length at the same position, the
        // first differing group decides the order of the arc values. ku1 and ku2 already point
        // past the first byte.
        xx = obln - 1;
        do
        {
            b1 = (byte) (obup[ku1++] & 0x7f);
            b2 = (byte) (nwup[ku2++] & 0x7f);
            if (b1 != b2)
            {
                if ((b1 & 0xff) < (b2 & 0xff))
                {
                    prl[0] = -1;
                }
                else
                {
                    prl[0] = 1;
                }
                return (0);
            }
        }
        while (--xx != 0);
        prl[0] = 0;
        return (0);
    }

    /**
     * Sort the entries of a bucket, for instance a Set of values, in ascending
     * order of the first encoded value of each entry.
     * @param s1    The bucket to sort.
     * @return      Negative value if errors or zero if okay.
     */
    public static int sortItemList(Bucket s1)
    {
        int         xret;

        int         suba;
        int         saba;
        int         elm;
        int[]       reslt = new int[1];
        boolean     fg;

        ChainData[] entries;
        ChainData   prs1;
        ChainData   prs2;
        DataBuffer[]  eva1;
        DataBuffer[]  eva2;

        // A null bucket is an error, but a bucket with zero or one entry is already in order.
        if (s1 == null)
        {
            return (-1420);
        }
        suba = s1.count;
        if (suba <= 1)
        {
            return (0);
        }
        entries = s1.entries;
        fg = false;
        // This is a bubble sort. suba passes are made, each comparing saba adjacent pairs, and
        // suba shrinks each pass because the largest entries have settled at the end. Only
        // items[0] of each entry is compared.
        suba -= 1;
        do
        {
            elm = 0;
            saba = suba;
            do
            {
                prs1 = entries[elm];
                prs2 = entries[elm + 1];
                eva1 = prs1.items;
                eva2 = prs2.items;
                // A comparison error aborts the sort at once, leaving the entries in their partly
                // swapped order.
                xret = compareEncodedValues(eva1[0], eva2[0], reslt);
                if (xret != 0)
                {
                    return (xret);
                }
                // Only a strictly greater left entry is swapped, so entries that compare equal
                // keep their relative order.
                if (reslt[0] == 1)
                {
                    entries[elm]     = prs2;
                    entries[elm + 1] = prs1;
                    fg = true;
                }
                elm++;
            }
            while (--saba != 0);
            // A pass with no swap means the list is sorted, so the remaining passes are skipped.
            if (!fg)
            {
                return (0);
            }
            fg = false;
        }
        while (--suba != 0);
        return (0);
    }

    /**
     * Return the time tag type of a DER encoded value corresponding to the first byte of the value.
     * @param xtn   The first byte of the DER encoded value.
     * @return      The time tag type: 1 for 23 (UTC time),
     *              2 for 24 (generalized time) and 0 otherwise.
     */
    private static int timeTagKind(byte xtn)
    {
        int     xret;

        // Requiring the three high bits to be clear means a constructed or non-universal byte
        // whose low bits happen to be 23 or 24 still yields 0.
        if ((xtn & 0xe0) == 0)
        {
            switch (xtn)
            {
                case 23 :
                    xret = 1;
                    break;

                case 24 :
                    xret = 2;
                    break;

                default :
                    xret = 0;
                    break;
            }
        }
        else
        {
            xret = 0;
        }
        return (xret);
    }

    /**
     * Check if a year is a leap year.
     * @param oyr   The year to check.
     * @return      0 if not a leap or 1 if a leap year.
     */
    private static int isLeapYear(int oyr)
    {
        boolean fg;
        int     xret;

        xret = 0;
        // Masking with 3 tests divisibility by 4. Century years then also need divisibility by
        // 400, so 1900 gives 0 and 2000 gives 1.
        fg = ((oyr & 0x03) == 0) ? true : false;
        if (fg)
        {
            fg = (oyr % 100 != 0) ? true : false;
            if (!fg)
            {
                fg = (oyr % 400 == 0) ? true : false;
            }
            if (fg)
            {
                xret = 1;
            }
        }
        return (xret);
    }

    /**
     * Compute the day of the year, counted from the 1st January, of a date.
     * @param tb1   An array holding the year, the month and the day.
     * @return      The day of the year, or zero if the date is invalid or
     *              falls after February of a year up to 1582.
     */
    private static int dayOfYear(int[] tb1)
    {
    	int xret;
        int day;
        int mon;
        int idx;

        xret = 0;
        day  = tb1[2];
        // The day is checked only against 1..31, not against its month; out-of-range days or
        // months return 0, which callers treat as an error.
        if (day > 0 && day <= 31)
        {
            mon  = tb1[1];
        	if (mon > 0 && mon <= 12)
            {
                xret = day;
                idx = 0;
                // Adds the lengths of all months before the given one. For example, March 1 gives
                // 31 + 29 + 1 = 61.
                for (mon--; mon != 0; mon--)
                {
                    xret += monthDays[idx++];
                }
                // Above 59 means the date falls after a 29-day February in table terms, so one day
                // is removed for common years; March 1 becomes 60 in 2001 and stays 61 in 2000.
                if (xret > 59)
                {
                    if (tb1[0] <= 1582)
                    {
                        xret = 0;
                    }
                    else
                    {
                        if (isLeapYear(tb1[0]) == 0)
                        {
                            xret--;
                        }
                    }
                }
            }
        }
        return (xret);
    }

    /**
     * Add a field of a difference and the incoming carry to a date field.
     * @param tb1   The date buffer to update.
     * @param tb2   The increment buffer.
     * @param offt1 The offset of the field to update.
     * @param tx    The carry buffer, with the carry in and the carry out.
     * @param levl  The number of units of the field that make one unit of the next field.
     * @return      Negative if errors, zero otherwise.
     */
    private static int addWithCarry(int[] tb1, int[] tb2, int offt1, int[] tx, int levl)
    {
    	int xret;
        int sum;

        sum  = tb1[offt1];
        sum += tb2[offt1];
        sum += tx[0];
        xret = 0;
        // A negative sum is rejected rather than borrowed from, so this path only moves dates
        // forward.
        if (sum >= 0)
        {
        	// The field keeps the remainder and the quotient becomes the carry into the next
        	// field. For example, 75 minutes at levl 60 leave 15 and carry 1.
        	int xx = sum/levl;
            tb1[offt1] = sum - xx * levl;
            tx[0] = xx;
        }
        else
        {
            xret = -1;
        }
        return (xret);
    }

    /**
     * Subtract a field of a difference and the incoming borrow from a date field.
     * @param tb1   The date buffer to update.
     * @param tb2   The decrement buffer.
     * @param offt1 The offset of the field to update.
     * @param tx    The borrow buffer, with the borrow in and the borrow out.
     * @param levl  The number of units of the field that make one unit of the next field.
     * @return      Negative if errors, zero otherwise.
     */
    private static int subtractWithBorrow(int[] tb1, int[] tb2, int offt1, int[] tx, int levl)
    {
        int diff;
        int borrow;

        borrow = 0;
        diff  = tb1[offt1];
        diff -= tb2[offt1];
        diff -= tx[0];
        // A result above levl is rejected; a result equal to levl is stored unchanged.
        if (diff > levl)
        {
            return (-1);
        }
        if (diff < 0)
        {
            // The borrow is the smallest count of units that makes diff non-negative, which is a
            // ceiling division. For example, diff -70 at levl 60 gives borrow (59 + 70) / 60 = 2
            // and diff 50.
            borrow = (levl - 1 - diff) / levl;
            diff += borrow * levl;
        }
        tb1[offt1] = diff;
        tx[0] = borrow;
        return (0);
    }

    /**
     * Add or subtract a difference value (years, months, days, hours, minutes,
     * seconds, milliseconds) to or from a date value. A month of the difference
     * counts as 30 days.
     * @param xt1   The date to update.
     * @param xt2   The difference value.
     * @param rule  Zero means add, subtract otherwise.
     * @return      Negative value if errors or zero if success.
     */
    public static int addDuration(int[] xt1, int[] xt2, int rule)
    {
        int xret;
        int xc;
        int cr;
        int carry[] = new int [1];

        // The single carry cell is shared by all field steps, so each step consumes the previous
        // step's carry or borrow.
        carry[0] = 0;
        if (rule == 0)
        {
            // Fields run from least significant (index 6, milliseconds) to hours (index 3), so
            // each carry feeds the next field. The carry out of hours counts whole days and is
            // applied to the day of the year.
            if (addWithCarry(xt1, xt2, 6, carry, 1000) != 0)    //  Milliseconds
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 5, carry, 60) != 0)    //  Seconds
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 4, carry, 60) != 0)    //  Minutes
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 3, carry, 24) != 0)    //  Hours
            {
                return (-1);
            }
            // Days and months are worked in day-of-year form to avoid month-by-month carries; a
            // zero or negative result means an invalid date or a year up to 1582.
            xret = dayOfYear(xt1);
            if (xret <= 0)
            {
                return (-1);
            }
            xret += xt2[2];
            // Each month of the difference counts as 30 days, so adding one month to January 31
            // gives March 2 in a common year, not February 28.
            xret += (xt2[1] * 30);
            xret += carry[0];
            if (xret < 0)
            {
                return (-1);
            }
            // Whole years are peeled off. A leap year costs one extra day, and a remainder of
            // exactly zero was December 31 of that leap year, so 366 is restored and the year is
            // not advanced.
            while (xret > 365)
            {
                xret -= 365;
                if (isLeapYear(xt1[0]) == 1)
                {
                    xret--;
                    if (xret == 0)
                    {
                        xret += 366;
                        break;
                    }
                }
                xt1[0]++;
            }
            // The day count is moved back into the table's 29-day-February frame before months are
            // rebuilt; in a common year days after 59 shift by one.
            if (isLeapYear(xt1[0]) == 0 && xret > 59)
            {
                xret++;
            }
            // The month and day are rebuilt by subtracting month lengths from monthDays until the
            // remainder fits within the current month.
            cr = 0;
            while (xret > monthDays[cr])
            {
                xret -= monthDays[cr++];
            }
            xt1[1] = cr + 1;
            xt1[2] = xret;
            // The years of the difference are applied last, after the day arithmetic settled on a
            // month and day.
            xc = xt1[0] + xt2[0];
            if (xc <= 1582)
            {
                return (-1);
            }
            xt1[0] = xc;
            // If the new year has no February 29, that date moves to March 1.
            if (xt1[1] == 2 && xt1[2] == 29 && isLeapYear(xt1[0]) == 0)
            {
                xt1[1] = 3;
                xt1[2] = 1;
            }
            return (0);
        }
        // The subtract path mirrors the add path with borrows, again from milliseconds up to
        // hours; the borrow out of hours counts days.
        if (subtractWithBorrow(xt1, xt2, 6, carry, 1000) != 0)    //  Milliseconds
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 5, carry, 60) != 0)  //  Seconds
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 4, carry, 60) != 0)   //  Minutes
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 3, carry, 24) != 0)    //  Hours
        {
            return (-1);
        }
        xret = dayOfYear(xt1);
        if (xret <= 0)
        {
            return (-1);
        }
        // Months of the difference again count as 30 days, and the final borrow takes whole days
        // off.
        xret -= xt2[2];
        xret -= (xt2[1] * 30);
        xret -= carry[0];
        // Only a day count that fits in the current year is accepted here; a count of 366 is
        // accepted only in a leap year.
        if (xret > 366)
        {
            return (-1);
        }
        if (xret > 365 && isLeapYear(xt1[0]) == 0)
        {
            return (-1);
        }
        // Non-positive counts reach back into earlier years, one year per step, adding a day when
        // that year is leap. For example, day -5 of 2001 becomes 360 + 1 = 361 in 2000, which is
        // December 26.
        while (xret <= 0)
        {
            xret += 365;
            xt1[0]--;
            xc = xt1[0];
            if (xc <= 1582)
            {
                return (-1);
            }
            if (isLeapYear(xc) == 1)
            {
                xret++;
            }
        }
        // Same conversion to the table's February frame as in the add path.
        if (isLeapYear(xt1[0]) == 0 && xret > 59)
        {
            xret++;
        }
        cr = 0;
        while (xret > monthDays[cr])
        {
            xret -= monthDays[cr++];
        }
        xt1[1] = cr + 1;
        xt1[2] = xret;
        // The years of the difference come off last, with the same March 1 adjustment below for a
        // February 29 that no longer exists.
        xc = xt1[0] - xt2[0];
        if (xc < 1582)
        {
            return (-1);
        }
        xt1[0] = xc;
        if (xt1[1] == 2 && xt1[2] == 29 && isLeapYear(xt1[0]) == 0)
        {
            xt1[1] = 3;
            xt1[2] = 1;
        }
        return (0);
    }

    /**
     * Return the integer value of the digits of a string.
     * @param xsgb  The string of digits.
     * @param ebo   The offset of the starting char.
     * @param lent  The number of digits to analyze.
     * @param rslt  The result buffer.
     * @param offt  The offset in result buffer where to place the result.
     * @return      Negative value if errors or zero if success.
     */
    private static int parseDigits(byte[] xsgb, int ebo, int lent, int[] rslt, int offt)
    {
        int dg;
        int lm;
        int ng;

        ng = 0;
        while (lent != 0)
        {
            // ng times 10 is formed as ng*8 + ng*2; a negative result signals overflow.
            lm = (ng << 3);
            lm += (ng << 1);
            if (lm < 0)
            {
                return (-1440);
            }
            // Each byte must be an ASCII digit. A zero count stores 0 without reading any byte.
            dg = (xsgb[ebo++] & 0xff) - 0x30;
            if (dg < 0 || dg > 9)
            {
                return (-1441);
            }
            // A second sign check catches overflow from adding the digit.
            ng = lm + dg;
            if (ng < 0)
            {
                return (-1442);
            }
            lent--;
        }
        rslt[offt] = ng;
        return (0);
    }

    /**
     * Parse an encoded date/time to a representation as an array of ints
     * (year, month, day, hours, minutes, seconds, milliseconds, local time flag).
     * A time zone offset is applied to get the time in UTC.
     * @param xsgb  The date/time in its encoded form (UTC time at least
     *              10 chars, generalized time at least 12 chars).
     * @param ebo   The offset of the date/time char.
     * @param lnt   The length of the encoded date/time.
     * @param xblk  The resulting date/time.
     * @param eing  The format of the date/time: 1 for UTC time,
     *              generalized time otherwise.
     * @return      Negative value if errors or zero if success.
     */
    public static int parseDateTime(byte[] xsgb, int ebo, int lnt, int[] xblk, int eing)
    {
        int     xret;
        int     mnln;
        int     lm;
        int     cnt;
        int     dg;
        int     year;
        int     mon;
        int     day;
        int     rule;
        int     ndg;
        int     nmil;
        int     left;
        int     scan;
        int     mn;

        int[]   tmz = new int [8];

        // The minimum is YYMMDDHHMM (10 chars) for UTC time or YYYYMMDDHHMM (12) otherwise; each
        // field read below relies on this length already being checked.
        mnln = 10;
        rule = 0;
        if (eing != 1)
        {
            mnln = 12;
        }
        if (lnt < mnln)
        {
            return (-1450);
        }
        //  Parse year //
        if (eing == 1)
        {
            xret = parseDigits(xsgb, ebo, 2, xblk, 0);
            if (xret != 0)
            {
                return (xret);
            }
            year = xblk[0];
            // Two-digit years are windowed: 50 to 99 map to 1950-1999 and 00 to 49 to 2000-2049,
            // so "49" becomes 2049.
            if (year >= 50)
            {
                year += 1900;
            }
            else
            {
                year += 2000;
            }
            ebo += 2;   //  Date digits
            xblk[0] = year;
        }
        else
        {
            xret = parseDigits(xsgb, ebo, 4, xblk, 0);
            if (xret != 0)
            {
                return (xret);
            }
            year = xblk[0];
            // Four-digit years must fall in 1583..9999, matching the lower year limit used by
            // dayOfYear and addDuration.
            if (year <= 1582 || year > 9999)
            {
                return (-1451);
            }
            ebo += 4;   //  Date digits
        }
        //  Parse month //
        xret = parseDigits(xsgb, ebo, 2, xblk, 1);
        if (xret != 0)
        {
            return (xret);
        }
        mon = xblk[1];
        if (mon <= 0 || mon > 12)
        {
            return (-1452);
        }
        ebo += 2;   //  Date digits
        //  Parse day //
        xret = parseDigits(xsgb, ebo, 2, xblk, 2);
        if (xret != 0)
        {
            return (xret);
        }
        day = xblk[2];
        // The day is checked against the real month length, using the year parsed above for
        // February.
        lm = monthDays[mon - 1];
        if (mon == 2 && isLeapYear(year) == 0)
        {
            lm -= 1;
        }
        if (day <= 0 || day > lm)
        {
            return (-1453);
        }
        ebo += 2;   //  Date digits
        //  Parse hours //
        xret = parseDigits(xsgb, ebo, 2, xblk, 3);
        if (xret != 0)
        {
            return (xret);
        }
        // Hours are limited to 0..23, which also rejects the 24:00 form.
        if (xblk[3] >= 24)
        {
            return (-1454);
        }
        ebo += 2;   //  Date digits
        //  Parse minutes //
        xret = parseDigits(xsgb, ebo, 2, xblk, 4);
        if (xret != 0)
        {
            return (xret);
        }
        if (xblk[4] > 59)
        {
            return (-1455);
        }
        ebo += 2;   //  Date digits
        //  Seconds //
        xblk[5] = 0;
        //  Null miliseconds //
        xblk[6] = 0;
        // lm counts the characters left after the minutes. Every later step decrements it as
        // characters are consumed, and it must reach exactly zero.
        lm = lnt - mnln;
        if (lm == 0)
        {
            //  Local time without seconds //
            xblk[7] = 1;
            return (0);
        }
        // A '-', '+' or 'Z' here means the seconds are absent; any other byte is read as the start
        // of two seconds digits.
        cnt = xsgb[ebo] & 0xff;
        if (cnt != 0x2d && cnt != 0x2b && cnt != 0x5a)
        {
            if (lm < 2)
            {
                return (-1450);
            }
            //  Parse seconds //
            xret = parseDigits(xsgb, ebo, 2, xblk, 5);
            if (xret != 0)
            {
                return (xret);
            }
            if (xblk[5] > 59)
            {
                return (-1456);
            }
            lm -= 2;
            ebo += 2;
            cnt = xsgb[ebo++] & 0xff;
            lm -= 1;
            // 'Z' after the seconds must be the last character; the result is left in UTC form.
            if (cnt == 0x5a)
            {
                if (lm == 0)
                {
                    return (0);
                }
                return (-1462);
            }
            // A fractional '.' is accepted only for generalized time, and after seconds only '-',
            // '+' or '.' may follow.
            if (cnt == 0x2e && eing == 1 || cnt != 0x2d && cnt != 0x2b && cnt != 0x2e)
            {
                return (-1461);
            }
            // lm already excludes the point, so fewer than two characters after it cannot hold
            // digits plus anything further.
            if (cnt == 0x2e && lm < 2)
            {
                return (-1450);
            }
            if (cnt == 0x2e)
            {
                //  Parse the fraction of seconds, up to milliseconds //
                ndg = 0;
                left = lm;
                scan = ebo;
                // Counts the consecutive digits of the fraction without consuming them, stopping
                // at a non-digit or when the remaining length runs out.
                while ((dg = xsgb[scan++] & 0xff) >= 0x30 && dg <= 0x39)
                {
                    ndg++;
                    if (--left == 0)
                    {
                        break;
                    }
                }
                if (ndg == 0)
                {
                    return (-1457);
                }
                // Only the first three digits are parsed; further digits are skipped below,
                // truncating to milliseconds.
                nmil = ndg;
                if (ndg > 3)
                {
                    nmil = 3;
                }
                xret = parseDigits(xsgb, ebo, nmil, xblk, 6);
                if (xret != 0)
                {
                    return (xret);
                }
                // Short fractions are scaled to milliseconds, so ".5" becomes 500 and ".25"
                // becomes 250.
                if (ndg < 3)
                {
                    nmil = 3 - ndg;
                    do
                    {
                        xblk[6] *= 10;
                    }
                    while (--nmil != 0);
                }
                lm -= ndg;
                ebo += ndg;
                // A fraction with nothing after it ends a local time, flagged in xblk[7];
                // otherwise the next character must be a zone marker.
                if (lm == 0)
                {
                    //  Local time //
                    xblk[7] = 1;
                    return (0);
                }
                cnt = xsgb[ebo++];
                lm -= 1;
            }
        }
        else
        {
            // The branch where a zone marker follows the minutes directly only steps past the
            // marker, leaving the seconds at 0.
            ebo++;
            lm--;
        }
        //  Parse time zone //
        switch (cnt)
        {
            case 0x2b :
                rule = 1;
                break;

            case 0x2d :
                break;

            case 0x5a :
                if (lm != 0)
                {
                    return (-1462);
                }
                return (0);

            default :
                return (-1461);
        }
        // The offset must be exactly HHMM, four characters.
        if (lm < 4)
        {
            return (-1450);
        }
        if (lm != 4)
        {
            return (-1462);
        }
        // eing is no longer needed, so it serves as the loop counter. tmz is cleared so that
        // addDuration moves only the hour and minute fields.
        for (eing = 0; eing < 8; eing++)
        {
            tmz[eing] = 0;
        }
        xret = parseDigits(xsgb, ebo, 2, tmz, 3);
        if (xret != 0)
        {
            return (xret);
        }
        lnt = tmz[3];
        if (lnt < 0 || lnt >= 24)
        {
            return (-1458);
        }
        ebo += 2;
        xret = parseDigits(xsgb, ebo, 2, tmz, 4);
        if (xret != 0)
        {
            return (xret);
        }
        mn = tmz[4];
        if (mn < 0 || mn > 59)
        {
            return (-1459);
        }
        // A zero offset such as +0000 leaves the parsed fields as they are.
        if (lnt == 0 && mn == 0)
        {
            return (0);
        }
        //  A positive offset is subtracted, a negative one added //
        if (addDuration(xblk, tmz, rule) != 0)
        {
            return (-1462);
        }
        return (0);
    }

    /**
     * Compare two representation as an array of ints of encoded date times.
     * @param xt1   The first date/time representation to compare.
     * @param xt2   The second date/time to compare.
     * @return      Negative if the first date is lower,
     *              zero if equal, positive if greater.
     */
    public static int compareDateTimes(int[] xt1, int[] xt2)
    {
        int     lm;

        // Fields are compared lexicographically from the year (index 0) to milliseconds (index 6).
        // The local flag at index 7 is ignored, so callers must match it themselves.
        for (lm = 0; lm < 7; lm++)
        {
            if (xt1[lm] != xt2[lm])
            {
                if (xt1[lm] > xt2[lm])
                {
                    return (1);
                }
                return (-1);
            }
        }
        return (0);
    }

    /**
     * Set a date/time as an array of ints with the current UTC date time.
     * @param   xt1     The array of ints as current date/time.
     * @return          Negative if errors or zero if success.
     */
    public static int currentUtcDateTime(int[] xt1)
    {
        int             xret;
        int             mm;
        int             mn1;
        int             dd1;
        int             hh1;
        int             mn2;
        int             cs2;
        int             mmm;
        int             dd;
        int             dn;
        TimeZone        tz;
        Calendar        xpc;

        tz = TimeZone.getTimeZone("UTC");
        if (tz == null)
        {
            tz = TimeZone.getTimeZone("GMT");
        }
        //          Setup a calendar with default locale //
        xpc = Calendar.getInstance(tz, Locale.getDefault());
        // xret starts as the error code, so any break out of the check block returns it and leaves
        // xt1 untouched.
        xret = -2580;
        if (xpc == null)
        {
            return (-2580);
        }
        mm  = xpc.get(Calendar.YEAR);
        mn1 = xpc.get(Calendar.MONTH) + 1;
        dd1 = xpc.get(Calendar.DATE);
        hh1 = xpc.get(Calendar.HOUR_OF_DAY);
        mn2 = xpc.get(Calendar.MINUTE);
        cs2 = xpc.get(Calendar.SECOND);
        mmm = xpc.get(Calendar.MILLISECOND);
        // Any year below 1900 has 1900 added before validation.
        if (mm < 1900)
        {
            mm += 1900;
        }
        dd = 0;
        check:
        {
            if (mmm < 0)
            {
                break check;
            }
            // Milliseconds above 999 are clamped rather than rejected.
            if (mmm > 999)
            {
                mmm = 999;
            }
            if (cs2 < 0 || cs2 > 60)
            {
                break check;
            }
            // A leap second 60 is clamped to 59 so it fits the 0..59 range that parseDateTime
            // enforces.
            if (cs2 == 60)
            {
                cs2 = 59;
            }
            if (mn2 < 0 || mn2 > 59 || hh1 < 0 || hh1 > 24)
            {
                break check;
            }
            // Hour 24 is accepted only as exactly 24:00:00, and is recorded as 00:00 with a
            // pending day advance in dd.
            if (hh1 == 24)
            {
                //  Midnight at the end of the day moves to the next day //
                if (mn2 != 0 || cs2 != 0)
                {
                    break check;
                }
                hh1 = 0;
                dd = 1;
            }
            if (mm < 1582 || mm > 9999 || mn1 <= 0 || mn1 > 12)
            {
                break check;
            }
            dn = monthDays[mn1 - 1];
            if (mn1 == 2 && isLeapYear(mm) == 0)
            {
                dn -= 1;
            }
            if (dd1 <= 0 || dd1 > dn)
            {
                break check;
            }
            xret = 0;
            // When a day advance is pending, the day is moved on, wrapping to 1 with the month
            // advanced. The month wraps likewise with the year, and a year reaching 9999 turns the
            // result into the error code.
            if (dd != 0 && ++dd1 >= dn)
            {
                dd1 = 1;
                if (++mn1 >= 12)
                {
                    mn1 = 1;
                    if (++mm >= 9999)
                    {
                        xret = -2580;
                    }
                }
            }
        }
        if (xret == 0)
        {
            xt1[0] = mm;
            xt1[1] = mn1;
            xt1[2] = dd1;
            xt1[3] = hh1;
            xt1[4] = mn2;
            xt1[5] = cs2;
            xt1[6] = mmm;
            // A flag of 0 marks the value as UTC, not local, for compareEncodedTimes.
            xt1[7] = 0;
        }
        return (xret);
    }

    /**
     * Compare two encoded time/date values.
     * @param buf1  The array containing one of the times to compare.
     * @param oboo  The offset of the first time/date.
     * @param obln  The length of the first time/date.
     * @param eng1  The format of the first date/time (1 for UTC time,
     *              generalized time otherwise).
     * @param buf2  The array containing the other date/time.
     * @param nwoo  The offset of the second date/time.
     * @param nwln  The length of the second date/time.
     * @param eng2  The format of the second date/time (1 for UTC time,
     *              generalized time otherwise).
     * @param prl   The result of the comparison: 0 if both date/times are
     *              equal and 1 otherwise.
     * @return      Negative if errors or zero if success.
     */
    private static int compareEncodedTimes(byte[] buf1, int oboo, int obln, int eng1, byte[] buf2, int nwoo, int nwln, int eng2, int[] prl)
    {
        int     xret;

        int[]   date1 = new int [8];
        int[]   date2 = new int [8];

        // prl is preset to "different", so parse errors and a local/UTC mismatch both leave it at
        // 1.
        prl[0] = 1;
        xret = parseDateTime(buf1, oboo, obln, date1, eng1);
        if (xret != 0)
        {
            return (xret);
        }
        xret = parseDateTime(buf2, nwoo, nwln, date2, eng2);
        if (xret != 0)
        {
            return (xret);
        }
        // The fresh arrays start zeroed and only the local-time paths of parseDateTime set index
        // 7. A local time and a UTC time therefore never compare equal, even with identical
        // fields.
        if (date1[7] != date2[7])
        {
            return (0);
        }
        if (compareDateTimes(date1, date2) == 0)
        {
            prl[0] = 0;
        }
        return (0);
    }

    /**
     * Return whether a tag is one of the character string types 12, 19, 20, 22, 28 or 30.
     * @param tn    The first byte of the value.
     * @return      1 if a character string type, -1 for another universal tag,
     *              0 if the tag has any of its three high bits set.
     */
    private static int isTimeTag(byte tn)
    {
        int xret;

        // The same high-bit mask as timeTagKind is used, but the three-way result separates bytes
        // outside that range (0) from other low tags (-1).
        if ((tn & 0xe0) == 0)
        {
            switch (tn)
            {
                case 12 :
                case 19 :
                case 20 :
                case 22 :
                case 28 :
                case 30 :
                    xret = 1;
                    break;

                default :
                    xret = -1;
                    break;
            }
        }
        else
        {
            xret = 0;
        }
        return (xret);
    }

    /**
     * Return the code point type of a character string type.
     * @param tn    The first DER byte of a string of characters.
     * @return      0 if 12, 1 if 19, 20 or 22, 2 if 30, 4 if 28,
     *              -1 otherwise.
     */
    private static int timeTagIndex(byte tn)
    {
        int xret;

        // The results match the encoding types readCodePoint and scanValue take: 0 for UTF-8, 1
        // for one byte, 2 for two bytes and 4 for four bytes. Unlike isTimeTag, no high bits are
        // masked here.
        switch (tn)
        {
            case 22 :
            case 19 :
            case 20 :
                xret = 1;
                break;

            case 12 :
                xret = 0;
                break;

            case 30 :
                xret = 2;
                break;

            case 28 :
                xret = 4;
                break;

            default :
                xret = -1;
                break;
        }
        return (xret);
    }

    /**
     * Return whether a unicode code point is a white space.
     * @param cp    The code point to check.
     * @return      1 if a white space character, 0 otherwise.
     *
     */
    private static int isAsciiSpace(int cp)
    {
        boolean     fg;
        int         xret;

        xret = 0;
        // Only code points below 0x100 can match: space, no-break space 0xA0, and tab through
        // carriage return (0x09 to 0x0D).
        if (cp >> 8 == 0)
        {
            fg = (cp == 0x20 || cp == 0xa0) ? true : false;
            if (!fg)
            {
                fg = (cp >= 0x09 && cp <= 0x0d) ? true: false;
            }
            if (fg)
            {
                xret = 1;
            }
        }
        return (xret);
    }

    /**
     * Return the upper case, or code point itself if no upper, of a unicode code point.
     * @param cp    The code point for which the upper case is needed.
     * @return      The input code point if no upper case existing
     *              or the corresponding upper case.
     *
     */
    private static int toUpperCodePoint(int cp)
    {
        if (cp >> 8 == 0)
        {
            // In the Latin-1 range, clearing bit 0x20 maps 0xE0..0xFE to 0xC0..0xDE, so 0xE9
            // becomes 0xC9. 0xF7 is excluded because it is not a letter, and 0xFF is left
            // unchanged.
            if (cp > 0x80)
            {
            	if (cp >= 0xe0 && cp <= 0xfe && cp != 0xf7)
            	{
            		cp &= 0xdf;
            	}
            }
            else
            {
                //  Lower case ASCII letters //
                if (cp >= 0x61 && cp <= 0x7a)
                {
                    // Clearing bit 0x20 turns ASCII 'a'..'z' into 'A'..'Z', so 0x61 becomes 0x41.
                    cp &= 0xdf;
                }
            }
        }
        return (cp);
    }

    /**
     * Read a utf8 or 1, 2 or 4 bytes code point.
     * @param xsrc  The array holding code points to read.
     * @param ebo   The offset of the first code point to read.
     * @param lnt   The number of bytes left from the starting byte in the buffer.
     * @param ct    The type of code point to read: 0 for UTF-8, 1 for one byte,
     *              2 for two bytes or 4 for four bytes, big endian.
     * @param xblk  The resulting code point.
     * @return      The number of bytes read, zero if none left or negative if errors.
     */
    private static int readCodePoint(byte[] xsrc, int ebo, int lnt, int ct, int[] xblk)
    {
        int cp;
        int lm;
        int cnt;
        byte b1;

        // Returning 0 when no bytes are left lets scanValue tell the end of the string apart from
        // a decoding error.
        if (lnt == 0)
        {
            return (0);
        }
        switch (ct)
        {
            case 0 :
                b1 = xsrc[ebo++];
                if ((b1 & 0x80) == 0)
                {
                    // A byte with its high bit clear is a complete one-byte code point.
                    xblk[0] = b1;
                    return (1);
                }
                //  Count the leading one bits giving the sequence length //
                cnt = 0;
                // Each shift drops one leading one. Because b1 is a byte, the compound shift
                // truncates to 8 bits, so for 0xC3 the loop stops at cnt 2 with b1 equal to 0x0C.
                do
                {
                    cnt++;
                    b1 <<= 1;
                }
                while ((b1 & 0x80) != 0);
                // Sequences of 2 to 6 bytes are accepted, and the whole sequence must fit in the
                // remaining length.
                if (cnt < 2 || cnt > 6 || cnt > lnt)
                {
                    return (-1);
                }
                // Shifting back by cnt recovers the payload bits of the lead byte; 0x0C >> 2 gives
                // 3 for 0xC3.
                cp = b1 >> cnt;
                lm = cnt - 1;
                do
                {
                    b1 = xsrc[ebo++];
                    // Every following byte must be a 10xxxxxx continuation byte, and contributes
                    // six bits; 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                    if ((b1 & 0xc0) != 0x80)
                    {
                        return (-1);
                    }
                    cp = (cp << 6) | (b1 & 0x3f);
                }
                while (--lm != 0);
                xblk[0] = cp;
                return (cnt);

            case 1 :
                xblk[0] = (xsrc[ebo] & 0x000000ff);
                return (1);

            case 2 :
                if (lnt < 2)
                {
                    return (-1);
                }
                // Two bytes are read big endian; the mask drops sign extension from the high byte.
                xblk[0] = (((xsrc[ebo] << 8) & 0x0000ffff) | (xsrc[ebo + 1] & 0x000000ff));
                return (2);

            case 4 :
                if (lnt < 4)
                {
                    return (-1);
                }
                // The four-byte value is built as two big-endian 16-bit halves, the first shifted
                // into the top half.
                xblk[0] = (((xsrc[ebo] << 8) & 0x0000ffff) | (xsrc[ebo + 1] & 0x000000ff));
                xblk[0] = (xblk[0] << 16);
                xblk[0] |= ((xsrc[ebo + 2] << 8) & 0x0000ffff);
                xblk[0] |= (xsrc[ebo + 3] & 0x000000ff);
                return (4);

            default :
                return (-1);
        }
    }

    /**
     * Skip the white space of an encoded string up to the next code point.
     * @param data  The encoded string.
     * @param ebo1  The offset of the starting char, set to the offset of the next code point.
     * @param ebo2  The number of bytes left, set to the number left from the next code point.
     * @param dty   The type of encoding: 0 for UTF-8, 1, 2 or 4 for code
     *              points of that many bytes.
     * @return      0 if end of string, 1 if success or negative if errors.
     */
    private static int scanValue(byte[] data, int[] ebo1, int[] ebo2, int dty)
    {
        int xret;
        int[] xx = new int [1];
        int ebx1;
        int ebx2;

        // The scan works on local copies and writes ebo1 and ebo2 back only when a non-space code
        // point is found, so on end of string or error the caller's positions stay unchanged.
        ebx1 = ebo1[0];
        ebx2 = ebo2[0];
        if (ebx2 == 0)
        {
            return (0);
        }
        do
        {
            // Each step reads one code point without consuming it. A zero or negative result is
            // passed straight through, and the byte count read is used to step past white space.
            xret = readCodePoint(data, ebx1, ebx2, dty, xx);
            if (xret <= 0)
            {
                return (xret);
            }
            if (isAsciiSpace(xx[0]) == 0)
            {
                // The positions returned point at the first non-space code point itself. For
                // example, UTF-8 "  A" at offset 0 with 3 left gives offset 2 with 1 left.
                ebo1[0] = ebx1;
                ebo2[0] = ebx2;
                return (1);
            }
            ebx2 -= xret;
            ebx1 += xret;
        }
        while (ebx2 > 0);
        return (0);
    }

}
