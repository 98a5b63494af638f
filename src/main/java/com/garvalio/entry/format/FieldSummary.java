package com.garvalio.entry.format;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.method.KeyListener;

import com.garvalio.ResourceIds;
import com.garvalio.common.SeparatorKeyListener;
import com.garvalio.common.SettingsStore;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number format of a numeric field: the layout of separators and the currency with its symbol.
 * Stored in the item JSON under "item.numberFormat" and passed to the field editor in the intent
 * extra of the same name.
 */
public class FieldSummary implements Parcelable {

    /**
     * Decimal separator and grouping of a number. Also the convention of numbers read by the CSV
     * import; the first constant is the default.
     */
    public enum NumberFormat {
        /** 1,234.56 */
        POINT_COMMAS('.', ',', ResourceIds.dpNumCommas, ResourceIds.commasInteger),
        /** 1.234,56 */
        COMMA_POINTS(',', '.', ResourceIds.commaNumPoints, ResourceIds.decimalPointInteger),
        /** 1234,56 */
        COMMA(',', (char) 0, ResourceIds.commaNum, ResourceIds.noCommasInteger);

        final char separator;
        /** 0 for no grouping. */
        final char grouping;
        final int labelRes;
        final int integerLabelRes;

        NumberFormat(char separator, char grouping, int labelRes, int integerLabelRes) {
            this.separator = separator;
            this.grouping = grouping;
            this.labelRes = labelRes;
            this.integerLabelRes = integerLabelRes;
        }

        public static List<ListBoxObjectItem<NumberFormat>> buildItems(Resources res, NumberFormat current, boolean integerLike) {
            List<ListBoxObjectItem<NumberFormat>> items = new ArrayList<>();
            for (NumberFormat item : values()) {
                items.add(new ListBoxObjectItem<NumberFormat>(item,
                        res.getString(integerLike ? item.integerLabelRes : item.labelRes), item == current, -1, -1, -1));
            }
            return items;
        }

        /** Matches the constant name; null, empty or unknown text gives defaultValue. */
        public static NumberFormat parse(String value, NumberFormat defaultValue) {
            if (TextUtils.isEmpty(value))
                return defaultValue;
            try {
                return valueOf(value);
            } catch (IllegalArgumentException ex) {
                return defaultValue;
            }
        }

        public static NumberFormat getDefault() {
            return values()[0];
        }

        /** Text in this convention as a plain number: no grouping, '.' as decimal separator. */
        public String normalize(String text) {
            if (text == null)
                return null;
            if (grouping != 0)
                text = text.replace(String.valueOf(grouping), "");
            return text.replace(separator, '.').trim();
        }
    }

    /** Where the currency symbol goes, and whether negative values are put in parentheses. */
    public enum Currency {
        NO_SYMBOL(ResourceIds.NO_SYMBOL, false, false, false),
        NO_SYMBOL_PRENS(ResourceIds.NO_SYMBOL_PRENS, false, false, true),
        START_NO_PRENS(ResourceIds.START_NO_PRENS, true, true, false),
        START_PRENS(ResourceIds.START_PRENS, true, true, true),
        END_NO_PRENS(ResourceIds.END_NO_PRENS, true, false, false),
        END_PRENS(ResourceIds.END_PRENS, true, false, true);

        final int labelRes;
        final boolean symbol;
        final boolean atStart;
        final boolean parens;

        Currency(int labelRes, boolean symbol, boolean atStart, boolean parens) {
            this.labelRes = labelRes;
            this.symbol = symbol;
            this.atStart = atStart;
            this.parens = parens;
        }

        public boolean showsSymbol() {
            return symbol;
        }

        String apply(String number, boolean negative, String currencySymbol) {
            if (symbol) {
                number = atStart ? currencySymbol + number : number + currencySymbol;
            }
            if (negative) {
                number = parens ? "(" + number + ")" : "-" + number;
            }
            return number;
        }
    }

    private final NumberFormat layout;
    private final Currency currency;
    /** Empty or null for the default symbol. */
    private final String symbol;

    public FieldSummary() {
        this(NumberFormat.getDefault(), Currency.NO_SYMBOL, null);
    }

    public FieldSummary(NumberFormat layout, Currency currency, String symbol) {
        this.layout = layout;
        this.currency = currency;
        this.symbol = symbol;
    }

    /** The symbol of this format, else the one last typed in the editor, else the locale's. */
    public String getDefaultCurrencySymbol() {
        if (!TextUtils.isEmpty(symbol))
            return symbol;
        return SettingsStore.getSetting("currencySymbol", DecimalFormatSymbols.getInstance().getCurrencySymbol());
    }

