/*
 * Each constant names one aggregation a report column can show, with a bit flag, an '@' tag and a
 * display label. buildSql turns a constant and a field expression into one SQLite select term,
 * aliased by the column's header formatted with the tag. sqlForColumn and sqlForData decide which
 * expression it gets, and formatValue renders the aggregated number. fromTag and stripTag read the
 * tag back out of a column string.
 */
package com.garvalio.report;

import com.garvalio.common.SpanMeasure;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.FieldSummary;

public enum AggregateType {
    TOTAL(0x01, "@total", "Total"), AVERAGE(0x02, "@avg", "Avg"),
    MAX(0x04, "@max","Max"), MIN(0x08, "@min","Min"),
    VALUE_COUNT(0x10, "@values", "# Values"),
    CHECKED(0x20, "@checked", "# Checked"),
    NOT_CHECKED(0x40, "@unchecked", "# Unchecked");

    private static final AggregateType countOnly[] =
            new AggregateType[] { VALUE_COUNT };
    /**
     * Accessors return these shared arrays as they are, so writing into a returned array changes
     * it for every caller.
     */
    private static final AggregateType numeric[] =
            new AggregateType[] { TOTAL, AVERAGE, MAX, MIN, VALUE_COUNT };

    public static final AggregateType totalOnly[]     = new AggregateType[] { TOTAL };
    public static final AggregateType checkedOnly[]   = new AggregateType[] { CHECKED, NOT_CHECKED };

    /**
     * Each is a distinct single bit from 0x01 to 0x40, so several types pack into one int and are
     * tested with matches.
     */
    private final int flag;
    private final String tag;  /* Special value appended to fieldList items to
                                * encode the aggregation mode in a transparent way */
    private final String label;

    AggregateType(int flag, String tag, String label) {
        this.flag = flag;
        this.tag = tag;
        this.label = label;
    }

    public static AggregateType[] checkedAggregates()
    {
        return checkedOnly;
    }

    /**
     * Returns the AggregateType that the Tag represents.  A Tag without '@'
     * means TOTAL; if it isn't one of the known aggregate indicators, null is returned
     */
    public static AggregateType fromTag(String tag) {
        // A name with no '@' counts as TOTAL. Otherwise the constants are tried in declaration
        // order and the first tag found anywhere in the text wins: "Price@max" gives MAX, and
        // "Price@median" gives null.
        if (tag.indexOf('@') == -1)
            return TOTAL;

        for (AggregateType atype : values())
            if (tag.contains(atype.tag))
                return atype;

        return null;
    }

    public static AggregateType[] numericAggregates()
    {
        return numeric;
    }

    public static AggregateType[] countAggregates()
    {
        return countOnly;
    }

    private String buildSql(String field, String col)
    {
        switch(this) {
            case TOTAL:
                return "total(" + field + ") AS \"" + col + "\"";

            case AVERAGE:
                return "avg(" + field + ") AS \"" + col + "\"";

            case MAX:
                return "max(" + field + ") AS \"" + col + "\"";

            case MIN:
                return "min(" + field + ") AS \"" + col + "\"";

            case VALUE_COUNT:
                return "count(" + field + ") AS \"" + col + "\"";

            // Counts rows whose value is exactly 'Y' by summing 1 per match. NOT_CHECKED does the
            // same for 'N', so other values and NULL fall in neither count.
            case CHECKED:
                return "total(CASE WHEN " + field + " = 'Y' " +
                        "THEN 1 ELSE 0 END) AS \"" + col + "\"";

            case NOT_CHECKED:
                return "total(CASE WHEN " + field + " = 'N' " +
                        "THEN 1 ELSE 0 END) AS \"" + col + "\"";

            default:
                return null;
        }
    }

    public String sqlForColumn(ReportColumn item)
    {
        // Uses the plain field name, while sqlForData uses the quoted key. Both alias the term
        // with the header formatted from this tag.
        return buildSql(item.getFieldName(), item.formatHeader(tag));
    }

    public String sqlForData(ReportColumn item)
    {
        return buildSql(item.getQuotedKey(), item.formatHeader(tag));
    }

    public String getLabel()
    {
        return label;
    }

    public int getFlag()
    {
        return flag;
    }

    public String getAlias(ReportColumn item)
    {
        return item.formatHeader(tag);
    }

    public String formatValue(EntryFormat format, double val, FieldSummary summary)
    {
        switch (this) {
            case TOTAL:
            case AVERAGE:
            case MAX:
            case MIN:
                return format.formatDouble(val, summary);

            case VALUE_COUNT:
            case CHECKED:
            // Counts arrive as doubles and the cast drops any fraction, so 3.0 becomes "3".
            case NOT_CHECKED: return String.valueOf((int) val);

            default: return null;
        }
    }

    public int columnIndex(SpanMeasure metrics)
    {
        return metrics.measureTextWidth(label);
    }

    public String stripTag(String col)
    {
        // Cuts at the first '@' whatever this constant is, so "Amount@avg" gives "Amount".
        int loc = col.indexOf('@');
        if (loc == -1)
            return col;
        else
            return col.substring(0, loc);
    }

    public boolean matches(int flags)
    {
        // True only when every bit of this flag is set: flags 0x05 match TOTAL and MAX but not
        // AVERAGE.
        return (flags & flag) == flag;
    }
}