    public List<ListBoxObjectItem<NumberFormat>> getNumberLayouts(Resources res, boolean integerLike) {
        return NumberFormat.buildItems(res, layout, integerLike);
    }

    public List<ListBoxObjectItem<Currency>> getCurrencies(Resources res) {
        List<ListBoxObjectItem<Currency>> items = new ArrayList<>();
        for (Currency item : Currency.values()) {
            items.add(new ListBoxObjectItem<Currency>(item, res.getString(item.labelRes), item == currency, -1, -1, -1));
        }
        return items;
    }

    public static boolean isEquivalent(FieldSummary a, FieldSummary b) {
        if (a == null || b == null)
            return a == b;
        return a.layout == b.layout && a.currency == b.currency && TextUtils.equals(a.symbol, b.symbol);
    }

    public char getSeparator() {
        return layout.separator;
    }

    /** Digits, the minus sign and the decimal separator. */
    public char[] getAcceptedChars() {
        return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', layout.separator};
    }

    public KeyListener getKeyListener() {
        return new SeparatorKeyListener(this);
    }

    /** True when a formatted value can contain ch (so a CSV value holding it must be quoted). */
    public boolean acceptsChar(char ch) {
        return format(this, "-1000.5").indexOf(ch) >= 0;
    }

    /**
     * Formats a plain number written with Locale.US ("-1234.5") in this layout and currency. A null
     * summary leaves the text unchanged.
     */
    public static String format(FieldSummary summary, String plain) {
        if (summary == null || plain == null)
            return plain;
        boolean negative = plain.startsWith("-");
        String digits = negative ? plain.substring(1) : plain;
        int point = digits.indexOf('.');
        String whole = point < 0 ? digits : digits.substring(0, point);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && summary.layout.grouping != 0 && (whole.length() - i) % 3 == 0)
                sb.append(summary.layout.grouping);
            sb.append(whole.charAt(i));
        }
        if (point >= 0)
            sb.append(summary.layout.separator).append(digits.substring(point + 1));
        return summary.currency.apply(sb.toString(), negative,
                summary.currency.showsSymbol() ? summary.getDefaultCurrencySymbol() : null);
    }

    /** Parses text typed or formatted in this format; throws NumberFormatException. */
    public static Double parseDoubleValue(FieldSummary summary, String text) {
        return Double.valueOf(summary == null ? text : summary.toPlain(text));
    }

    public static Integer parseIntValue(FieldSummary summary, String text) {
        return Integer.valueOf(summary == null ? text : summary.toPlain(text));
    }

    private String toPlain(String text) {
        String s = text.trim();
        boolean negative = s.startsWith("(") && s.endsWith(")");
        if (negative)
            s = s.substring(1, s.length() - 1);
        if (currency.showsSymbol()) {
            String currencySymbol = getDefaultCurrencySymbol();
            if (!TextUtils.isEmpty(currencySymbol))
                s = s.replace(currencySymbol, "");
        }
        s = layout.normalize(s);
        return negative ? "-" + s : s;
    }

    /** Puts this format under key into json (created when null) and returns json. */
    public JSONObject toJson(String key, JSONObject json) {
        if (json == null)
            json = new JSONObject();
        try {
            JSONObject jo = new JSONObject();
            jo.put("layout", layout.name());
            jo.put("currency", currency.name());
            jo.put("symbol", symbol);
            json.put(key, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** The format stored under key, or null when there is none. */
    public static FieldSummary fromJson(String key, JSONObject json) {
        JSONObject jo = json != null ? json.optJSONObject(key) : null;
        if (jo == null)
            return null;
        return new FieldSummary(NumberFormat.parse(jo.optString("layout"), NumberFormat.getDefault()),
                parseCurrency(jo.optString("currency")), jo.optString("symbol", null));
    }

    private static Currency parseCurrency(String name) {
        try {
            return Currency.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return Currency.NO_SYMBOL;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(layout.name());
        dest.writeString(currency.name());
        dest.writeString(symbol);
    }

    public static final Creator<FieldSummary> CREATOR = new Creator<FieldSummary>() {
        @Override
        public FieldSummary createFromParcel(Parcel in) {
            return new FieldSummary(NumberFormat.valueOf(in.readString()), Currency.valueOf(in.readString()), in.readString());
        }

        @Override
        public FieldSummary[] newArray(int size) {
            return new FieldSummary[size];
        }
    };
}
