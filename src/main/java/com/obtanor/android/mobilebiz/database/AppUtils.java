/*
 * Gathers the static helpers the screens share; the class has no fields that change. Formatting
 * comes in two families. Database forms use fixed Locale.US patterns, written by formatDate and
 * formatDateTime and read back by parseDateTime. Display forms are built from a CompanySettings
 * (its locale, date and time patterns and currency symbol), and localeOf falls back to the device
 * locale. Folder helpers all start from appBaseDir and the folder preferences, and create folders
 * as they resolve them. Report criteria are JSON objects of string lists built by criteria and
 * putList. The screen starters pass extras under key names their target screens read, so a renamed
 * key must change on both sides.
 */
package com.obtanor.android.mobilebiz.database;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.android.mobilebiz.ui.ChoiceItem;
import com.obtanor.android.mobilebiz.ui.InputField;
import com.obtanor.android.mobilebiz.ui.OptionList;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;
import com.obtanor.android.mobilebiz.ui.RecordRef;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.synch.SyncAutoService;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.ui.AboutActivity;
import com.obtanor.android.mobilebiz.ui.AppUpdateActivity;
import com.obtanor.android.mobilebiz.ui.BackupDbActivity;
import com.obtanor.android.mobilebiz.ui.CategoryEditActivity;
import com.obtanor.android.mobilebiz.ui.CategoryItemPickActivity;
import com.obtanor.android.mobilebiz.ui.ChangeStatusActivity;
import com.obtanor.android.mobilebiz.ui.CompaniesActivity;
import com.obtanor.android.mobilebiz.ui.CompanyAddressActivity;
import com.obtanor.android.mobilebiz.ui.CompanyCurrencyDatesActivity;
import com.obtanor.android.mobilebiz.ui.ContactEditActivity;
import com.obtanor.android.mobilebiz.ui.ContactViewActivity;
import com.obtanor.android.mobilebiz.ui.ContactsActivity;
import com.obtanor.android.mobilebiz.ui.CustomFieldListActivity;
import com.obtanor.android.mobilebiz.ui.CustomerStatementActivity;
import com.obtanor.android.mobilebiz.ui.CustomerStatementCustomizeActivity;
import com.obtanor.android.mobilebiz.ui.DashboardActivity;
import com.obtanor.android.mobilebiz.ui.DropboxSettings;
import com.obtanor.android.mobilebiz.ui.EmailTemplateActivity;
import com.obtanor.android.mobilebiz.ui.EmailTemplateEditActivity;
import com.obtanor.android.mobilebiz.ui.ExpenseAddOptions;
import com.obtanor.android.mobilebiz.ui.ExportCsvActivity;
import com.obtanor.android.mobilebiz.ui.FilePickerActivity;
import com.obtanor.android.mobilebiz.ui.HelpActivity;
import com.obtanor.android.mobilebiz.ui.ImportCsvActivity;
import com.obtanor.android.mobilebiz.ui.ImportMapperActivity;
import com.obtanor.android.mobilebiz.ui.ListsMenuActivity;
import com.obtanor.android.mobilebiz.ui.LockHome;
import com.obtanor.android.mobilebiz.ui.MBQBI;
import com.obtanor.android.mobilebiz.ui.MBQBS;
import com.obtanor.android.mobilebiz.ui.MemorizeEditActivity;
import com.obtanor.android.mobilebiz.ui.MemorizeListActivity;
import com.obtanor.android.mobilebiz.ui.NoteEditActivity;
import com.obtanor.android.mobilebiz.ui.PaymentAddActivity;
import com.obtanor.android.mobilebiz.ui.PaymentEditActivity;
import com.obtanor.android.mobilebiz.ui.PaymentTermEditActivity;
import com.obtanor.android.mobilebiz.ui.PaymethodEditActivity;
import com.obtanor.android.mobilebiz.ui.PaymethodsActivity;
import com.obtanor.android.mobilebiz.ui.PreferencesActivity;
import com.obtanor.android.mobilebiz.ui.PreferencesSubDocumentWatermarks;
import com.obtanor.android.mobilebiz.ui.PriceLevelEditActivity;
import com.obtanor.android.mobilebiz.ui.PrintAdditionalBlocks;
import com.obtanor.android.mobilebiz.ui.PrintLineItemBlocks;
import com.obtanor.android.mobilebiz.ui.PrintSetupTemplatesActivity;
import com.obtanor.android.mobilebiz.ui.PrintTotals;
import com.obtanor.android.mobilebiz.ui.ProductEditActivity;
import com.obtanor.android.mobilebiz.ui.ProductViewActivity;
import com.obtanor.android.mobilebiz.ui.ProductsActivity;
import com.obtanor.android.mobilebiz.ui.ProjectEditActivity;
import com.obtanor.android.mobilebiz.ui.PurchaseActivity;
import com.obtanor.android.mobilebiz.ui.PurchaseFiltersActivity;
import com.obtanor.android.mobilebiz.ui.RemindersActivity;
import com.obtanor.android.mobilebiz.ui.ReportCustomerProfitability;
import com.obtanor.android.mobilebiz.ui.ReportItemInventory;
import com.obtanor.android.mobilebiz.ui.ReportItemProfitability;
import com.obtanor.android.mobilebiz.ui.ReportItemProfitabilityDetails;
import com.obtanor.android.mobilebiz.ui.ReportMonthlyTaxes;
import com.obtanor.android.mobilebiz.ui.ReportPaymentRegister;
import com.obtanor.android.mobilebiz.ui.ReportPurchaseRegister;
import com.obtanor.android.mobilebiz.ui.ReportSalesRegister;
import com.obtanor.android.mobilebiz.ui.RestoreDbActivity;
import com.obtanor.android.mobilebiz.ui.SalesActivity;
import com.obtanor.android.mobilebiz.ui.SalesApplyDiscountActivity;
import com.obtanor.android.mobilebiz.ui.SalesApplyTaxActivity;
import com.obtanor.android.mobilebiz.ui.SalesBodyActivity;
import com.obtanor.android.mobilebiz.ui.SalesEditLineActivity;
import com.obtanor.android.mobilebiz.ui.SalesFiltersActivity;
import com.obtanor.android.mobilebiz.ui.SalesStatusActivity;
import com.obtanor.android.mobilebiz.ui.SalesStatusEditActivity;
import com.obtanor.android.mobilebiz.ui.SalesViewActivity;
import com.obtanor.android.mobilebiz.ui.SalesViewLineActivity;
import com.obtanor.android.mobilebiz.ui.ScanBarcodeActivity;
import com.obtanor.android.mobilebiz.ui.SignatureActivity;
import com.obtanor.android.mobilebiz.ui.SynchDirectActivity;
import com.obtanor.android.mobilebiz.ui.SynchLoginActivity;
import com.obtanor.android.mobilebiz.ui.SynchOptionsActivity;
import com.obtanor.android.mobilebiz.ui.SynchRecordLimit;
import com.obtanor.android.mobilebiz.ui.SynchResetCloudActivity;
import com.obtanor.android.mobilebiz.ui.SynchResetDeviceActivity;
import com.obtanor.android.mobilebiz.ui.TaxCodeEditActivity;
import com.obtanor.android.mobilebiz.ui.TaxCodesActivity;
import com.obtanor.android.mobilebiz.ui.TemplateActivity;
import com.obtanor.android.mobilebiz.ui.TemplateAreasActivity;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;
import com.obtanor.android.mobilebiz.ui.ThemeListActivity;
import com.obtanor.android.mobilebiz.ui.VendorPaymentAddActivity;
import com.obtanor.android.mobilebiz.ui.VendorPaymentEditActivity;
import com.obtanor.android.mobilebiz.ui.dialog.GetDateRangeActivity;
import com.obtanor.android.mobilebiz.ui.reports.ReportSalesActivity;
import com.obtanor.android.mobilebiz.ui.reports.ReportType;
import com.obtanor.android.mobilebiz.ui.reports.ReportsHomeActivity;
/**
 * Shared static helpers used by every screen: cursor readers, string helpers, formatting and
 * parsing of dates and amounts by the company's settings, date ranges, view helpers, files and
 * folders, SQL and criteria builders, type codes and labels, and notifications. The screen
 * starters (open*, start*, restart*).
 */
public class AppUtils {

    /** Storage format of dates in the database (SQLite date functions read it). */
    private static final String DB_DATE_PATTERN = "yyyy-MM-dd";

    /** Storage format of date-times in the database. */
    private static final String DB_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Storage format of custom-field times. */
    private static final String DB_TIME_PATTERN = "HH:mm";

    /** Notification channel created by MyApplication. */
    private static final String CHANNEL_ID = "APP_MESSAGES";

    /** Transaction types and their one-letter codes used in company setting keys. */
    private static final String[][] TYPE_CODES = {
            {"estimate", "q"}, {"salesorder", "o"}, {"invoice", "i"}, {"cashsale", "c"},
            {"purchaseorder", "p"}};

    // ------------------------------------------------------------------------------------------
    // Cursor readers
    // ------------------------------------------------------------------------------------------

    /**
     * Reads a column by name as a String; a missing column or a null value gives "".
     */
    public static String getStringColumn(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the query did not select. Testing it first lets
        // callers read optional columns without checking the projection.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        // For a numeric column the cursor returns its text form, so a stored 5 reads as "5".
        return cursor.getString(index);
    }

    /**
     * Reads a column by name as a long; a missing column or a null value gives 0.
     */
    public static long getLongColumn(Cursor cursor, String column) {
        // NULL and a stored 0 both give 0 here, so a caller cannot tell an unset value from zero.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return 0L;
        }
        return cursor.getLong(index);
    }

    /**
     * Reads a column by name as an int; a missing column or a null value gives 0.
     */
    public static int getIntColumn(Cursor cursor, String column) {
        // An int cannot hold ids or millisecond times; read those through getLongColumn.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return 0;
        }
        return cursor.getInt(index);
    }

    /**
     * Reads a column by name as a double; a missing column or a null value gives 0.
     */
    public static double getDoubleColumn(Cursor cursor, String column) {
        // Amounts come back as binary doubles; round them with roundToCents or the formatting
        // helpers before showing or storing them.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return 0d;
        }
        return cursor.getDouble(index);
    }

    /**
     * Reads a flag column by name: any non-zero number (or the text "true") is true.
     */
    public static boolean getBooleanColumn(Cursor cursor, String column) {
        // A missing column or NULL reads as false, so an unset flag counts as off.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return false;
        }
        // Text flags come from imports or older rows. "true" in any case is true, and a numeric
        // text is true when it is non-zero ("2" true, "0.0" false). Any other word, such as "yes",
        // is false.
        if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
            String text = cursor.getString(index).trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            return isNumeric(text) && Double.parseDouble(text) != 0d;
        }
        // Integer storage: any non-zero value is true, not only 1.
        return cursor.getLong(index) != 0L;
    }

    /**
     * Reads a stored date column (database text "yyyy-MM-dd[ HH:mm:ss]" or epoch milliseconds)
     * as a Calendar; a blank or unreadable value gives null.
     */
    public static Calendar getDateCalendarColumn(Cursor cursor, String column) {
        // NULL gives null rather than a default date, so callers must check the result before
        // doing calendar arithmetic.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        Date date;
        // An INTEGER column is taken as epoch milliseconds. Text and the other storage kinds go
        // through parseDateTime, which also accepts a long run of digits.
        if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
            date = new Date(cursor.getLong(index));
        } else {
            date = parseDateTime(cursor.getString(index));
        }
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the device time zone, so the stored instant shows as local
        // wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Returns the position of the row whose _id equals value, or -1 when none matches. The
     * cursor is left on that row (or on its first row when none matches).
     */
    public static int findRowIndex(Cursor cursor, String value) {
        // A null cursor or id returns -1 without moving the cursor.
        if (cursor == null || value == null) {
            return -1;
        }
        int found = -1;
        // Ids are compared as text through getStringColumn, so the id must be written the way the
        // cursor renders it: "5" matches row 5, "05" does not.
        if (cursor.moveToFirst()) {
            do {
                if (value.equals(getStringColumn(cursor, "_id"))) {
                    found = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }
        // With no match the cursor is rewound, so the caller's next read starts at the first row
        // instead of past the end.
        if (found < 0) {
            cursor.moveToFirst();
        }
        return found;
    }

    /**
     * Formats a value for a template or list: a null column gives the literal text as is;
     * otherwise the column is read and formatted by its custom-field type (2 date, 3 check box
     * as yes/no, 5 whole number, 6 and 7 decimal number, 13 time, anything else as text). A
     * blank column value falls back to the literal (default) text. The flag asks for the raw
     * stored text instead of a formatted one.
     */
    public static String formatCursorValue(Context context, Cursor cursor, String column, int type,
                                           String literal, SimpleDateFormat dateFormat, boolean raw,
                                           DecimalFormat numberFormat) {
        // No column or no cursor: only the literal is shown, trimmed, with no type formatting at
        // all.
        if (column == null || cursor == null) {
            return trimOrEmpty(literal);
        }
        String value = getStringColumn(cursor, column);
        // The literal serves as the default when the record holds nothing, and it is then
        // formatted exactly like a stored value.
        if (isBlank(value)) {
            value = trimOrEmpty(literal);
        }
        // Raw mode, or nothing to show at all, skips the type switch entirely.
        if (raw || isBlank(value)) {
            return value;
        }
        switch (type) {
            // Date type: text that parseDateTime cannot read is shown unchanged. Without a date
            // format the date comes out in the database form yyyy-MM-dd, not in a display form.
            case 2: {
                Date date = parseDateTime(value);
                return date == null ? value : (dateFormat != null ? dateFormat.format(date) : formatDate(date));
            }
            // Check box: only "1" or "true" in any case give yes. "0", any other text and any
            // other default give no.
            case 3:
                return context.getString("1".equals(value) || "true".equalsIgnoreCase(value)
                        ? com.obtanor.android.mobilebiz.R.string.yes : com.obtanor.android.mobilebiz.R.string.no);
            // Whole number: rounded half up away from zero, so "2.5" gives 3 and "-2.5" gives -3.
            // Text that is not a number is kept.
            case 5:
                return isNumeric(value) ? String.valueOf(new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).longValue()) : value;
            case 6:
            case 7:
                // Decimal and amount types share one path. Without a number format, formatDecimal
                // writes up to five decimals with trailing zeros dropped, so "7.50" gives "7.5".
                if (isNumeric(value)) {
                    double number = Double.parseDouble(value);
                    return numberFormat != null ? numberFormat.format(number) : formatDecimal(number);
                }
                return value;
            case 13: {
                // Time: the stored HH:mm text is shown in the device's short time style, for
                // example 1:30 PM in an English locale. Text that cannot be read is shown as it
                // is.
                Date time = parseTime(value);
                return time == null ? value : DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
            }
            default:
                return value;
        }
    }

    /**
     * Formats a custom-field column for display with the company's date pattern and the given
     * number format (see the eight-argument form for the types).
     */
    public static String formatCursorValue(Context context, CompanySettings company, Cursor cursor,
                                           String column, int type, DecimalFormat numberFormat) {
        // A null literal means there is no default text, and raw is false, so the value is always
        // formatted by its type.
        return formatCursorValue(context, cursor, column, type, null, getDateFormat(company), false, numberFormat);
    }

    // ------------------------------------------------------------------------------------------
    // Strings and blanks
    // ------------------------------------------------------------------------------------------

    /**
     * True when the text is null, empty or only white space.
     */
    public static boolean isBlank(String text) {
        // trim removes every character up to U+0020, so tabs and line breaks count as blank too.
        return text == null || text.trim().length() == 0;
    }

    /**
     * True when the text holds something other than white space.
     */
    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * True when the text is null or has no characters.
     */
    public static boolean isEmpty(String text) {
        // Unlike isBlank, " " is not empty here.
        return text == null || text.length() == 0;
    }

    /**
     * True when the text has at least one character.
     */
    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * Returns the text trimmed, or "" for null.
     */
    public static String trimOrEmpty(String text) {
        // Null-valued preferences and columns pass through here before any string call, so they
        // never reach code that would fail on null.
        return text == null ? "" : text.trim();
    }

    /**
     * Returns value when it is not blank, otherwise the fallback.
     */
    public static String defaultIfBlank(String value, String fallback) {
        // The value is returned untrimmed when it is not blank.
        return isNotBlank(value) ? value : fallback;
    }

    /**
     * True when the (trimmed) text parses as a decimal number.
     */
    public static boolean isNumeric(String text) {
        // BigDecimal's grammar decides what counts: "1e3" and "+5" are numbers, while "1,5", "NaN"
        // and "$5" are not.
        if (isBlank(text)) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts a flag to the 1/0 integer stored in the database.
     */
    public static int booleanToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * Joins the numbers with the separator, for example {1,3} and "," give "1,3".
     */
    public static String joinInts(int[] values, String separator) {
        // A null array gives "", and a single value gets no separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Joins the numbers of a list (such as status ids) with the separator.
     */
    public static String joinInts(Collection<? extends Number> values, String separator) {
        // Delegates to joinList, which skips nulls, so a list holding a null id yields one
        // separator fewer than its size.
        return joinList(values, separator);
    }

    /**
     * Joins the items of a list (or array) with the separator; nulls are skipped.
     */
    public static String joinList(Object values, String separator) {
        List<Object> items = new ArrayList<Object>();
        // The kind is found at run time. A Collection or an Object array is copied item by item,
        // an int array goes to joinInts, a long array is boxed, and any other non-null object
        // becomes a one-item list.
        if (values instanceof Collection) {
            items.addAll((Collection<?>) values);
        } else if (values instanceof Object[]) {
            for (Object o : (Object[]) values) {
                items.add(o);
            }
        } else if (values instanceof int[]) {
            // An int array holds no nulls, so joinInts can write every value straight.
            return joinInts((int[]) values, separator);
        } else if (values instanceof long[]) {
            for (long l : (long[]) values) {
                items.add(l);
            }
        } else if (values != null) {
            items.add(values);
        }
        // A separator goes before every item except the first non-null one, so nulls leave no
        // stray separators: {null, 1, 2} gives "1,2".
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (o == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Normalises a stored value for comparison: null becomes "", and the text is trimmed.
     */
    public static String normalizeValue(String value) {
        return trimOrEmpty(value);
    }

    /**
     * Escapes text for the HTML of a printed or mailed document. Print modes 4 and 5 are plain
     * text (they keep line breaks) and are returned unchanged; for the others, characters outside
     * ASCII become numeric entities so they survive any page encoding, while markup already in
     * the text (such as the line breaks a caller inserted) is kept.
     */
    public static String escapeHtml(String text, int mode) {
        // null gives "" in every mode, the plain-text modes included.
        if (text == null) {
            return "";
        }
        if (mode == 4 || mode == 5) {
            return text;
        }
        // Only characters outside ASCII are encoded. '<', '>' and '&' pass through, so markup
        // already in the text keeps working.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A char above 127 starts an entity of the full code point: "é" gives "&#233;".
            if (c > 127) {
                int codePoint = text.codePointAt(i);
                sb.append("&#").append(codePoint).append(';');
                // For a surrogate pair, codePointAt has already read both halves (U+1F600 gives
                // "&#128512;"), so the low half is skipped. A lone surrogate is written as an
                // entity of its own.
                if (Character.isSupplementaryCodePoint(codePoint)) {
                    i++;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Makes a link target from a stored picture or file reference: web and content addresses
     * stay as they are, a local path becomes a file:// address.
     */
    public static String toLinkUrl(String path) {
        String p = trimOrEmpty(path);
        // Any text with a scheme followed by "://" (http, https, ftp and others) is kept as it is,
        // as are the content: and file: forms without slashes. Only what remains is treated as a
        // file path.
        if (p.length() == 0 || p.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || p.startsWith("content:")
                || p.startsWith("file:")) {
            return p;
        }
        return Uri.fromFile(new File(p)).toString();
    }

    /**
     * URL-encodes the text as UTF-8 (null gives "").
     */
    public static String urlEncode(String text) {
        try {
            // UTF-8 is always available on the platform, so the catch turns an impossible checked
            // exception into an unchecked one. URLEncoder writes a space as '+', in form style,
            // not as %20.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a file name from free text: characters a file system does not allow (\ / : * ? " < >
     * | and control characters) become the replacement. Mode 0 does only that; mode 1 also
     * trims; mode 2 also replaces dots (so an extension can be added safely); mode 3 also
     * replaces white space (the name becomes a path component).
     */
    public static String sanitizeFileName(String name, String replacement, int mode) {
        // A null replacement removes the characters instead of replacing them.
        String repl = replacement == null ? "" : replacement;
        String result = name == null ? "" : name;
        // quoteReplacement keeps a '$' or '\' in the replacement literal; unquoted, replaceAll
        // would read them as group references. \p{Cntrl} covers ASCII control characters such as
        // tab and newline.
        result = result.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", java.util.regex.Matcher.quoteReplacement(repl));
        // The modes build on each other: each higher mode also runs every lower step. "My Shop:
        // Q1/2." with "_" and mode 3 becomes "My Shop_ Q1_2." after the forbidden characters, "My
        // Shop_ Q1_2_" after the dot, and "My_Shop__Q1_2_" after the white space.
        if (mode >= 1) {
            result = result.trim();
        }
        if (mode >= 2) {
            result = result.replace(".", repl);
        }
        if (mode >= 3) {
            // \s+ turns each run of white space into a single replacement.
            result = result.replaceAll("\\s+", java.util.regex.Matcher.quoteReplacement(repl));
        }
        return result;
    }

    /**
     * Joins the address parts, one per line, skipping blank ones; state and zip share a line
     * with the city.
     */
    public static StringBuilder formatAddress(String addr1, String addr2, String city, String state,
                                              String country, String zip) {
        // Lines are joined with '\n' only; a caller that needs HTML must turn the breaks into tags
        // itself.
        StringBuilder sb = new StringBuilder();
        appendLine(sb, addr1);
        appendLine(sb, addr2);
        // City, state and zip share one line: "Town", "ST" and "123" give "Town, ST 123". With no
        // city the comma is dropped ("ST 123"), and a line with none of the three is skipped.
        StringBuilder cityLine = new StringBuilder(trimOrEmpty(city));
        if (isNotBlank(state)) {
            cityLine.append(cityLine.length() > 0 ? ", " : "").append(state.trim());
        }
        if (isNotBlank(zip)) {
            cityLine.append(cityLine.length() > 0 ? " " : "").append(zip.trim());
        }
        appendLine(sb, cityLine.toString());
        appendLine(sb, country);
        return sb;
    }

    /** Adds a non-blank line to the builder, with a line break before it if needed. */
    private static void appendLine(StringBuilder sb, String line) {
        // Each part is trimmed, and a blank part adds neither text nor a line break, so no empty
        // lines appear between the parts.
        if (isNotBlank(line)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line.trim());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Formatting of amounts, numbers and dates
    // ------------------------------------------------------------------------------------------

    /** Rounds half-up to the given number of decimals (a value that is not a number gives 0). */
    private static BigDecimal scaled(double value, int places) {
        // NaN and infinity cannot become a BigDecimal, so they map to zero at the requested scale
        // ("0.00" for two places).
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return BigDecimal.ZERO.setScale(places);
        }
        // Double.toString gives the shortest decimal that reads back as the same double, so 2.675
        // rounds to 2.68. new BigDecimal(2.675) would expose the binary value 2.67499... and round
        // to 2.67.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP);
    }

    /**
     * Rounds an amount to cents (two decimals, half up).
     */
    public static double roundToCents(double value) {
        // Unlike scaled, NaN and infinity pass through unchanged here instead of becoming 0.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return scaled(value, 2).doubleValue();
    }

    /**
     * Formats an amount as plain text with two decimals and a dot ("1234.50"), fit for storage
     * and for BigDecimal.
     */
    public static String formatAmount(double value) {
        // toPlainString never uses exponent notation, so 1e7 gives "10000000.00"; NaN gives "0.00"
        // through scaled.
        return scaled(value, 2).toPlainString();
    }

    /**
     * Formats an amount held as text with two decimals; text that is not a number is returned
     * trimmed.
     */
    public static String formatAmountText(String value) {
        // The text goes straight into a BigDecimal with no double in between, so "0.005" rounds
        // exactly to "0.01" and long values keep all their digits.
        if (!isNumeric(value)) {
            return trimOrEmpty(value);
        }
        return new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds an amount to whole units when wholeUnits is true (as chart values), else to cents.
     */
    public static double roundAmount(double value, boolean wholeUnits) {
        // With wholeUnits the scale is 0, still rounding half up: 12.5 gives 13.0 and 12.49 gives
        // 12.0.
        return scaled(value, wholeUnits ? 0 : 2).doubleValue();
    }

    /**
     * Formats a number with up to five decimals, without trailing zeros or grouping ("2.5").
     */
    public static String formatDecimal(double value) {
        // Five decimals cap the precision: 1.234567 gives "1.23457".
        BigDecimal bd = scaled(value, 5).stripTrailingZeros();
        // stripTrailingZeros turns 100.00000 into 1E+2 with scale -2. setScale(0) brings back
        // "100", so no exponent reaches the text.
        if (bd.scale() < 0) {
            bd = bd.setScale(0);
        }
        return bd.toPlainString();
    }

    /**
     * Formats a number held as text with at most the given decimals, dropping trailing zeros
     * ("7.250" with 3 gives "7.25"); text that is not a number is returned trimmed.
     */
    public static String formatDecimalPlaces(String value, int places) {
        if (!isNumeric(value)) {
            return trimOrEmpty(value);
        }
        // The text is read as a double and then rounded again by scaled, so very long texts lose
        // digits beyond double precision.
        return formatDecimalPlaces(Double.parseDouble(value.trim()), places);
    }

    /**
     * Formats a number with at most the given decimals, dropping trailing zeros.
     */
    public static String formatDecimalPlaces(double value, int places) {
        // 7.250 with 3 places stays 7.250 and is stripped to 7.25; 7.0 with 2 places is stripped
        // to 7.
        BigDecimal bd = scaled(value, places).stripTrailingZeros();
        // A negative scale left by stripping (1200 becomes 1.2E+3) is reset to 0, giving "1200".
        if (bd.scale() < 0) {
            bd = bd.setScale(0);
        }
        return bd.toPlainString();
    }

    /**
     * Formats a numeric text with the full precision it needs (up to five decimals, at least
     * two); text that is not a number is kept as it is.
     */
    public static String formatPreciseOrKeep(String value) {
        // Text that is not a number, null included, is returned as it is, not trimmed.
        if (!isNumeric(value)) {
            return value;
        }
        // Rounds to five decimals, strips the zeros, then pads back to two: "3" gives "3.00",
        // "1.5" gives "1.50", "1.2345678" gives "1.23457", and "100" (stripped to 1E+2) gives
        // "100.00".
        BigDecimal bd = new BigDecimal(value.trim()).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros();
        if (bd.scale() < 2) {
            bd = bd.setScale(2);
        }
        return bd.toPlainString();
    }

    /**
     * Normalises a quantity typed by the user: decimal commas become dots and the number is
     * written without trailing zeros; a blank or invalid entry gives "0".
     */
    public static String normalizeQuantity(String quantity) {
        // Only the comma is swapped, so "1,5" gives "1.5". "1.234,5" becomes "1.234.5", which is
        // not a number, so the result is "0".
        String q = trimOrEmpty(quantity).replace(',', '.');
        return isNumeric(q) ? formatDecimal(Double.parseDouble(q)) : "0";
    }

    /**
     * Normalises a tax rate: white space and a trailing percent sign are removed and decimal
     * commas become dots; a blank rate gives "0".
     */
    public static String normalizeTaxRate(String rate) {
        // "7,5 %" becomes "7.5". Every '%' is removed, not only a trailing one.
        String r = trimOrEmpty(rate).replace("%", "").replace(',', '.').trim();
        if (r.length() == 0) {
            return "0";
        }
        // A cleaned rate that still is not a number (letters, say) comes back in its cleaned form
        // rather than as "0".
        return isNumeric(r) ? formatDecimal(Double.parseDouble(r)) : r;
    }

    /**
     * Returns the company's currency format: the number format of the company's locale (its
     * grouping and decimal separators, two decimals) with the company's currency symbol in
     * front. The symbol is the company's co_currency column, which BizDatabase.fillCompany keeps
     * in the legalName field (see CompanySettings).
     */
    public static DecimalFormat getCurrencyFormat(CompanySettings company) {
        // The locale's symbols are set when the format is built. applyPattern keeps them, because
        // ',' and '.' in a pattern stand for the locale's grouping and decimal marks.
        DecimalFormat format = getCurrencyFormatNoSymbol(company);
        String symbol = company != null ? trimOrEmpty(company.getCurrency()) : "";
        // In a DecimalFormat pattern a single quote starts a literal, so quotes in the symbol are
        // doubled and the whole symbol is quoted. Characters such as '.' or '#' in the symbol are
        // then printed, not read as pattern.
        String quoted = symbol.replace("'", "''");
        if (quoted.length() > 0) {
            quoted = "'" + quoted + "'";
        }
        // The negative part puts the minus before the symbol. With "$" the pattern is
        // '$'#,##0.00;-'$'#,##0.00 and -5 formats as -$5.00. An empty symbol leaves a plain
        // #,##0.00.
        format.applyPattern(quoted + "#,##0.00;-" + quoted + "#,##0.00");
        return format;
    }

    /**
     * Returns the company's amount format without a currency symbol: the grouping and decimal
     * separators of the company's locale and two decimals.
     */
    public static DecimalFormat getCurrencyFormatNoSymbol(CompanySettings company) {
        // A new format on every call, so the applyPattern in getCurrencyFormat changes only that
        // caller's copy.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(localeOf(company));
        return new DecimalFormat("#,##0.00", symbols);
    }

    /** The company's locale, or the device default when the company has none. */
    private static Locale localeOf(CompanySettings company) {
        // A null company and a company without a locale both fall back to the device default.
        Locale locale = company != null ? company.getLocale() : null;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Returns the company's date format (its UI date pattern in its locale).
     */
    public static SimpleDateFormat getDateFormat(CompanySettings company) {
        // A stored pattern that is not valid makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        String pattern = company != null ? company.getDatePattern() : null;
        Locale locale = localeOf(company);
        // A blank pattern uses the locale's own short date style, for example M/d/yy in US
        // English.
        if (isBlank(pattern)) {
            return (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        }
        return new SimpleDateFormat(pattern, locale);
    }

    /**
     * Formats a date with the company's date pattern (null gives "").
     */
    public static String formatDate(CompanySettings company, Date date) {
        return date == null ? "" : getDateFormat(company).format(date);
    }

    /**
     * Formats a date in the database form "yyyy-MM-dd" used in SQL and stored columns.
     */
    public static String formatDate(Date date) {
        // Locale.US keeps the digits ASCII, so SQLite's date functions and parseDateTime can read
        // the stored text under any device locale.
        return date == null ? "" : new SimpleDateFormat(DB_DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * Formats a date and time in the database form "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateTime(Date date) {
        // HH is the 24-hour clock. The time is the device time zone's wall time, and the text
        // carries no zone.
        return date == null ? "" : new SimpleDateFormat(DB_DATETIME_PATTERN, Locale.US).format(date);
    }

    /**
     * Formats a time in the stored form "HH:mm".
     */
    public static String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(DB_TIME_PATTERN, Locale.US).format(date);
    }

    /**
     * Re-formats a stored date text with the company's date pattern; unreadable text is
     * returned as it is.
     */
    public static String formatDateWithPattern(CompanySettings company, String stored) {
        // Text that parseDateTime rejects, such as a date already in display form, is returned
        // trimmed instead of blank.
        Date date = parseDateTime(stored);
        return date == null ? trimOrEmpty(stored) : formatDate(company, date);
    }

    // ------------------------------------------------------------------------------------------
    // Parsing
    // ------------------------------------------------------------------------------------------

    /**
     * Parses a stored date: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
     * "yyyy-MM-dd" or epoch milliseconds. Blank or unreadable text gives null.
     */
    public static Date parseDateTime(String text) {
        String t = trimOrEmpty(text);
        if (t.length() == 0) {
            return null;
        }
        // A signed run of nine or more digits is taken as epoch milliseconds. The minimum keeps an
        // eight-digit text from being read as an instant.
        if (t.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(t));
        }
        // The longest patterns come first. Each must use up the whole text, so the date-only
        // pattern accepts only a bare date.
        String[] patterns = {DB_DATETIME_PATTERN, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", DB_DATE_PATTERN};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                df.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = df.parse(t, pos);
                // ParsePosition shows how far parsing got. A result that stops short of the end is
                // dropped so that a later pattern can try.
                if (d != null && pos.getIndex() == t.length()) {
                    return d;
                }
            } catch (IllegalArgumentException e) {
                // try the next pattern
            }
        }
        // Text with more after a date-time or a date (such as fractions of a second) is read up to
        // there.
        for (String pattern : new String[]{DB_DATETIME_PATTERN, DB_DATE_PATTERN}) {
            // The second pass accepts trailing text: a date-time followed by ".123" is read up to
            // the seconds and the rest is ignored. Text that does not start with a date still
            // gives null.
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
            df.setLenient(false);
            Date d = df.parse(t, new java.text.ParsePosition(0));
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Parses a stored time "HH:mm" (or "HH:mm:ss"); blank or unreadable text gives null.
     */
    public static Date parseTime(String text) {
        String t = trimOrEmpty(text);
        if (t.length() == 0) {
            return null;
        }
        // HH:mm:ss is tried first. DateFormat.parse(String) needs only a matching prefix, so
        // "12:30" fails it but passes HH:mm, and any text after a valid time is ignored.
        for (String pattern : new String[]{"HH:mm:ss", DB_TIME_PATTERN}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
                // Non-lenient, so "25:00" is rejected instead of rolling into the next day. The
                // result is a Date on the epoch day that carries only the time.
                df.setLenient(false);
                return df.parse(t);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Parses a number, giving 0 for blank or invalid text (a decimal comma is accepted).
     */
    public static double parseDoubleOrZero(String text) {
        // A comma becomes a dot before the test, so "2,5" gives 2.5. Grouping commas are not
        // handled here: "1,000" becomes 1.0.
        String t = trimOrEmpty(text).replace(',', '.');
        return isNumeric(t) ? Double.parseDouble(t) : 0d;
    }

    /**
     * Parses an amount typed in an edit field (currency symbols and grouping are ignored); 0 when
     * invalid.
     */
    public static double parseAmount(Editable text) {
        // Everything except digits, '.', ',' and '-' is dropped first: "$ 1 234,50" becomes
        // "1234,50".
        String t = text == null ? "" : text.toString().replaceAll("[^0-9.,\\-]", "");
        // When both marks appear, the last one is the decimal mark and the other is grouping.
        // "1.234,56" loses its dots and "1,234.56" loses its commas, and both give 1234.56. A lone
        // comma is read as decimal, so "1,234" gives 1.234.
        if (t.indexOf(',') >= 0 && t.indexOf('.') >= 0) {
            t = t.lastIndexOf(',') > t.lastIndexOf('.') ? t.replace(".", "") : t.replace(",", "");
        }
        return parseDoubleOrZero(t);
    }

    /**
     * Reads the number typed in an edit field; 0 when it is blank or invalid.
     */
    public static double getFieldDouble(EditText field) {
        // Same rules as parseDoubleOrZero; currency symbols are not stripped here, unlike in
        // parseAmount.
        return field == null ? 0d : parseDoubleOrZero(field.getText().toString());
    }

    /**
     * Parses a whole number, giving 0 for blank or invalid text.
     */
    public static long toLong(String text) {
        String t = trimOrEmpty(text);
        try {
            // Long.parseLong handles plain integers. Decimals fall back to BigDecimal, whose
            // longValue drops the fraction: "12.9" gives 12 and "-12.9" gives -12.
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            return isNumeric(t) ? new BigDecimal(t).longValue() : 0L;
        }
    }

    /**
     * Parses a locale code such as "en_US", "en-US", "en,US" or "en" into a Locale.
     */
    public static Locale parseLocale(String code) {
        // '_', '-' and ',' all separate parts, so "en-US" and "en,US" both give language en and
        // country US. Blank text leaves one empty part, a locale with no language.
        String[] parts = trimOrEmpty(code).split("[_,\\-]");
        if (parts.length >= 3) {
            return new Locale(parts[0], parts[1], parts[2]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /**
     * Returns the language part of a locale code ("en_US" gives "en"); blank gives "".
     */
    public static String getLanguageCode(String localeCode) {
        // Locale lower-cases the language, so "EN_us" gives "en".
        return isBlank(localeCode) ? "" : parseLocale(localeCode).getLanguage();
    }

    /**
     * Builds the column choice list of a filter screen from "label|value" entries: the columns
     * saved in the filter (comma-separated values) come first, checked and in their saved
     * order, then the others unchecked. With nothing saved every column is checked.
     */
    public static com.obtanor.android.mobilebiz.ui.OptionList parseFieldList(String selected, String[] fields) {
        com.obtanor.android.mobilebiz.ui.OptionList list = new com.obtanor.android.mobilebiz.ui.OptionList();
        List<String[]> entries = new ArrayList<String[]>();
        for (int i = 0; fields != null && i < fields.length; i++) {
            String entry = fields[i];
            if (entry == null) {
                continue;
            }
            // An entry without '|' uses the same text as both label and value.
            int bar = entry.indexOf('|');
            String label = bar >= 0 ? entry.substring(0, bar) : entry;
            String value = bar >= 0 ? entry.substring(bar + 1) : entry;
            entries.add(new String[]{label, value});
        }
        // Nothing saved means a fresh filter: every column is listed checked, in resource order.
        boolean noneSaved = isBlank(selected);
        if (!noneSaved) {
            // Saved values are matched ignoring case, in saved order. Each matched entry is
            // removed, so a value saved twice adds only one item, and saved values no longer in
            // fields are dropped.
            for (String value : selected.split(",")) {
                String v = value.trim();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i)[1].equalsIgnoreCase(v)) {
                        com.obtanor.android.mobilebiz.ui.ChoiceItem item =
                                new com.obtanor.android.mobilebiz.ui.ChoiceItem(entries.get(i)[1], entries.get(i)[0]);
                        item.checked = true;
                        list.addOption(item);
                        entries.remove(i);
                        break;
                    }
                }
            }
        }
        // Whatever was not saved follows in resource order. With fields Date|trandate, Total|total
        // and No|tranid and "total,trandate" saved, the list is Total and Date checked, then No
        // unchecked.
        for (String[] e : entries) {
            com.obtanor.android.mobilebiz.ui.ChoiceItem item = new com.obtanor.android.mobilebiz.ui.ChoiceItem(e[1], e[0]);
            item.checked = noneSaved;
            list.addOption(item);
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Dates and date ranges
    // ------------------------------------------------------------------------------------------

    /**
     * Sets the time of day of the date to midnight, in place.
     */
    public static void truncateDateToDay(Date date) {
        if (date == null) {
            return;
        }
        // Goes through a Calendar so that midnight is the device time zone's, then writes the
        // result back into the same Date object the caller holds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        truncateCalendarToDay(calendar);
        date.setTime(calendar.getTimeInMillis());
    }

    /**
     * Sets the time of day of the calendar to midnight, in place.
     */
    public static void truncateCalendarToDay(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        // HOUR_OF_DAY, not HOUR, so an afternoon time also drops to 00:00 rather than to 12:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Counts the calendar days from start to end, both included (the same day gives 1; an end
     * before the start gives 0).
     */
    public static int daysBetween(Date start, Date end) {
        // Both ends are cut to midnight first, so the times of day never change the count. Neither
        // date may be null.
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        truncateCalendarToDay(from);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        truncateCalendarToDay(to);
        int days = 0;
        // Counts day by day instead of dividing milliseconds, so a daylight-saving day of 23 or 25
        // hours still counts once. Two consecutive days give 2.
        while (!from.after(to)) {
            days++;
            from.add(Calendar.DATE, 1);
        }
        return days;
    }

    /** Today at midnight. */
    private static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        truncateCalendarToDay(calendar);
        return calendar;
    }

    /** A range from the first calendar to the second. */
    private static Date[] range(Calendar from, Calendar to) {
        // Each end becomes its own Date, so later changes to the calendars do not reach the range.
        return new Date[]{from.getTime(), to.getTime()};
    }

    /** Moves the calendar back to the first day of its week. */
    private static void toWeekStart(Calendar calendar) {
        // Steps back one day at a time to the locale's first day of the week (Sunday in the US,
        // Monday in much of Europe). A calendar already on that day does not move.
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DATE, -1);
        }
    }

    /**
     * From the first day of this week to today.
     */
    public static Date[] getCurrentWeekRange() {
        // Two separate today() calls, so moving the start does not move the end.
        Calendar from = today();
        toWeekStart(from);
        return range(from, today());
    }

    /**
     * From the first day of this month to today.
     */
    public static Date[] getMonthToDateRange() {
        Calendar from = today();
        // Day 1 of the current month. The end is today at midnight, so today is inside the range.
        from.set(Calendar.DAY_OF_MONTH, 1);
        return range(from, today());
    }

    /**
     * From the first day of this calendar quarter to today.
     */
    public static Date[] getQuarterToDateRange() {
        // The day is set to 1 before the month changes, so a day such as 31 is never applied to a
        // shorter month. Month indexes start at 0: a day in May (4) gives (4/3)*3 = 3, which is
        // April, the first month of its quarter.
        Calendar from = today();
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.set(Calendar.MONTH, (from.get(Calendar.MONTH) / 3) * 3);
        return range(from, today());
    }

    /**
     * From January 1 of this year to today.
     */
    public static Date[] getYearToDateRange() {
        Calendar from = today();
        // DAY_OF_YEAR 1 is the first of January in the Gregorian calendar; the end is today.
        from.set(Calendar.DAY_OF_YEAR, 1);
        return range(from, today());
    }

    /**
     * A single day: the day that many days ago (past) or ahead (not past), such as yesterday or
     * tomorrow.
     */
    public static Date[] getDayRange2(int days, boolean past) {
        // Start and end are the same midnight. days 1 gives yesterday when past is true and
        // tomorrow when it is false.
        Calendar day = today();
        day.add(Calendar.DATE, past ? -days : days);
        return range(day, (Calendar) day.clone());
    }

    /**
     * The last that many days up to today (past), or today and the next that many days.
     */
    public static Date[] getDayRange(int days, boolean past) {
        // The range covers days+1 calendar days because today is included: days 7 with past runs
        // from seven days ago to today, eight days in all.
        Calendar other = today();
        other.add(Calendar.DATE, past ? -days : days);
        return past ? range(other, today()) : range(today(), other);
    }

    /**
     * The last that many weeks up to today (past), or today and the next that many weeks.
     */
    public static Date[] getWeekDateRange(int weeks, boolean past) {
        // weeks 2 is 14 days back, so the range spans 15 days counting today.
        return getDayRange(weeks * 7, past);
    }

    /**
     * The last that many months up to today (past), or today and the next that many months.
     */
    public static Date[] getMonthRange(int months, boolean past) {
        // Calendar.add clamps the day to the target month's length, so one month back from a 31st
        // lands on the last day of a shorter month.
        Calendar other = today();
        other.add(Calendar.MONTH, past ? -months : months);
        return past ? range(other, today()) : range(today(), other);
    }

    /**
     * The last that many years up to today (past), or today and the next that many years.
     */
    public static Date[] getYearRange(int years, boolean past) {
        // A year back from a leap day lands on the day before, since the target year has no such
        // day.
        Calendar other = today();
        other.add(Calendar.YEAR, past ? -years : years);
        return past ? range(other, today()) : range(today(), other);
    }

    /**
     * The whole calendar week that many weeks ago (past) or ahead.
     */
    public static Date[] getWeekRange(int weeks, boolean past) {
        // The current week's start is shifted by whole weeks and six days are added to it, so
        // every range is seven days starting on the locale's first weekday.
        Calendar from = today();
        toWeekStart(from);
        from.add(Calendar.DATE, 7 * (past ? -weeks : weeks));
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DATE, 6);
        return range(from, to);
    }

    /**
     * The whole calendar month that many months ago (past) or ahead.
     */
    public static Date[] getMonthRange2(int months, boolean past) {
        // Day 1 is set before the month shift, so months of different lengths cannot push the
        // start into another month.
        Calendar from = today();
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.add(Calendar.MONTH, past ? -months : months);
        // The end is one month after the start, minus a day: the last day of that month, whatever
        // its length. months 1 with past gives last month from its first to its last day.
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        to.add(Calendar.DATE, -1);
        return range(from, to);
    }

    /**
     * The whole calendar year that many years ago (past) or ahead.
     */
    public static Date[] getYearRange2(int years, boolean past) {
        Calendar from = today();
        // DAY_OF_YEAR 1 is the first of January; the end is one year later minus a day, the
        // thirty-first of December.
        from.set(Calendar.DAY_OF_YEAR, 1);
        from.add(Calendar.YEAR, past ? -years : years);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.YEAR, 1);
        to.add(Calendar.DATE, -1);
        return range(from, to);
    }

    /**
     * The last that many whole months, ending with the last day of the previous month.
     */
    public static Date[] getRecentMonthsRange(int months) {
        // The end is the first of this month minus one day, which is the last day of last month.
        Calendar to = today();
        to.set(Calendar.DAY_OF_MONTH, 1);
        to.add(Calendar.DATE, -1);
        Calendar from = today();
        // The start is the first of this month moved back by months: months 3 in June gives the
        // first of March to the last of May.
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.add(Calendar.MONTH, -months);
        return range(from, to);
    }

    /**
     * The next that many whole months, starting with the first day of the next month.
     */
    public static Date[] getMonthSpan(int months) {
        // The start is the first day of next month, and the end adds months and steps back a day:
        // months 2 in June gives July and August.
        Calendar from = today();
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.add(Calendar.MONTH, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, months);
        to.add(Calendar.DATE, -1);
        return range(from, to);
    }

    /**
     * The last that many whole weeks, ending with the last day of the previous week.
     */
    public static Date[] getDateRange(int weeks) {
        // The day before this week's start is the last day of last week.
        Calendar to = today();
        toWeekStart(to);
        to.add(Calendar.DATE, -1);
        Calendar from = (Calendar) to.clone();
        // Steps back 7*weeks-1 days from that end, so weeks 2 covers exactly 14 days.
        from.add(Calendar.DATE, 1 - 7 * weeks);
        return range(from, to);
    }

    /**
     * The next that many whole weeks, starting with the first day of the next week.
     */
    public static Date[] getRecentDateRange(int weeks) {
        // The start is the first day of next week and the end adds 7*weeks-1 days, so weeks 1 is
        // one full week.
        Calendar from = today();
        toWeekStart(from);
        from.add(Calendar.DATE, 7);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DATE, 7 * weeks - 1);
        return range(from, to);
    }

    /**
     * The twelve month names of the locale, short ones for DateFormat.SHORT/MEDIUM and full ones
     * for DateFormat.LONG/FULL.
     */
    public static String[] getLocalizedMonthNames(int style, Locale locale) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault());
        // getMonths and getShortMonths return 13 entries, the last one empty in the Gregorian
        // calendar, so only the first twelve are copied.
        String[] names = style == DateFormat.LONG || style == DateFormat.FULL ? symbols.getMonths() : symbols.getShortMonths();
        String[] result = new String[12];
        System.arraycopy(names, 0, result, 0, 12);
        return result;
    }

    /**
     * The twelve full month names of the locale.
     */
    public static String[] getMonthNames(Locale locale) {
        return getLocalizedMonthNames(DateFormat.LONG, locale);
    }

    // ------------------------------------------------------------------------------------------
    // Views, dialogs, toasts and notifications
    // ------------------------------------------------------------------------------------------

    /**
     * Shows a long toast with the message.
     */
    public static void showToast(Context context, String message) {
        // Always LENGTH_LONG, shown for about three and a half seconds.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a toast whose text is centred in a padded dark box in the middle of the screen, for
     * messages the user must not miss.
     */
    public static void showCustomToast(Activity activity, String message) {
        TextView text = new TextView(activity);
        text.setText(message);
        // White text on dark grey stays readable whatever screen lies behind the toast.
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.DKGRAY);
        // 12 density-independent pixels, converted by the screen density: density 2.0 gives 24
        // pixels of padding.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        // This gravity centres the lines inside the box; the toast's own gravity below places the
        // box on the screen.
        text.setGravity(Gravity.CENTER);
        Toast toast = new Toast(activity);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_LONG);
        // CENTER with zero offsets puts the toast in the middle of the screen instead of near the
        // bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The colour of shaded panels, such as every other line of a statement: a light grey that
     * keeps dark text readable.
     */
    public static int getPanelColor() {
        // 0xF0 in each channel, fully opaque.
        return Color.rgb(0xF0, 0xF0, 0xF0);
    }

    /**
     * Returns a new AlertDialog builder for the context.
     */
    public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Wraps the given inputs, one below the other with a margin, in a scroll view for use as a
     * dialog body.
     */
    public static ScrollView createFormView(Activity activity, EditText[] fields) {
        // 10 dp of padding around the column of fields, converted by the screen density.
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        for (int i = 0; fields != null && i < fields.length; i++) {
            // A view can have only one parent, and addView throws IllegalStateException for a
            // field still attached to an earlier dialog, so the field is detached first.
            if (fields[i].getParent() instanceof ViewGroup) {
                ((ViewGroup) fields[i].getParent()).removeView(fields[i]);
            }
            // Each field spans the full width and takes only the height it needs.
            layout.addView(fields[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The scroll view holds the one layout as its child, so a long form scrolls inside the
        // dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }

    /**
     * A scroll view holding a text view that shows the text as HTML (plain line breaks are kept)
     * with working links, for use as a dialog body.
     */
    public static ScrollView createHtmlView(Context context, String html) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        // Text with no '<' counts as plain and its line breaks become <br/>. Text with markup is
        // passed unchanged; HTML ignores raw line breaks, so any breaks in it must already be
        // tags.
        String source = html == null ? "" : (html.contains("<") ? html : html.replace("\n", "<br/>"));
        text.setText(Html.fromHtml(source));
        // LinkMovementMethod makes the <a> links in the text respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        return scroll;
    }

    /**
     * Shows or hides (GONE) the view with the id in the activity; a missing view is ignored.
     */
    public static void setViewVisible(Activity activity, int viewId, boolean visible) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            // GONE, not INVISIBLE, so a hidden view frees its space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables or disables the view with the id in the activity; a missing view is ignored.
     */
    public static void setViewEnabled(Activity activity, int viewId, boolean enabled) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Shows or hides the menu item with the id; a missing item is ignored.
     */
    public static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu != null ? menu.findItem(itemId) : null;
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Puts the text in the edit field with the id in the activity.
     */
    public static void setEditTextText(Activity activity, int viewId, String text) {
        View view = activity.findViewById(viewId);
        // Any TextView subclass, EditText included, is accepted; null text clears the view.
        if (view instanceof TextView) {
            ((TextView) view).setText(text == null ? "" : text);
        }
    }

    /**
     * Returns the trimmed text of the edit field ("" for none).
     */
    public static String getEditTextValue(EditText field) {
        return field == null ? "" : getEditableText(field.getText());
    }

    /**
     * Returns the trimmed text of the edit field with the id in the activity.
     */
    public static String getEditTextValue(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        return view instanceof TextView ? trimOrEmpty(((TextView) view).getText().toString()) : "";
    }

    /**
     * Returns the trimmed text of an edit field's content ("" for none).
     */
    public static String getEditableText(Editable text) {
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Selects the spinner entry whose text equals the label (ignoring case); nothing changes
     * when none does.
     */
    public static void selectSpinnerItem(Spinner spinner, String label) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && label != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A cursor-backed adapter returns the cursor itself as the item, which has no label to
            // compare, so such items never match. Other items are compared by their toString.
            String text = item instanceof Cursor ? null : String.valueOf(item);
            // Both sides are trimmed and compared ignoring case; the first match wins.
            if (text != null && text.trim().equalsIgnoreCase(label.trim())) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Makes the whole text of a statement line a link: a tap opens the sale (or payment) the
     * line stands for, as the link type names it. The extra argument is passed on to nothing and
     * may be null.
     */
    public static void linkifyTextView(final Activity activity, TextView view, final String linkType,
                                       final String linkId, Object extra) {
        CharSequence text = view.getText();
        // The SpannableString copy carries the click span, along with any spans the text already
        // had.
        SpannableString span = new SpannableString(text);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The id is read when the user taps. A blank, non-numeric or non-positive id makes
                // the tap do nothing.
                long id = toLong(linkId);
                if (id > 0) {
                    // A RecordRef built from linkType and linkId opens the screen for that record.
                    new com.obtanor.android.mobilebiz.ui.RecordRef(linkType, linkId, "", new Date()).open(activity);
                }
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
        // Without LinkMovementMethod a TextView does not pass taps on to ClickableSpans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Posts a notification on the app's channel: icon, title, text, the screen a tap opens, the
     * notification id (a later post with the same id replaces it) and whether it stays until the
     * work ends (ongoing).
     */
    public static void buildNotification(Context context, int icon, String title, String text,
                                         PendingIntent intent, int notificationId, boolean ongoing) {
        // BigTextStyle shows the whole text when the notification is expanded; the collapsed form
        // shows a single line. Auto-cancel is the reverse of ongoing, so an ongoing notice stays
        // after a tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        // notify with an id already shown replaces that notification, so progress updates can
        // reuse one entry. A missing manager means nothing is posted.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Adds the custom fields of a record (customer, vendor, item or project) to the record's
     * view: one "name: value" line per field applied to that record type, in the activity's
     * R.id.customfields_row container, formatted by field type with the company's date pattern
     * and the given number format. Fields without a value are left out; the container is hidden
     * when no line is shown.
     */
    public static void showCustomFields(Activity activity, long recordId, String recordType, int subtype,
                                        BizDatabase db, DecimalFormat numberFormat, CompanySettings company) {
        // includeEmpty false: fields without a value are left out.
        showCustomFields(activity, recordId, recordType, subtype, db, numberFormat, company, false);
    }

    /**
     * As the seven-argument form; with includeEmpty the fields without a value are listed too
     * (with their default value, or blank).
     */
    public static void showCustomFields(Activity activity, long recordId, String recordType, int subtype,
                                        BizDatabase db, DecimalFormat numberFormat, CompanySettings company,
                                        boolean includeEmpty) {
        View containerView = activity.findViewById(com.obtanor.android.mobilebiz.R.id.customfields_row);
        // A screen without the container shows no custom fields, and nothing else happens.
        if (!(containerView instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) containerView;
        // Cleared first, so a second call after an edit does not add the lines twice.
        container.removeAllViews();
        // a view screen's "Manage custom fields" opens the record's custom values, as its menu does
        View manageLink = activity.findViewById(com.obtanor.android.mobilebiz.R.id.customfields_manage_link);
        if (manageLink != null) {
            // The link, when the screen has one, opens the same record's values list for editing.
            manageLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomValueList(activity, recordId, recordType, subtype);
                }
            });
        }
        // Custom values live as extra columns of the record's own table: items and projects in
        // theirs, subtype 1 (document bodies) in transactions, and every other kind in entity.
        String table = "item".equals(recordType) ? "item" : "project".equals(recordType) ? "project"
                : subtype == 1 ? "transactions" : "entity";
        // Looks the record up by _id with the id bound as an argument. All columns are fetched,
        // because the field list decides which ones get read.
        Cursor record = db.getDatabase().query(table, null, "_id=?", new String[]{String.valueOf(recordId)}, null, null, null);
        // company.getUserId() is the id passed to getCustomFields as the company.
        Cursor fields = db.getCustomFields(recordType, subtype, company.getUserId());
        int shown = 0;
        try {
            boolean hasRecord = record.moveToFirst();
            SimpleDateFormat dateFormat = getDateFormat(company);
            if (fields.moveToFirst()) {
                do {
                    String column = getStringColumn(fields, "cf_col");
                    // A default set on the field's assignment to the record type (cac_defvalue)
                    // wins over the field's own default (cf_defvalue).
                    String defValue = defaultIfBlank(getStringColumn(fields, "cac_defvalue"), getStringColumn(fields, "cf_defvalue"));
                    int type = getIntColumn(fields, "cf_type");
                    // The value is formatted only when the record exists and has the field's
                    // column. Otherwise the default is used when includeEmpty is set, and a blank
                    // when it is not.
                    String value = hasRecord && record.getColumnIndex(column) >= 0
                            ? formatCursorValue(activity, record, column, type, includeEmpty ? defValue : "", dateFormat, false, numberFormat)
                            : (includeEmpty ? defValue : "");
                    // In a do-while, continue jumps to the condition, so moveToNext still runs and
                    // the loop goes on to the next field.
                    if (isBlank(value) && !includeEmpty) {
                        continue;
                    }
                    TextView line = new TextView(activity);
                    // Each line is plain "name: value" text in a new TextView; the name is not
                    // formatted.
                    line.setText(getStringColumn(fields, "cf_name") + ": " + value);
                    container.addView(line);
                    shown++;
                } while (fields.moveToNext());
            }
        } finally {
            // Both cursors are closed even when formatting throws.
            record.close();
            fields.close();
        }
        container.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers the files of a print template's folder (the template HTML, its settings file and the
     * last outputs) in a list; the chosen one opens in a viewer app.
     */
    public static void showFileOptions(final Activity activity, String templateFile) {
        if (isBlank(templateFile)) {
            return;
        }
        // The template file itself need not exist; only its folder is listed.
        File folder = new File(templateFile).getParentFile();
        final File[] files = folder != null ? folder.listFiles() : null;
        if (files == null || files.length == 0) {
            // An empty or unreadable folder shows its path in a toast, so the user sees where the
            // files were expected.
            showToast(activity, folder != null ? folder.getPath() : templateFile);
            return;
        }
        // Sorted by path so the list has the same order every time; listFiles gives no order.
        java.util.Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        newAlertDialogBuilder(activity)
                .setTitle(folder.getName())
                .setItems(names, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        File file = files[which];
                        String ext = getFileExtension(file).toLowerCase(Locale.US);
                        // html and htm open as text/html, xml as text/xml, and everything else as
                        // text/plain.
                        String mime = "html".equals(ext) || "htm".equals(ext) ? "text/html"
                                : "xml".equals(ext) ? "text/xml" : "text/plain";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A FileProvider content address with a read grant lets the viewer app
                        // open a file held in this app's own storage.
                        intent.setDataAndType(getFileUri(activity, file), mime);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showToast(activity, file.getPath());
                        }
                    }
                })
                .show();
    }

    // ------------------------------------------------------------------------------------------
    // Files and folders
    // ------------------------------------------------------------------------------------------

    /**
     * The app's own storage root: its external files folder when shared storage is mounted,
     * otherwise its internal files folder.
     */
    private static File appBaseDir(Context context) {
        // getExternalFilesDir can still return null while storage is mounted, for example when its
        // folder cannot be created, hence the second check.
        File dir = isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * A folder chosen in the folder preferences (an absolute path, or a path under the app's
     * storage root) or, when none is set, the default sub-folder of the storage root.
     */
    private static File preferredDir(Context context, String prefKey, String defaultSub) {
        String chosen = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, null);
        File base = appBaseDir(context);
        // An unset or blank preference uses the default sub-folder; "" as that sub-folder means
        // the storage root itself.
        if (isBlank(chosen)) {
            return new File(base, defaultSub);
        }
        File dir = new File(chosen.trim());
        // A relative preference is resolved under the storage root: "backups" becomes
        // <root>/backups.
        return dir.isAbsolute() ? dir : new File(base, chosen.trim());
    }

    /** The folder name of a company in the storage folders: "co" and its id. */
    private static String companyFolder(long companyId) {
        // Company 3 gets "co3".
        return "co" + companyId;
    }

    /** The folder name of a company on the shared (Dropbox) storage: its name made file-safe. */
    private static String sharedCompanyFolder(CompanySettings company) {
        // Mode 3 with "_": "My Shop." gives "My_Shop_". A name with nothing left after cleaning
        // falls back to co<id>.
        String name = sanitizeFileName(company.getName(), "_", 3);
        return isBlank(name) ? companyFolder(company.getUserId()) : name;
    }

    /**
     * True when shared (external) storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // MEDIA_MOUNTED alone means writable; a read-only mount fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when shared storage can at least be read (mounted, possibly read-only).
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * The app's storage root folder path (see appBaseDir): logos, shared print styles and
     * temporary files live under it.
     */
    public static String getExternalAppDir(Context context) {
        // Created on demand; mkdirs does nothing when the folder already exists.
        File dir = appBaseDir(context);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The folder chosen for app files in the settings (def_app_folder), or the storage root.
     */
    public static String getDefaultAppFolder(Context context) {
        // "" as the default sub-folder makes an unset preference resolve to the storage root.
        File dir = preferredDir(context, "def_app_folder", "");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The company's document folder, as a path relative to the shared-storage root (callers put
     * it under Environment.getExternalStorageDirectory()); it resolves into the app's own
     * storage folder.
     */
    public static String getAppFolder(Context context, long companyId) {
        File dir = new File(appBaseDir(context), companyFolder(companyId));
        // The shared root and its separator are cut off: <root>/Android/data/<pkg>/files/co3
        // becomes Android/data/<pkg>/files/co3.
        String root = Environment.getExternalStorageDirectory().getPath();
        String path = dir.getPath();
        if (path.startsWith(root + File.separator)) {
            return path.substring(root.length() + 1);
        }
        // A folder outside the shared root, such as the internal files folder, comes back as its
        // absolute path.
        return path;
    }

    /**
     * The company's attachment root (its pictures, logo and signatures live below it).
     */
    public static String getAttachmentDir(Context context, long companyId) {
        File dir = new File(appBaseDir(context), companyFolder(companyId));
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The folder of the company's item pictures.
     */
    public static String getItemsDir(Context context, CompanySettings company) {
        // Layout under the company folder: files/items for item pictures, files/signatures for
        // signatures, temp for mail bundles.
        File dir = new File(getAttachmentDir(context, company.getUserId()), "files" + File.separator + "items");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The folder of the company's signature images.
     */
    public static File getSignaturesDir(Context context, CompanySettings company) {
        File dir = new File(getAttachmentDir(context, company.getUserId()), "files" + File.separator + "signatures");
        dir.mkdirs();
        return dir;
    }

    /**
     * The path of the zip file that bundles a document's attachments for mailing.
     */
    public static String getAttachZipPath(Context context, CompanySettings company) {
        // A fixed file name, so each new bundle replaces the one before it.
        File dir = new File(getAttachmentDir(context, company.getUserId()), "temp");
        dir.mkdirs();
        return new File(dir, "attachments.zip").getPath();
    }

    /**
     * The folder of the app's database backups on storage (def_db_folder, or "databases" under
     * the storage root).
     */
    public static File getExternalDbFolder(Context context) {
        // Not created here, unlike the export and import folders.
        return preferredDir(context, "def_db_folder", "databases");
    }

    /**
     * The app's internal databases folder.
     */
    public static File getDatabasesDir(Context context) {
        // getDatabasePath resolves a name inside the app's databases folder; its parent is that
        // folder whether or not the database exists yet.
        return context.getDatabasePath("mobilebiz").getParentFile();
    }

    /**
     * The database backup folder of another edition of the app (same folder layout under that
     * edition's own storage folder), or null when it cannot be found.
     */
    private static File editionDbDir(Context context, String edition) {
        // Works from this app's own external files folder: <data>/<pkg>/files has <data> two
        // levels up.
        File own = context.getExternalFilesDir(null);
        if (own == null || own.getParentFile() == null || own.getParentFile().getParentFile() == null) {
            return null;
        }
        File dataRoot = own.getParentFile().getParentFile();
        // The sibling package folder with the edition suffix: <data>/<pkg>.pro/files/databases for
        // "pro". The path is only built, never checked for existence.
        return new File(dataRoot, context.getPackageName() + "." + edition + File.separator + "files" + File.separator + "databases");
    }

    /**
     * The database backup folder of the pro edition.
     */
    public static File getProDbDir(Context context) {
        return editionDbDir(context, "pro");
    }

    /**
     * The database backup folder of the trial edition.
     */
    public static File getTrialDbDir(Context context) {
        return editionDbDir(context, "trial");
    }

    /**
     * The export folder (def_export_folder, or "exports" under the storage root).
     */
    public static File getExportDir(Context context) {
        // Created on every call, so exports can be written at once.
        File dir = preferredDir(context, "def_export_folder", "exports");
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder for CSV report exports of the company.
     */
    public static File getCsvExportDir(Context context, CompanySettings company) {
        // Split by company and format: <exports>/co3/csv for company 3.
        File dir = new File(getExportDir(context), companyFolder(company.getUserId()) + File.separator + "csv");
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder for Excel report exports of the company.
     */
    public static File getExcelExportDir(Context context, CompanySettings company) {
        File dir = new File(getExportDir(context), companyFolder(company.getUserId()) + File.separator + "excel");
        dir.mkdirs();
        return dir;
    }

    /**
     * The import folder (def_import_folder, or "imports" under the storage root).
     */
    public static File getImportDir(Context context) {
        File dir = preferredDir(context, "def_import_folder", "imports");
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder where QuickBooks IIF files are looked for.
     */
    public static String getQbFolderPath(Context context, CompanySettings company) {
        // The company is not part of this path; every company uses <imports>/qb.
        return new File(getImportDir(context), "qb").getPath();
    }

    /**
     * The company's CSV folder on the shared (Dropbox) storage, such as "/Acme/csv".
     */
    public static String getSharedCsvPath(Context context, CompanySettings company) {
        // The path starts with '/' and uses '/' whatever the device's separator is.
        return "/" + sharedCompanyFolder(company) + "/csv";
    }

    /**
     * The company's database backup folder on the shared (Dropbox) storage.
     */
    public static String getSharedDbPath(Context context, CompanySettings company) {
        return "/" + sharedCompanyFolder(company) + "/databases";
    }

    /**
     * The company's QuickBooks folder on the shared (Dropbox) storage.
     */
    public static String getSharedQbPath(Context context, CompanySettings company) {
        return "/" + sharedCompanyFolder(company) + "/qb";
    }

    /**
     * The folder of the installed print styles (print templates), one sub-folder per style:
     * "shared/print/styles" under the app's storage root, where downloaded style archives are
     * unpacked.
     */
    public static File getPrintStylesDir(Context context) {
        File dir = new File(appBaseDir(context), "shared" + File.separator + "print" + File.separator + "styles");
        dir.mkdirs();
        return dir;
    }

    /**
     * The settings file of the default print style for sales documents.
     */
    public static String getTemplatePath(Context context) {
        // Style "001" is the sales default that installDefaultPrintStyle installs.
        return new File(getPrintStylesDir(context), "001" + File.separator + "template.xml").getPath();
    }

    /**
     * The settings file of the default print style that a document type gets while none is chosen
     * for it: the sales default.
     */
    public static String getTemplateXmlPath(Context context) {
        return getTemplatePath(context);
    }

    /**
     * Installs (or re-installs) the default print styles from the app's assets: the sales
     * template (assets templates/pdf/001/template-sales.html) and the payment template
     * (template-payment.html), each with its settings file. Settings already saved are kept. Each
     * style becomes the default of its document types that have none chosen yet.
     */
    public static void installDefaultPrintStyle(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each row holds the folder, the asset name, the print type, the display name, and the
        // comma-separated document types the style serves by default.
        String[][] styles = {
                {"001", "template-sales.html", "sales", "Default", "estimate,salesorder,invoice,cashsale,purchaseorder"},
                {"001-payment", "template-payment.html", "payment", "Default payment", "customerpayment"}};
        for (String[] style : styles) {
            File dir = new File(getPrintStylesDir(context), style[0]);
            dir.mkdirs();
            // A missing asset gives "", which is then written as an empty template.
            String html = readAsset(context, "templates/pdf/001/" + style[1]);
            // template.html and template-local.html are rewritten from the asset on every call, so
            // changes made to them on the device are replaced.
            writeText(new File(dir, "template.html"), html);
            writeText(new File(dir, "template-local.html"), html);
            File xml = new File(dir, "template.xml");
            // template.xml is created only when missing, so saved field values survive a
            // reinstall. Its lastupdated is today in yyyy-MM-dd form.
            if (!xml.exists()) {
                PrintTemplate template = new PrintTemplate(new ArrayList<com.obtanor.android.mobilebiz.ui.InputField>(),
                        new HashMap<String, ArrayList<String>>(), style[0], style[3], "", "", "",
                        formatDate(new Date()), "1", style[2], xml.getPath());
                exportTemplateXml(xml, template);
            }
            // Read back through parseTemplate, so the stored preference holds the same fields as
            // the file, whether it was just written or is older.
            PrintTemplate installed = parseTemplate(xml);
            for (String type : style[4].split(",")) {
                // A document type that already has a default chosen keeps it.
                if (PrintTemplateHelper.getDefaultTemplateKey(sp, type) == null) {
                    PrintTemplates.storeTemplatePref(context, sp, installed, type);
                }
            }
        }
    }

    /** Writes the text to the file as UTF-8, replacing it. */
    private static boolean writeText(File file, String text) {
        OutputStreamWriter writer = null;
        try {
            // The parent folder is created first; the file is replaced, not appended to.
            file.getParentFile().mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing flushes the writer's buffered text into the file.
            closeQuietly(writer);
        }
    }

    /** Closes the stream, ignoring errors. */
    private static void closeQuietly(java.io.Closeable closeable) {
        // Null is allowed, so a finally block can close a stream that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * The HTML of the customer statement document (assets
     * templates/pdf/statement-template.html).
     */
    public static String getStatementTemplatePath(Context context) {
        // Returns the asset's text, not a path; a missing asset gives "".
        return readAsset(context, "templates/pdf/statement-template.html");
    }

    /**
     * The HTML of one statement line (assets templates/pdf/statement-line-template.html).
     */
    public static String getStatementLineTemplatePath(Context context) {
        return readAsset(context, "templates/pdf/statement-line-template.html");
    }

    /**
     * Reads an e-mail template file (an absolute path, or a name in the "emailtemplates" folder
     * under the storage root); when it cannot be read the given body is returned.
     */
    public static String loadEmailTemplateFile(Context context, CompanySettings company, String templateFile,
                                               String body) {
        if (isBlank(templateFile)) {
            return body;
        }
        File file = new File(templateFile.trim());
        // A relative name is looked up in <storage root>/emailtemplates.
        if (!file.isAbsolute()) {
            file = new File(new File(appBaseDir(context), "emailtemplates"), templateFile.trim());
        }
        if (!file.canRead()) {
            return body;
        }
        String text = readFileText(file);
        // An empty file counts as unreadable, and the given body is returned.
        return isBlank(text) ? body : text;
    }

    /**
     * Reads a text file of the app's assets as UTF-8; a missing asset gives "".
     */
    public static String readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return readStreamToString(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStreamToString(InputStream in) {
        return readTextStream(in, "UTF-8");
    }

    /**
     * Reads the whole stream as text in the given character set and closes it; a read error
     * gives the text read so far.
     */
    public static String readTextStream(InputStream in, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // After a read error the bytes copied so far are still decoded and returned.
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        try {
            // An unknown charset name falls back to the platform's default charset.
            return out.toString(charset);
        } catch (UnsupportedEncodingException e) {
            return out.toString();
        }
    }

    /** Copies the stream into the other, without closing either. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // 8 KiB buffer; read returns -1 at the end, which ends the loop.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Reads a text file as UTF-8; a missing or unreadable file gives "".
     */
    public static String readFileText(File file) {
        if (file == null || !file.canRead()) {
            return "";
        }
        try {
            // readStreamToString closes the FileInputStream.
            return readStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads a text file line by line (line breaks become "\n"); a missing file gives "".
     */
    public static String readFileLines(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, which is caught below,
            // so the result is "".
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets '\n', the last one included, so "a\r\nb" gives "a\nb\n".
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * Writes the stream into the file (replacing it) and closes the stream. A file that can't be
     * opened throws; a read or write that fails part way deletes the partial file, so callers that
     * go on with the file find none.
     */
    public static void saveStreamToFile(InputStream in, File file) throws FileNotFoundException {
        OutputStream out = null;
        try {
            // Missing parent folders are created before the file is opened.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            copy(in, out);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // Closed before the delete, so no open stream still holds the file.
            closeQuietly(out);
            file.delete();
        } finally {
            // The input stream is closed on every path, whether the copy succeeded or failed.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Writes the stream into the file; true when all of it was written.
     */
    public static boolean copyStreamToFile(InputStream in, File file) {
        try {
            saveStreamToFile(in, file);
            // A failed copy has deleted its partial file, so exists() is false and the copy
            // reports failure.
            return file.exists();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file; true on success.
     */
    public static boolean copyFile(File source, File target) {
        try {
            // A missing source throws FileNotFoundException here, which is reported as false.
            return copyStreamToFile(new FileInputStream(source), target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a file, or a folder with everything in it, to the target path.
     */
    public static void copyFileOrDirectory(File source, File target) {
        if (source.isDirectory()) {
            target.mkdirs();
            // Children are copied one by one under the same names. A failure on one child does not
            // stop the others and is not reported.
            String[] children = source.list();
            for (int i = 0; children != null && i < children.length; i++) {
                copyFileOrDirectory(new File(source, children[i]), new File(target, children[i]));
            }
        } else {
            copyFile(source, target);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it; true when it is gone.
     */
    public static boolean deleteRecursively(File file) {
        // Nothing to delete counts as success.
        if (file == null || !file.exists()) {
            return true;
        }
        // The contents go first, because a folder that still holds entries cannot be deleted.
        // listFiles gives null for a plain file, which skips the loop.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        // Only the top deletion decides the result; a child that stayed makes it false.
        return file.delete();
    }

    /**
     * Empties a file (creating it when missing), so nothing of an earlier download remains.
     */
    public static void clearFile(File file) {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Opening with append false truncates the file to zero bytes, and creates it when
            // missing.
            new FileOutputStream(file, false).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The extension of a file name without the dot ("" when there is none).
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Text after the last dot: "a.tar.gz" gives "gz", "name." and "name" give "", and
        // ".hidden" gives "hidden".
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /**
     * A content address for the file that other apps may open (through the app's file provider,
     * authority "<package>.fileprovider").
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match the provider declared for the app, and the file must lie in a
        // folder the provider's paths expose; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Unpacks a zip file into the folder; entries that would land outside it are skipped. True
     * when the whole archive was read; a read or write failure throws.
     */
    public static Boolean unzipFile(File zipFile, String targetDir) throws IOException {
        File target = new File(targetDir);
        target.mkdirs();
        ZipInputStream zin = null;
        try {
            // The canonical target path with a separator added, so "/x/t/" rejects "/x/t2/a" as
            // well as "/x/a".
            String root = target.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // An entry named like "../a.txt" resolves to a canonical path outside the target
                // and is skipped.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made here for entries whose folders come later in the
                    // archive, or not at all.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        // copy reads only the current entry, since the zip stream reports the end
                        // of an entry as end of stream.
                        copy(zin, os);
                    } finally {
                        os.close();
                    }
                }
                zin.closeEntry();
            }
            // Never FALSE: every failure leaves through an exception.
            return Boolean.TRUE;
        } finally {
            closeQuietly(zin);
        }
    }

    /**
     * Reads an image and returns its bytes Base64-encoded (no line breaks), or null when it
     * cannot be read.
     */
    public static String encodeImageToBase64(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null for some providers; that counts as unreadable.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole image is held in memory before it is encoded.
            copy(in, out);
            // NO_WRAP leaves out line breaks, so the text can go straight into a data: URI or a
            // JSON value.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Print template settings files
    // ------------------------------------------------------------------------------------------

    /**
     * Reads a print style's settings file (template.xml beside its template.html). The format:
     * a root element "template" with the attributes id, name, description, author, email,
     * lastupdated, version and printtype; one "field" element per input with the attributes
     * key, category, description, label, required ("true"/"false"), valueifblank and inputtype,
     * holding its current value in a "value" element and its choices as "option" elements
     * (attributes value and label); and "values" elements (attribute key) holding lists of
     * "value" elements. The file may be any file of the style's folder (callers hold the path of
     * its output.html): the template.xml beside it is read. Returns null when that cannot be read.
     */
    public static PrintTemplate parseTemplate(File file) {
        // Whatever file is given, the template.xml beside it is read: .../001/output.html leads to
        // .../001/template.xml.
        file = file == null ? null : new File(file.getParentFile(), "template.xml");
        if (file == null || !file.canRead()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            // Header attributes in the fixed order id, name, description, author, email,
            // lastupdated, version, printtype; missing ones become "".
            String[] head = new String[8];
            ArrayList<InputField> items = new ArrayList<InputField>();
            Map<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
            // field holds the seven attributes of the open field element and is null between
            // fields; options and fieldValue belong to it.
            String[] field = null;
            ArrayList<ChoiceItem> options = null;
            String fieldValue = "";
            // valueList is non-null only inside a values element, which is how the end of a value
            // tells a list entry from a field's own value.
            ArrayList<String> valueList = null;
            // Text goes into one buffer that is cleared at every start tag, so a value's text is
            // read from its own element only.
            StringBuilder text = new StringBuilder();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text.setLength(0);
                    if ("template".equals(tag)) {
                        String[] names = {"id", "name", "description", "author", "email", "lastupdated", "version", "printtype"};
                        for (int i = 0; i < names.length; i++) {
                            head[i] = trimOrEmpty(parser.getAttributeValue(null, names[i]));
                        }
                    } else if ("field".equals(tag)) {
                        field = new String[]{attr(parser, "key"), attr(parser, "category"), attr(parser, "description"),
                                attr(parser, "label"), attr(parser, "required"), attr(parser, "valueifblank"), attr(parser, "inputtype")};
                        // A fresh option list and a blank value for each field, so nothing carries
                        // over from the previous field.
                        options = new ArrayList<ChoiceItem>();
                        fieldValue = "";
                    } else if ("option".equals(tag) && options != null) {
                        // Options are collected only inside a field; elsewhere they are ignored.
                        options.add(new ChoiceItem(attr(parser, "value"), attr(parser, "label")));
                    } else if ("values".equals(tag)) {
                        valueList = new ArrayList<String>();
                        // A repeated key replaces the earlier list in the map.
                        values.put(attr(parser, "key"), valueList);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // A text node can arrive in several events, hence append.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if ("value".equals(tag)) {
                        if (valueList != null) {
                            valueList.add(text.toString());
                        } else if (field != null) {
                            // Inside a field, the last value element sets the field's value.
                            fieldValue = text.toString();
                        }
                    } else if ("field".equals(tag) && field != null) {
                        // required is true only for "true" in any case; the option list is handed
                        // over as collected.
                        items.add(new InputField(field[0], field[1], field[2], fieldValue, field[3],
                                "true".equalsIgnoreCase(field[4]), field[5], field[6], options));
                        // Reset, so a value element between fields is not taken for the field just
                        // closed.
                        field = null;
                        options = null;
                    } else if ("values".equals(tag)) {
                        // Leaving a values element ends list collection, so later value elements
                        // belong to fields again.
                        valueList = null;
                    }
                }
                // Names, attributes and text are read before next() moves on, because the parser
                // describes only the current event.
                event = parser.next();
            }
            return new PrintTemplate(items, values, head[0], head[1], head[2], head[3], head[4], head[5], head[6],
                    head[7], file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** An attribute of the current element, or "". */
    private static String attr(XmlPullParser parser, String name) {
        return trimOrEmpty(parser.getAttributeValue(null, name));
    }

    /**
     * Writes a print style's settings (with the current field values) to its settings file, in
     * the format parseTemplate reads.
     */
    public static void exportTemplateXml(File file, PrintTemplate template) {
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
            xml.setOutput(out, "UTF-8");
            // Declares UTF-8 and standalone="yes", the encoding parseTemplate reads with.
            xml.startDocument("UTF-8", Boolean.TRUE);
            xml.startTag(null, "template");
            String[] names = {"id", "name", "description", "author", "email", "lastupdated", "version", "printtype"};
            String[] head = {template.id, template.name, template.description, template.author, template.email,
                    template.lastUpdated, template.version, template.printType};
            for (int i = 0; i < names.length; i++) {
                // Header attributes are trimmed and null becomes "", matching the trimming
                // parseTemplate does on reading.
                xml.attribute(null, names[i], trimOrEmpty(head[i]));
            }
            for (int i = 0; template.items != null && i < template.items.size(); i++) {
                InputField item = template.items.get(i);
                xml.startTag(null, "field");
                xml.attribute(null, "key", trimOrEmpty(item.key));
                xml.attribute(null, "category", trimOrEmpty(item.category));
                xml.attribute(null, "description", trimOrEmpty(item.description));
                xml.attribute(null, "label", trimOrEmpty(item.label));
                // Written as "true" or "false", which parseTemplate reads back with
                // equalsIgnoreCase.
                xml.attribute(null, "required", String.valueOf(item.required));
                xml.attribute(null, "valueifblank", trimOrEmpty(item.valueIfBlank));
                xml.attribute(null, "inputtype", trimOrEmpty(item.inputType));
                // Each field writes exactly one value element, even when blank, so its value
                // survives the round trip.
                xml.startTag(null, "value");
                // The value text is not trimmed, unlike the attributes; the serializer escapes &,
                // < and >.
                xml.text(item.value == null ? "" : item.value);
                xml.endTag(null, "value");
                for (int j = 0; item.options != null && j < item.options.size(); j++) {
                    xml.startTag(null, "option");
                    xml.attribute(null, "value", trimOrEmpty(item.options.get(j).value));
                    xml.attribute(null, "label", trimOrEmpty(item.options.get(j).label));
                    xml.endTag(null, "option");
                }
                xml.endTag(null, "field");
            }
            if (template.values != null) {
                // HashMap order decides the order of the values elements in the file;
                // parseTemplate stores them by key, so the order does not matter.
                for (Map.Entry<String, ArrayList<String>> entry : template.values.entrySet()) {
                    xml.startTag(null, "values");
                    xml.attribute(null, "key", trimOrEmpty(entry.getKey()));
                    for (String v : entry.getValue()) {
                        xml.startTag(null, "value");
                        xml.text(v == null ? "" : v);
                        xml.endTag(null, "value");
                    }
                    xml.endTag(null, "values");
                }
            }
            xml.endTag(null, "template");
            xml.endDocument();
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Report criteria (the JSON the filter classes read) and SQL helpers
    // ------------------------------------------------------------------------------------------

    /** Puts a comma-separated value into the criteria as a JSON array (blank gives none). */
    private static void putList(JSONObject json, String key, String commaValues) throws JSONException {
        if (isBlank(commaValues)) {
            return;
        }
        JSONArray array = new JSONArray();
        // "a, ,b" gives ["a","b"]: items are trimmed and blank ones dropped.
        for (String v : commaValues.split(",")) {
            if (isNotBlank(v)) {
                array.put(v.trim());
            }
        }
        // put replaces any list the key already held.
        json.put(key, array);
    }

    /** Parses criteria JSON, giving an empty object for blank or broken text. */
    private static JSONObject criteriaOf(String json) {
        if (isNotBlank(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Broken base text is discarded, so the defaults are built on an empty object.
        return new JSONObject();
    }

    /**
     * Builds report criteria in the JSON form the filters read (each key holds a list): the
     * record types, the status ids, the transaction-date range key, the first sort and the
     * columns, each a comma-separated value (blank ones are left out).
     */
    private static String criteria(String base, String types, String statuses, String tranDate, String sort1, String cols) {
        JSONObject json = criteriaOf(base);
        try {
            // A null or blank argument leaves the base's key untouched, and a given one replaces
            // it. Types "invoice,cashsale" and tranDate "mtd" give "type":["invoice","cashsale"]
            // and "trandate":["mtd"].
            putList(json, "type", types);
            putList(json, "status", statuses);
            putList(json, "trandate", tranDate);
            putList(json, "sort1", sort1);
            putList(json, "cols", cols);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Default criteria of the sales register: invoices and cash sales of this month, newest
     * first.
     */
    public static String getDefaultFilter() {
        return criteria(null, "invoice,cashsale", null, "mtd", "tnxdate desc", null);
    }

    /**
     * Default criteria of the purchase register: purchase orders of this month, newest first.
     */
    public static String getDefaultBaseFolder() {
        return criteria(null, "purchaseorder", null, "mtd", "tnxdate desc", null);
    }

    /**
     * The default purchase-register filter of the company: the register defaults limited to
     * the company's purchase-order statuses (pending receipt to fully billed, and the payment
     * states).
     */
    public static com.obtanor.android.mobilebiz.ui.ReportFilter buildDefaultFilter(BizDatabase db, long companyId) {
        com.obtanor.android.mobilebiz.ui.ReportFilter filter = new com.obtanor.android.mobilebiz.ui.ReportFilter(getDefaultBaseFolder());
        // The status ids of the listed status types for the company, joined with commas, become
        // the filter's statuses.
        filter.setStatus(joinList(db.getStatusIdsByType(companyId, new int[]{21, 22, 23, 24, 25, 26, 37, 38, 39}), ","));
        return filter;
    }

    /**
     * The criteria text of a filter (its JSON).
     */
    public static String filterToCriteria(com.obtanor.android.mobilebiz.ui.ReportFilter filter) {
        return filter == null ? "" : filter.toJson();
    }

    /**
     * Default criteria of a transaction list of one type (all of that type, newest first).
     */
    public static String buildTransactionListQuery(String type) {
        // A null type leaves out the type key, so the list is not limited by type.
        return criteria(null, type, null, null, "trandate desc", null);
    }

    /**
     * Default criteria of the customer profitability report: invoices and cash sales of this
     * month, most profitable first.
     */
    public static String buildSalesSearchCriteria() {
        return criteria(null, "invoice,cashsale", null, "mtd", "totalprofit desc", null);
    }

    /**
     * Default criteria of the items-sold (profitability) report: invoices and cash sales of this
     * month, most profitable first; the given custom-field columns are the report's extra
     * columns (also searched by keyword).
     */
    public static String buildProfitQuery(String extraColumns) {
        return criteria(null, "invoice,cashsale", null, "mtd", "profit desc", extraColumns);
    }

    /**
     * Default criteria of the items-sold details report: invoice and cash-sale lines of this
     * month, newest first; the given custom-field columns are the report's extra columns.
     */
    public static String buildSalesItemQuery(String extraColumns) {
        return criteria(null, "invoice,cashsale", null, "mtd", "tnx_date desc", extraColumns);
    }

    /**
     * Default criteria of the item inventory report: active stocked items by name; the given
     * custom-field columns are the report's extra columns.
     */
    public static String buildInventoryQuery(String extraColumns) {
        // The inventory defaults add item type 1 and isinactive false, as one-item lists, to the
        // sort and columns already set.
        JSONObject json = criteriaOf(criteria(null, null, null, null, "itemid asc", extraColumns));
        try {
            putList(json, "itemtype", "1");
            putList(json, "isinactive", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Criteria of the out-of-stock report: the inventory defaults limited to items with nothing
     * available for sale.
     */
    public static String buildItemQuery(String extraColumns) {
        JSONObject json = criteriaOf(buildInventoryQuery(extraColumns));
        try {
            // "<=0" is a comparison stored as text in a one-item list, for the filter to apply to
            // the available quantity.
            putList(json, "available_compare", "<=0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Turns report criteria into payments-register criteria: the payments against the documents
     * the criteria select, newest first (the document types, statuses and period of the given
     * criteria are kept; null starts from this month).
     */
    public static String buildPaymentsQuery(String base) {
        JSONObject json = criteriaOf(base);
        // The source's sort would name document columns, so it is removed and the payment-date
        // sort takes its place.
        json.remove("sort1");
        // A period in the source is kept; "mtd" is added only when there is none.
        return criteria(json.toString(), null, null, json.has("trandate") ? null : "mtd", "paydate desc", null);
    }

    /** Status types whose sales count as made (the states after approval, not void). */
    private static final int[] COUNTED_SALE_STATUSES = {6, 5, 4, 10, 12, 11};

    /**
     * Default criteria of the monthly tax report of the company: invoices and cash sales with a
     * counted status, this year, oldest first.
     */
    public static String buildTaxReportQuery(BizDatabase db, long companyId) {
        String statuses = joinList(db.getStatusIdsByType(companyId, COUNTED_SALE_STATUSES), ",");
        return criteria(null, "invoice,cashsale", statuses, "ytd", "trandate asc", null);
    }

    /**
     * As buildTaxReportQuery, reading the statuses straight from the database (all companies'
     * when the company is null).
     */
    public static String buildTaxReportQueryForDb(SQLiteDatabase db, Long companyId) {
        // Only the constant status types are joined into the SQL; the company id is bound as an
        // argument. del!=1 leaves out deleted statuses.
        StringBuilder where = new StringBuilder("del!=1 and type in (" + joinInts(COUNTED_SALE_STATUSES, ",") + ")");
        String[] args = null;
        // A null company reads the statuses of every company.
        if (companyId != null) {
            where.append(" and statcompany=?");
            args = new String[]{String.valueOf(companyId)};
        }
        List<Object> ids = new ArrayList<Object>();
        Cursor c = db.query("status", new String[]{"_id"}, where.toString(), args, null, null, null);
        try {
            while (c.moveToNext()) {
                // Column 0 is _id, the only column selected.
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return criteria(null, "invoice,cashsale", joinList(ids, ","), "ytd", "trandate asc", null);
    }

    /**
     * The template language of a company (the language of its co_tpl_lang setting, or of its
     * locale), "en" when neither is set.
     */
    public static String getTemplateLanguage(SQLiteDatabase db, String companyId) {
        // The company's own template-language setting wins over its locale.
        Cursor c = db.query("prefs", new String[]{"p_value"}, "p_co=? and p_key=?",
                new String[]{companyId, "co_tpl_lang"}, null, null, null);
        try {
            // A blank stored value counts as unset and falls through to the locale.
            if (c.moveToFirst() && isNotBlank(c.getString(0))) {
                return c.getString(0).trim();
            }
        } finally {
            c.close();
        }
        c = db.query("company", new String[]{"co_locale"}, "_id=?", new String[]{companyId}, null, null, null);
        try {
            if (c.moveToFirst() && isNotBlank(c.getString(0))) {
                // Only the language part of the locale is used: "fr_CA" gives "fr".
                return getLanguageCode(c.getString(0));
            }
        } finally {
            c.close();
        }
        return "en";
    }

    /**
     * Doubles the single quotes of a value for a SQL text literal (null gives "").
     */
    public static String escapeSql(String value) {
        // "it's" becomes "it''s". Only quotes change, so the result fits inside single-quoted SQL
        // literals, not identifiers or LIKE patterns.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * A SQL text literal of the value: escaped and in single quotes.
     */
    public static String quoteSqlString(String value) {
        return "'" + escapeSql(value) + "'";
    }

    /** The comma-separated column names of the custom fields in the cursor (no repeats). */
    private static String joinColumns(Cursor fields) {
        // LinkedHashSet drops repeats and keeps the order in which columns first appear.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        try {
            if (fields.moveToFirst()) {
                do {
                    String col = getStringColumn(fields, "cf_col");
                    if (isNotBlank(col)) {
                        names.add(col.trim());
                    }
                } while (fields.moveToNext());
            }
        } finally {
            // The cursor is used up and closed here, so callers pass a fresh one.
            fields.close();
        }
        return joinList(names, ",");
    }

    /** Sales and purchase types that carry transaction custom fields. */
    private static final String[] CUSTOM_FIELD_TYPES = {"estimate", "salesorder", "cashsale", "invoice", "purchaseorder",
            "itemreceipt", "vendorbill"};

    /**
     * The column names of the company's active transaction-line custom fields, comma-separated.
     */
    public static String joinItemNames(BizDatabase db, long companyId) {
        // Subtype 2 is document lines, taken across all CUSTOM_FIELD_TYPES.
        return joinColumns(db.queryCustomFieldsFiltered(2, CUSTOM_FIELD_TYPES, null, true, companyId));
    }

    /**
     * The column names of the company's item custom fields, comma-separated.
     */
    public static String joinItemNames2(BizDatabase db, long companyId) {
        // Subtype 4 is the item field kind, the same one openItemCustomList opens.
        return joinColumns(db.getCustomFields("item", 4, companyId));
    }

    /**
     * The column names of the company's project custom fields, comma-separated.
     */
    public static String joinItemNames3(BizDatabase db, long companyId) {
        // Subtype 6 is the project field kind, as in openProjectCustomList.
        return joinColumns(db.getCustomFields("project", 6, companyId));
    }

    /**
     * The column names of the company's customer custom fields, comma-separated.
     */
    public static String joinRecordNames(BizDatabase db, long companyId) {
        // Subtype 3 covers contacts; the owner type "customer" narrows it to customers.
        return joinColumns(db.getCustomFields("customer", 3, companyId));
    }

    /**
     * The column names of the company's active transaction (header) custom fields,
     * comma-separated.
     */
    public static String buildItemNameList(BizDatabase db, long companyId) {
        // Subtype 1 is document bodies (headers).
        return joinColumns(db.queryCustomFieldsFiltered(1, CUSTOM_FIELD_TYPES, null, true, companyId));
    }

    /** Adds each custom field of the cursor as a placeholder with the prefix. */
    private static void addFieldTags(List<String> tags, String prefix, Cursor fields) {
        try {
            if (fields.moveToFirst()) {
                do {
                    String col = getStringColumn(fields, "cf_col");
                    if (isNotBlank(col)) {
                        // Locale.US upper-casing keeps "i" as "I" under a Turkish device locale.
                        // The prefix "ITEM." with column "cf_color" gives "ITEM.CF_COLOR".
                        tags.add(prefix + col.trim().toUpperCase(Locale.US));
                    }
                } while (fields.moveToNext());
            }
        } finally {
            fields.close();
        }
    }

    /**
     * The placeholders (without braces) a template part may use, with the company's custom
     * fields: 1 statement, 2 customer custom fields (statement extras), 4 line-item columns, 5
     * company address, 6 document blocks, 8 totals; any other kind lists the document
     * placeholders.
     */
    public static String[] getTemplateFields(BizDatabase db, long companyId, int kind) {
        List<String> tags = new ArrayList<String>();
        String[] company = {"COMPANY.NAME", "COMPANY.ADDRESS", "COMPANY.PHONE", "COMPANY.EMAIL", "COMPANY.WEBSITE",
                "COMPANY.SLOGAN", "COMPANY.CURRENCY", "COMPANY.LOGO"};
        String[] customer = {"CUSTOMER.NAME", "CUSTOMER.ADDRESS", "CUSTOMER.ADDR1", "CUSTOMER.ADDR2", "CUSTOMER.CITY",
                "CUSTOMER.STATE", "CUSTOMER.ZIP", "CUSTOMER.COUNTRY", "CUSTOMER.PHONE", "CUSTOMER.EMAIL", "CUSTOMER.DUE",
                "CUSTOMER.PAID", "CUSTOMER.BALANCE"};
        String[] totals = {"TNX.GROSS", "TNX.DISCOUNT", "TNX.DISCPCT", "TNX.DISCOUNTOTAL", "TNX.SHIPPING", "TNX.TAXLABEL",
                "TNX.TAXRATE", "TNX.TAX", "TNX.TAX2LABEL", "TNX.TAX2RATE", "TNX.TAX2", "TNX.TOTAL", "TNX.PAID",
                "TNX.BALANCE", "TNX.DUE", "TNX.TOTALQTY", "TNX.COST"};
        String[] document = {"TNX.TYPE", "TNX.NO", "TNX.TRANID", "TNX.TRANDATE", "TNX.DUEDATE", "TNX.TERMDAYS",
                "TNX.STATUS", "TNX.CUSTOMER", "TNX.BILLTO", "TNX.SHIPTO", "TNX.MEMO", "TNX.NOTES", "TNX.TAXCODE",
                "TNX.TAXABLE", "TNX.CREATEDFROM", "TNX.CREATEDBY", "TNX.UPDATEDBY", "TNX.DATECREATED", "TNX.LASTUPDATED",
                "TNX.SIGNATURE", "TNX.SIGNEDBY", "TNX.SIGNDATE", "TNX.SIGNTEXT", "TNX.WATERMARK", "TNX.PAYMENTS",
                "PROJ.NAME", "PROJ.DESC", "PROJ.STATUS", "PROJ.STARTDATE", "PROJ.ENDDATE", "PROJ.BILLADDRESS",
                "PROJ.SHIPADDRESS", "PROJ.CONTACTNAME", "PROJ.CONTACTPHONE", "PROJ.CONTACTEMAIL", "USER.NAME",
                "USER.FNAME", "USER.LNAME"};
        // Kinds 3 and 7, and any other kind not listed, fall through to the document placeholders.
        switch (kind) {
            case 1:
                java.util.Collections.addAll(tags, "STATEMENT.DATE", "STATEMENT.FROMDATE", "STATEMENT.TODATE",
                        "STATEMENT.CUSTOMER", "STATEMENT.BEGINBALANCE", "STATEMENT.CHARGES", "STATEMENT.CREDITS",
                        "STATEMENT.BALANCE");
                java.util.Collections.addAll(tags, customer);
                java.util.Collections.addAll(tags, company);
                break;
            case 2:
                // Kind 2 lists only the customer custom fields, none of the fixed placeholders.
                addFieldTags(tags, "CUSTOMER.", db.getCustomFields("customer", 3, companyId));
                break;
            case 4:
                java.util.Collections.addAll(tags, "LINE.NO", "LINE.ITEM", "LINE.DESC", "LINE.QTY", "LINE.UNITS",
                        "LINE.PRICE", "LINE.PRICELEVEL", "LINE.PRICELEVELPCT", "LINE.DISCOUNT", "LINE.GROSS", "LINE.TAX",
                        "LINE.NET", "LINE.COST", "ITEM.NAME", "ITEM.DESC", "ITEM.CATEGORY", "ITEM.PRICE", "ITEM.COST",
                        "ITEM.UNITS", "ITEM.BARCODE", "ITEM.TAXABLE", "ITEM.ONHAND", "ITEM.AVAILABLEQTY");
                addFieldTags(tags, "ITEM.", db.getCustomFields("item", 4, companyId));
                // Line custom fields come only from the sales types; purchase-order line fields
                // are not listed.
                addFieldTags(tags, "LINE.", db.queryCustomFieldsFiltered(2,
                        new String[]{"estimate", "salesorder", "cashsale", "invoice"}, null, true, companyId));
                break;
            case 5:
                java.util.Collections.addAll(tags, company);
                addFieldTags(tags, "COMPANY.", db.getCustomFields("company", 7, companyId));
                break;
            case 8:
                java.util.Collections.addAll(tags, totals);
                break;
            default:
                java.util.Collections.addAll(tags, document);
                java.util.Collections.addAll(tags, customer);
                java.util.Collections.addAll(tags, company);
                // Header custom fields get the TNX. prefix; vendor bills are included but item
                // receipts are not.
                addFieldTags(tags, "TNX.", db.queryCustomFieldsFiltered(1,
                        new String[]{"estimate", "salesorder", "cashsale", "invoice", "purchaseorder", "vendorbill"}, null, true, companyId));
                addFieldTags(tags, "CUSTOMER.", db.getCustomFields("customer", 3, companyId));
                addFieldTags(tags, "PROJ.", db.getCustomFields("project", 6, companyId));
                addFieldTags(tags, "COMPANY.", db.getCustomFields("company", 7, companyId));
                break;
        }
        // The array keeps the order of adding: fixed tags first, then custom fields.
        return tags.toArray(new String[tags.size()]);
    }

    /**
     * The transactions a line can be copied to: the company's other live (not deleted, not
     * memorized) transactions of the same side (sales or purchases) as the given one, newest
     * first, each with its number, type, date, amount and customer or vendor name.
     */
    public static Cursor buildTransactionLinesQuery(BizDatabase db, long companyId, long transactionId) {
        // The transaction id is bound twice: once to leave out the source itself, once in the
        // subquery that reads its type. SQLite gives 1 or 0 for a comparison, so equal results
        // mean the same side, both purchase orders or both not. A source id with no row makes the
        // subquery NULL, and no rows come back.
        return db.getDatabase().rawQuery("select t._id as _id, t.tranid as tranid, t.trantype as trantype,"
                + " t.trandate as trandate, t.tranamount as tranamount, e.entityid as entityid"
                + " from transactions t left join entity e on (e._id=t.entity)"
                + " where t.trancompany=? and t._id<>? and t.del!=1 and t.tranmemorize!=1"
                + " and ((t.trantype='purchaseorder') = (select s.trantype='purchaseorder' from transactions s where s._id=?))"
                + " order by t.trandate desc, t._id desc",
                new String[]{String.valueOf(companyId), String.valueOf(transactionId), String.valueOf(transactionId)});
    }

    // ------------------------------------------------------------------------------------------
    // Type codes, labels and predicates
    // ------------------------------------------------------------------------------------------

    /**
     * The one-letter code of a transaction type used in company setting keys (estimate q, sales
     * order o, invoice i, cash sale c, purchase order p); other types are returned as they are.
     */
    public static String transactionTypeToCode(String type) {
        // A null type matches nothing and comes back as null.
        for (String[] pair : TYPE_CODES) {
            if (pair[0].equals(type)) {
                return pair[1];
            }
        }
        return type;
    }

    /**
     * The transaction type of a one-letter setting code (the inverse of transactionTypeToCode);
     * other codes are returned as they are.
     */
    public static String codeToTransactionType(String code) {
        // "i" gives "invoice"; an unknown code such as "x" comes back as "x".
        for (String[] pair : TYPE_CODES) {
            if (pair[1].equals(code)) {
                return pair[0];
            }
        }
        return code;
    }

    /** Record types and the string resource of their label. */
    private static int labelRes(String type) {
        if ("estimate".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.quote;
        } else if ("salesorder".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.salesorder;
        } else if ("cashsale".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.cashsale;
        } else if ("invoice".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.invoice;
        } else if ("customerpayment".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.payment;
        } else if ("customer".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.statement;
        } else if ("purchaseorder".equals(type)) {
            return com.obtanor.android.mobilebiz.R.string.purchaseorder;
        }
        // 0 marks a type with no label resource, and callers test for it.
        return 0;
    }

    /** Record types without a label resource, with their display names (also their codes' words). */
    private static final String[][] OTHER_TYPE_LABELS = {
            {"itemreceipt", "Item Receipt"}, {"vendorbill", "Vendor Bill"}, {"vendorpayment", "Vendor Payment"}};

    /**
     * The display label of a record type (estimate shows as quote, customerpayment as payment,
     * customer as statement); an unknown type is returned as it is.
     */
    public static String getTransactionLabel(Context context, String type) {
        int res = labelRes(type);
        if (res != 0) {
            return context.getString(res);
        }
        // Types without a resource use fixed English labels.
        for (String[] pair : OTHER_TYPE_LABELS) {
            if (pair[0].equals(type)) {
                return pair[1];
            }
        }
        // An unknown type is shown as its trimmed code; null gives "".
        return trimOrEmpty(type);
    }

    /**
     * The record type of a display label (the inverse of getTransactionLabel); an unknown label
     * gives the label in lower case without spaces.
     */
    public static String getRecordTypeCode(Context context, String label) {
        String[] types = {"estimate", "salesorder", "cashsale", "invoice", "customerpayment", "customer", "purchaseorder"};
        for (String type : types) {
            // Labels are compared in the current language, ignoring case, so whatever
            // getTransactionLabel shows reads back to its type.
            if (context.getString(labelRes(type)).equalsIgnoreCase(trimOrEmpty(label))) {
                return type;
            }
        }
        for (String[] pair : OTHER_TYPE_LABELS) {
            if (pair[1].equalsIgnoreCase(trimOrEmpty(label))) {
                return pair[0];
            }
        }
        // The fallback turns "Credit Memo" into "creditmemo".
        return trimOrEmpty(label).replace(" ", "").toLowerCase(Locale.US);
    }

    /**
     * The name of the default text-message template of a record type, such as "Invoice SMS".
     */
    public static String getDefaultTemplateName(Context context, String type) {
        return getTransactionLabel(context, type) + " " + context.getString(com.obtanor.android.mobilebiz.R.string.templatetype_sms);
    }

    /**
     * Adds the default e-mail templates of a company (et_type 1) for every record type a template
     * applies to, named after the record type and filled with the document's placeholders. With
     * forUpdate, a record type that already has an e-mail template in the company's template
     * language is skipped. The rows are written here through parameterized inserts, so no statement
     * is left for the caller to run: the returned array is empty.
     */
    public static String[] getTemplateSqlStatements(Context context, SQLiteDatabase db, String table,
            String companyId, boolean forUpdate) {
        // One language and one timestamp serve every row inserted in this call.
        String lang = getTemplateLanguage(db, companyId);
        long now = System.currentTimeMillis();
        String[] types = {"estimate", "salesorder", "invoice", "cashsale", "customerpayment", "customer",
                "purchaseorder"};
        for (String type : types) {
            if (forUpdate) {
                // With forUpdate, a type that already has an e-mail template (et_type 1) in this
                // language is left alone, so running again adds only the missing ones.
                Cursor c = db.query(table, new String[]{"_id"}, "et_company=? and et_applyto=? and et_type=1 and et_lang=?",
                        new String[]{companyId, type, lang}, null, null, null);
                boolean exists = c.moveToFirst();
                c.close();
                if (exists) {
                    continue;
                }
            }
            ContentValues values = new ContentValues();
            // The name joins the type's label with the templatetype_email string.
            values.put("et_name", getTransactionLabel(context, type) + " "
                    + context.getString(com.obtanor.android.mobilebiz.R.string.templatetype_email));
            values.put("et_applyto", type);
            values.put("et_type", 1);
            values.put("et_isdefault", 1);
            values.put("et_ishtml", 0);
            // Payments and statements have their own title placeholders; every other type gets
            // "{TNX.TYPE}#{TNX.NO}".
            values.put("et_title", isCustomerPayment(type) ? "{PAY.TYPE}#{PAY.NO}"
                    : "customer".equals(type) ? "{STATEMENT} {CUSTOMER.NAME}" : "{TNX.TYPE}#{TNX.NO}");
            // The body is the same placeholder text that getSmsTemplate gives for text messages.
            values.put("et_body", getSmsTemplate(context, null, type));
            values.put("datecreated", now);
            values.put("lastupdated", now);
            // companyId must be a decimal number; otherwise Long.parseLong throws
            // NumberFormatException.
            values.put("et_company", Long.parseLong(companyId));
            values.put("et_lang", lang);
            db.insert(table, null, values);
        }
        // Always empty: the rows are already inserted.
        return new String[0];
    }

    /** The default e-mail templates of a new company; see getTemplateSqlStatements. */
    public static String[] getTemplateSql(Context context, SQLiteDatabase db, String table, String companyId) {
        return getTemplateSqlStatements(context, db, table, companyId, false);
    }

    /**
     * The default text-message body of a record type, in template placeholders: the company,
     * the document number (tranid, which carries the type's prefix), date and total, plus the
     * due date and balance for invoices; for payments, the payment's number, date and amount; for
     * statements (customer), the customer, today's date and the statement's balance.
     */
    public static String getSmsTemplate(Context context, CompanySettings settings, String type) {
        if (isCustomerPayment(type)) {
            return "{COMPANY.NAME}: {PAY.TRANID} {PAY.DATE} {PAY.AMOUNT}";
        }
        if ("customer".equals(type)) {
            return "{COMPANY.NAME}: {CUSTOMER.NAME} {TODAY.DATE} {STATEMENT.BALANCE}";
        }
        // An invoice also gets its due date and balance; other documents end at the total.
        String body = "{COMPANY.NAME}: {TNX.TRANID} {TNX.TRANDATE} {TNX.TOTAL}";
        if (isInvoice(type)) {
            body += " {TNX.DUEDATE} {TNX.BALANCE}";
        }
        return body;
    }

    /** True for an estimate (quote). */
    public static boolean isEstimate(String type) {
        return "estimate".equals(type);
    }

    /** True for a sales order. */
    public static boolean isSalesOrder(String type) {
        return "salesorder".equals(type);
    }

    /** True for an invoice. */
    public static boolean isInvoice(String type) {
        return "invoice".equals(type);
    }

    /** True for a cash sale. */
    public static boolean isCashSale(String type) {
        return "cashsale".equals(type);
    }

    /** True for a customer payment. */
    public static boolean isCustomerPayment(String type) {
        return "customerpayment".equals(type);
    }

    /** True for a purchase order. */
    public static boolean isPurchaseOrder(String type) {
        return "purchaseorder".equals(type);
    }

    /** True for an item receipt. */
    public static boolean isItemReceipt(String type) {
        return "itemreceipt".equals(type);
    }

    /** True for a sales-side record: estimate, sales order, invoice, cash sale or payment. */
    public static boolean isSaleType(String type) {
        return isEstimate(type) || isSalesOrder(type) || isInvoice(type) || isCashSale(type) || isCustomerPayment(type);
    }

    /** True for a purchase-side record: purchase order, item receipt, vendor bill or payment. */
    public static boolean isPurchaseType(String type) {
        return isPurchaseOrder(type) || isItemReceipt(type) || "vendorbill".equals(type) || "vendorpayment".equals(type);
    }

    /**
     * The tax type of a transaction: 1 (no tax) when it is not taxable, 2 (one tax) when it is
     * taxable but has no tax type, otherwise its tax type (2 one tax, 3 two taxes, 4 compound).
     */
    public static int resolveDefaultValue(boolean taxable, int taxType) {
        // (false, 3) gives 1; (true, 0) and (true, 1) give 2; (true, 4) gives 4.
        if (!taxable) {
            return 1;
        }
        return taxType <= 1 ? 2 : taxType;
    }

    /**
     * The label of a tax type (1 no tax, 2 one tax, 3 two taxes, 4 two taxes compounded).
     */
    public static String getTaxTypeLabel(Context context, int taxType) {
        switch (taxType) {
            case 2:
                return context.getString(com.obtanor.android.mobilebiz.R.string.taxtype_one_tax);
            case 3:
                return context.getString(com.obtanor.android.mobilebiz.R.string.taxtype_two_tax);
            case 4:
                return context.getString(com.obtanor.android.mobilebiz.R.string.taxtype_two_tax_plus);
            default:
                return context.getString(com.obtanor.android.mobilebiz.R.string.taxtype_no_tax);
        }
    }

    /**
     * The label of a recurring-transaction frequency (1 never, 2 daily, 3 weekly, 4 every 2
     * weeks, 5 every 2 months, 6 every 4 weeks, 7 monthly, 8 quarterly, 9 every 2 years, 10
     * annually); an unknown code gives its number.
     */
    public static String getFrequencyLabel(Context context, int frequency) {
        // Index 0 is a placeholder so that the frequency codes index the array directly; 1 to 10
        // are valid, and 11 gives "11".
        int[] res = {0, com.obtanor.android.mobilebiz.R.string.memorize_freq_never,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_daily,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_weekly,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_every2weeks,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_2months,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_every4weeks,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_monthly,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_quarterly,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_2yearly,
                com.obtanor.android.mobilebiz.R.string.memorize_freq_annually};
        return frequency > 0 && frequency < res.length ? context.getString(res[frequency]) : String.valueOf(frequency);
    }

    /**
     * The label of a recurring-transaction action (1 remind, 2 don't remind, 3 enter
     * automatically); an unknown code gives its number.
     */
    public static String getReminderLabel(Context context, int action) {
        switch (action) {
            case 1:
                return context.getString(com.obtanor.android.mobilebiz.R.string.memorize_action_remind);
            case 2:
                return context.getString(com.obtanor.android.mobilebiz.R.string.memorize_action_dontremind);
            case 3:
                return context.getString(com.obtanor.android.mobilebiz.R.string.memorize_action_autoenter);
            default:
                return String.valueOf(action);
        }
    }

    /** Item types and the names they have in exported files and report columns. */
    private static final String[][] ITEM_TYPE_NAMES = {
            {"0", "Non Inventory"}, {"1", "Inventory"}, {"2", "Service"}, {"4", "Shipping"}, {"5", "Description"}};

    /**
     * The name of an item type as exported files write it (0 Non Inventory, 1 Inventory, 2
     * Service, 4 Shipping, 5 Description); another type gives its number.
     */
    public static String getItemTypeName(int itemType) {
        // Compared as text, so type 3, which has no entry, gives "3".
        for (String[] pair : ITEM_TYPE_NAMES) {
            if (pair[0].equals(String.valueOf(itemType))) {
                return pair[1];
            }
        }
        return String.valueOf(itemType);
    }

    /**
     * The item type number of an imported type value: a type name (any case) or a number; an
     * unknown name gives 0 (non-inventory).
     */
    public static String formatItemType(String value) {
        String v = trimOrEmpty(value);
        // Digits are returned as they are, known type or not: "7" gives "7".
        if (v.matches("\\d+")) {
            return v;
        }
        for (String[] pair : ITEM_TYPE_NAMES) {
            // Names match ignoring case and spaces: "noninventory" and "NON INVENTORY" both give
            // "0".
            if (pair[1].equalsIgnoreCase(v) || pair[1].replace(" ", "").equalsIgnoreCase(v.replace(" ", ""))) {
                return pair[0];
            }
        }
        // An unknown name gives "0" rather than an error, so an import never stops on the type
        // column.
        return "0";
    }

    /**
     * The display label of an item type, from the item type lists of the resources; an unknown
     * type gives its export name.
     */
    public static String getItemTypeLabel(Context context, int itemType) {
        // The two arrays are parallel, labels[i] showing values[i]; the loop stops at the shorter
        // one.
        String[] labels = context.getResources().getStringArray(com.obtanor.android.mobilebiz.R.array.entries_list_itemtypes);
        String[] values = context.getResources().getStringArray(com.obtanor.android.mobilebiz.R.array.entryvalues_list_itemtypes);
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (values[i].trim().equals(String.valueOf(itemType))) {
                return labels[i];
            }
        }
        return getItemTypeName(itemType);
    }

    /**
     * The item type number of a display label, from the item type lists of the resources (or of
     * an export name).
     */
    public static String getItemTypeCode(Context context, String label) {
        String[] labels = context.getResources().getStringArray(com.obtanor.android.mobilebiz.R.array.entries_list_itemtypes);
        String[] values = context.getResources().getStringArray(com.obtanor.android.mobilebiz.R.array.entryvalues_list_itemtypes);
        for (int i = 0; i < values.length && i < labels.length; i++) {
            // Resource labels in the current language are tried first, then the export names
            // through formatItemType.
            if (labels[i].equalsIgnoreCase(trimOrEmpty(label))) {
                return values[i].trim();
            }
        }
        return formatItemType(label);
    }

    /**
     * The label of items without a category.
     */
    public static String getUncategorizedLabel(Context context) {
        return context.getString(com.obtanor.android.mobilebiz.R.string.data_uncategorized);
    }

    /** Custom-field input types, in the order the type chooser lists them, with their names. */
    private static final int[] FIELD_TYPE_IDS = {1, 4, 5, 6, 7, 2, 13, 3, 8, 9, 10, 12};

    /**
     * The names of the custom-field input types, in the order of getMonthOrder's ids.
     */
    public static String[] getFieldTypeNames(Context context) {
        // Order and count must match FIELD_TYPE_IDS: names[i] describes FIELD_TYPE_IDS[i].
        String[] names = {"Text", "Memo", "Whole number", "Decimal number", "Amount", "Date", "Time", "Check box",
                "E-mail", "Phone", "Web address", "Barcode"};
        return names.clone();
    }

    /**
     * The custom-field input type ids in the order the type chooser lists them (1 text, 4 memo,
     * 5 whole number, 6 decimal, 7 amount, 2 date, 13 time, 3 check box, 8 e-mail, 9 phone, 10
     * web address, 12 barcode), parallel to getFieldTypeNames.
     */
    public static int[] getMonthOrder() {
        // A copy, so callers cannot change the shared table.
        return FIELD_TYPE_IDS.clone();
    }

    /**
     * The company's default status for new estimates (its co_def_statusquote setting), or the
     * given default status.
     */
    public static int getDefaultQuoteStatus(CompanySettings company, int defaultStatus) {
        String value = company.getSetting("co_def_statusquote");
        // Only digits pass, and "0" counts as unset: "", "0" and "-1" give defaultStatus, while
        // "5" gives 5.
        return value.matches("\\d+") && !"0".equals(value) ? Integer.parseInt(value) : defaultStatus;
    }

    /**
     * The company's default status for new sales orders (its co_def_statusorder setting), or
     * the given default status.
     */
    public static int getStatusOrder(CompanySettings company, int defaultStatus) {
        String value = company.getSetting("co_def_statusorder");
        // Same rule as getDefaultQuoteStatus.
        return value.matches("\\d+") && !"0".equals(value) ? Integer.parseInt(value) : defaultStatus;
    }

    /**
     * True when the company applies discounts before tax (co_discb4tax, on by default).
     */
    public static boolean isDiscountBeforeTax(Context context, CompanySettings company) {
        // With no setting stored the default is true, so discounts apply before tax.
        return company.getBooleanSetting("co_discb4tax", true);
    }

    /**
     * True when the company's prices include tax.
     */
    public static boolean isTaxInclusive(Context context, CompanySettings company) {
        return company.isTaxInclusive();
    }

    /**
     * True when the company numbers its transactions itself (co_tranno_enabled).
     */
    public static boolean isTransactionNumberEnabled(Context context, CompanySettings company) {
        return company.getBooleanSetting("co_tranno_enabled", false);
    }

    /**
     * True when an optional feature is on for the company; feature 1 is projects (the company's
     * co_proj_use setting, else the device preference proj_useproj). Unknown features are off.
     */
    public static boolean isFeatureEnabled(int feature, CompanySettings company, SharedPreferences preferences) {
        if (feature == 1) {
            // The company setting wins; the device preference only supplies the default for a
            // company that has none.
            return company.getBooleanSetting("co_proj_use", preferences != null && preferences.getBoolean("proj_useproj", false));
        }
        return false;
    }

    /**
     * The name-and-code table of a string-array resource whose entries are "name|code".
     */
    public static com.obtanor.android.mobilebiz.core.OptionTable getStringArrayHolder(Context context, int arrayRes) {
        return new com.obtanor.android.mobilebiz.core.OptionTable(context.getResources().getStringArray(arrayRes));
    }

    /**
     * A label for a company that has no name: "Company" and its id.
     */
    public static String withCompanyName(Context context, String companyId) {
        // Fixed English text, not a resource: " 3 " gives "Company 3".
        return "Company " + trimOrEmpty(companyId);
    }

    // ------------------------------------------------------------------------------------------
    // Network, sync session and system state
    // ------------------------------------------------------------------------------------------

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // getActiveNetworkInfo is null with no network, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * True when a network is available (connected or connecting).
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A connection still being set up counts too, so this turns true a little earlier than
        // isNetworkConnected.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True while the background sync service is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isSyncServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        String name = com.obtanor.android.mobilebiz.synch.SyncAutoService.class.getName();
        // On current Android versions getRunningServices still lists the app's own services, which
        // is all this check needs.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; services != null && i < services.size(); i++) {
            // Matched by the service's class name.
            if (name.equals(services.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while unique background work of that name is enqueued, running or blocked.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasActiveWork(String uniqueWorkName) {
        try {
            // get() blocks the calling thread until WorkManager answers, so this belongs off the
            // main thread.
            List<androidx.work.WorkInfo> infos = androidx.work.WorkManager.getInstance()
                    .getWorkInfosForUniqueWork(uniqueWorkName).get();
            for (int i = 0; infos != null && i < infos.size(); i++) {
                // The finished states are succeeded, failed and cancelled; anything else counts as
                // active.
                if (!infos.get(i).getState().isFinished()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The name this device goes by on the sync server: the alias set in the device settings
     * (dev_alias), else the device model.
     */
    public static String getDeviceAlias(SharedPreferences preferences) {
        String alias = preferences != null ? preferences.getString("dev_alias", null) : null;
        // A blank alias falls back to Build.MODEL.
        return isNotBlank(alias) ? alias.trim() : trimOrEmpty(android.os.Build.MODEL);
    }

    /**
     * The device alias as a file-name suffix, after the separator, when the device settings ask
     * for it in exports (dev_alias_use4exports); otherwise "".
     */
    public static String getExportAlias(SharedPreferences preferences, String separator) {
        if (preferences == null || !preferences.getBoolean("dev_alias_use4exports", false)) {
            return "";
        }
        // Mode 3 with "" removes forbidden characters and spaces: alias "Front Desk" with
        // separator "_" gives "_FrontDesk". The device model is never used here.
        String alias = sanitizeFileName(preferences.getString("dev_alias", null), "", 3);
        return isBlank(alias) ? "" : separator + alias;
    }

    /**
     * Ends the signed-in state of the sync session (the server no longer accepts its token); the
     * account and e-mail stay for the next sign-in.
     */
    public static void markLoggedOut(Context context) {
        // Only LOGGED_IN and AUTH_TOKEN are cleared; the other sync prefs stay.
        com.obtanor.android.mobilebiz.synch.SynchManager.clearPref(context, com.obtanor.android.mobilebiz.synch.SyncPref.LOGGED_IN);
        com.obtanor.android.mobilebiz.synch.SynchManager.clearPref(context, com.obtanor.android.mobilebiz.synch.SyncPref.AUTH_TOKEN);
    }

    /** Opens the sync sign-in screen (as a new task when started from outside an activity). */
    private static void openLogin(Context context) {
        Intent intent = new Intent(context, com.obtanor.android.mobilebiz.ui.SynchLoginActivity.class);
        // A service or application context has no task, so NEW_TASK is required to start an
        // activity from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // An activity caller is finished, so back does not return to a screen that needed the
        // session.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Ends the signed-in state (the server refused the session) and sends the user to the sign-in
     * screen, closing this one.
     */
    public static void markLoggedOutAndRelogin(Activity activity) {
        markLoggedOut(activity);
        openLogin(activity);
    }

    /**
     * The server reset this device's data: forgets the last sync (the next sync downloads
     * everything), ends the signed-in state and sends the user to the sign-in screen.
     */
    public static void markLastSynchAndRelogin(Activity activity) {
        // LAST_SYNCH is cleared before the logout, so the first sync after signing in starts from
        // nothing.
        com.obtanor.android.mobilebiz.synch.SynchManager.clearPref(activity, com.obtanor.android.mobilebiz.synch.SyncPref.LAST_SYNCH);
        markLoggedOut(activity);
        openLogin(activity);
    }

    /**
     * Clears the whole sync session (credentials, role, company and last sync) and opens the
     * sign-in screen.
     */
    public static void resetSynchAndLogin(Context context) {
        // Every session pref, the company choice and the sync markers; afterwards the device holds
        // no account state.
        com.obtanor.android.mobilebiz.synch.SyncPref[] prefs = {
                com.obtanor.android.mobilebiz.synch.SyncPref.PWD, com.obtanor.android.mobilebiz.synch.SyncPref.ROLE,
                com.obtanor.android.mobilebiz.synch.SyncPref.PERMISSIONS, com.obtanor.android.mobilebiz.synch.SyncPref.AUTH_TOKEN,
                com.obtanor.android.mobilebiz.synch.SyncPref.COMPANY, com.obtanor.android.mobilebiz.synch.SyncPref.COMPANY_HASDB,
                com.obtanor.android.mobilebiz.synch.SyncPref.LAST_SYNCH, com.obtanor.android.mobilebiz.synch.SyncPref.LAST_SYNCH_TIME,
                com.obtanor.android.mobilebiz.synch.SyncPref.LOGGED_IN, com.obtanor.android.mobilebiz.synch.SyncPref.LOGGED_IN_COMPANY};
        for (com.obtanor.android.mobilebiz.synch.SyncPref pref : prefs) {
            com.obtanor.android.mobilebiz.synch.SynchManager.clearPref(context, pref);
        }
        openLogin(context);
    }

    /**
     * True when an installed app has that package name or an activity handles that action.
     */
    public static boolean isIntentAvailable(Context context, String packageOrAction) {
        PackageManager pm = context.getPackageManager();
        try {
            // Tried first as a package name; a NameNotFoundException means it may be an intent
            // action instead.
            pm.getPackageInfo(packageOrAction, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // MATCH_DEFAULT_ONLY keeps only activities that take implicit intents with the DEFAULT
            // category.
            List<ResolveInfo> list = pm.queryIntentActivities(new Intent(packageOrAction), PackageManager.MATCH_DEFAULT_ONLY);
            return list != null && !list.isEmpty();
        }
    }

    /**
     * True when the companion expenses app (which answers the EXPENSES request of the sales view
     * and the EXPENSES_TOTAL request of ReportIntegrationActivity) is installed.
     */
    public static boolean isExpensesAppInstalled(Context context) {
        return isIntentAvailable(context, "com.obtanor.atworkseries.EXPENSES");
    }

    /**
     * The app's version name.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the package declares none.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Mail, recent records, signatures
    // ------------------------------------------------------------------------------------------

    /**
     * Opens a mail app chooser with the addresses, subject and body (as HTML when html is true)
     * and the attachment: a File, a list of file paths, or null for none. With a request code
     * the chooser is started for a result.
     */
    public static void sendEmail(Activity activity, String[] to, String[] cc, String[] bcc, String subject,
                                 String body, Object attachment, boolean html, String chooserTitle,
                                 Integer requestCode) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // A File gives one attachment; a collection gives one per non-null entry, each entry's
        // toString taken as a path.
        if (attachment instanceof File) {
            uris.add(getFileUri(activity, (File) attachment));
        } else if (attachment instanceof Collection) {
            for (Object path : (Collection<?>) attachment) {
                if (path != null) {
                    uris.add(getFileUri(activity, new File(path.toString())));
                }
            }
        }
        // ACTION_SEND_MULTIPLE only with two or more attachments; a single one stays ACTION_SEND.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(html ? "text/html" : "text/plain");
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (bcc != null) {
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        // For HTML, EXTRA_TEXT carries the parsed Spanned, and the raw markup also goes under
        // android.intent.extra.HTML_TEXT for apps that read it.
        intent.putExtra(Intent.EXTRA_TEXT, html ? Html.fromHtml(body == null ? "" : body) : (body == null ? "" : body));
        if (html) {
            intent.putExtra("android.intent.extra.HTML_TEXT", body == null ? "" : body);
        }
        if (uris.size() == 1) {
            // One attachment goes as a single Uri and several as a list, the form
            // ACTION_SEND_MULTIPLE expects.
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The read grant lets the chosen mail app open the FileProvider addresses.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser every time, so the user picks the app instead of a remembered default.
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (requestCode != null) {
            activity.startActivityForResult(chooser, requestCode.intValue());
        } else {
            activity.startActivity(chooser);
        }
    }

    /** Preference key of one entry of a company's recent-records list. */
    private static String recentKey(long companyId, int index) {
        // Company 3 at index 0 gives "recentrec_co_idx_3_0".
        return "recentrec_co_idx_" + companyId + "_" + index;
    }

    /** How many recent records a company keeps (recentrec_co_maxsize_<company>, 10 by default). */
    private static int recentMax(SharedPreferences preferences, long companyId) {
        return preferences.getInt("recentrec_co_maxsize_" + companyId, 10);
    }

    /**
     * Adds a record as the newest entry of the company's recent-records list (one preference per
     * index, oldest first, one entry per record), dropping the oldest beyond the list's size.
     */
    public static void addRecentRecord(SharedPreferences preferences, RecordRef record, long companyId) {
        ArrayList<RecordRef> list = loadRecentRecords(preferences, companyId);
        // Runs backwards so removals do not shift the indexes still to visit. Any entry with the
        // same trimmed type and id is dropped.
        for (int i = list.size() - 1; i >= 0; i--) {
            RecordRef r = list.get(i);
            if (trimOrEmpty(r.type).equals(trimOrEmpty(record.type)) && trimOrEmpty(r.id).equals(trimOrEmpty(record.id))) {
                list.remove(i);
            }
        }
        // The newest entry goes at the end, so the oldest sits at index 0.
        list.add(record);
        int max = recentMax(preferences, companyId);
        // The oldest entries go first: with max 3, [A,C,B] plus D gives [C,B,D].
        while (list.size() > max) {
            list.remove(0);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Every slot up to max is written or removed, so no stale entry survives past the new
        // list's length.
        for (int i = 0; i < max; i++) {
            if (i < list.size()) {
                editor.putString(recentKey(companyId, i), list.get(i).serialize());
            } else {
                editor.remove(recentKey(companyId, i));
            }
        }
        // apply writes in the background; the in-memory preferences already show the change.
        editor.apply();
    }

    /**
     * The company's recent records, oldest first.
     */
    public static ArrayList<RecordRef> loadRecentRecords(SharedPreferences preferences, long companyId) {
        ArrayList<RecordRef> list = new ArrayList<RecordRef>();
        // The maximum is read from the same preferences on every round.
        for (int i = 0; i < recentMax(preferences, companyId); i++) {
            String stored = preferences.getString(recentKey(companyId, i), null);
            // split with -1 keeps trailing empty fields, so a record whose last parts are blank
            // still has its four parts. Shorter entries are skipped as damaged.
            if (isNotBlank(stored) && stored.split("\\|", -1).length >= 4) {
                list.add(new RecordRef(stored));
            }
        }
        return list;
    }

    /**
     * The size of a signature image on documents, {width, height}: the signature scale
     * percentage (co_sign_scale, else the sign_scale_percentage preference, 30 by default) of
     * the screen on which signatures are drawn (its long side by its short side).
     */
    public static int[] computeSignSize(Activity activity, CompanySettings company, SharedPreferences preferences) {
        String scaleText = company != null ? company.getSetting("co_sign_scale") : "";
        // A company setting that is not a number, blank included, falls back to the device
        // preference and then to 30.
        if (!isNumeric(scaleText) && preferences != null) {
            scaleText = preferences.getString("sign_scale_percentage", "30");
        }
        double scale = isNumeric(scaleText) ? Double.parseDouble(scaleText.trim()) : 30d;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Long side by short side whatever the orientation: a 1920x1080 screen at 30 gives {576,
        // 324}.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return new int[]{(int) Math.round(longSide * scale / 100d), (int) Math.round(shortSide * scale / 100d)};
    }

    /**
     * Formats a stored time ("HH:mm") with the company's time pattern; unreadable text is
     * returned as it is.
     */
    public static String formatDateTime(CompanySettings company, String storedTime) {
        Date time = parseTime(storedTime);
        if (time == null) {
            return trimOrEmpty(storedTime);
        }
        // The company's time pattern and locale, so "14:05" may show as "2:05 PM".
        return new SimpleDateFormat(company.getTimePattern(), localeOf(company)).format(time);
    }

    /**
     * Formats a numeric text with the precision it needs (as formatPreciseOrKeep); text that is
     * not a number gives "0".
     */
    public static String formatPreciseOrZero(String value) {
        // null and non-numeric text give "0" instead of the text itself.
        return isNumeric(value) ? formatPreciseOrKeep(value) : "0";
    }

    /**
     * The next date of a recurring transaction after the given one, by its frequency (2 daily, 3
     * weekly, 4 every 2 weeks, 5 every 2 months, 6 every 4 weeks, 7 monthly, 8 quarterly, 9
     * every 2 years, 10 annually); null for 1 (never) and unknown frequencies.
     */
    public static Date addPeriod(int frequency, Date from) {
        // from must not be null; the frequency only decides which field Calendar.add moves.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        switch (frequency) {
            case 2: calendar.add(Calendar.DATE, 1); break;
            case 3: calendar.add(Calendar.DATE, 7); break;
            case 4: calendar.add(Calendar.DATE, 14); break;
            // Month steps keep the day when it exists and clamp it otherwise, so monthly from a
            // 31st lands on the last day of a 30-day month.
            case 5: calendar.add(Calendar.MONTH, 2); break;
            case 6: calendar.add(Calendar.DATE, 28); break;
            case 7: calendar.add(Calendar.MONTH, 1); break;
            case 8: calendar.add(Calendar.MONTH, 3); break;
            case 9: calendar.add(Calendar.YEAR, 2); break;
            case 10: calendar.add(Calendar.YEAR, 1); break;
            // Frequency 1 (never) and unknown codes give null, meaning there is no next date.
            default: return null;
        }
        return calendar.getTime();
    }

    /**
     * Counts the lines of a text file (0 when it cannot be read).
     */
    public static long countLines(File file) {
        long count = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // Counted the way readLine sees lines: a last line without a line break still counts,
            // and a file with nothing gives 0.
            while (reader.readLine() != null) {
                count++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return count;
    }

    // ---- Screen starters: the open*, start* and restart* helpers. Each builds the Intent with the
    // extras its target reads and starts it, for a result when the caller passes a request code.


    /** Editor "mode"/"action" value for a new record, as SalesBodyActivity and the list editors read it. */
    private static final int MODE_NEW = 1;
    /** Editor "mode"/"action" value for an existing record. */
    private static final int MODE_EDIT = 2;

    /**
     * Starts the intent, for a result when a request code is given.
     */
    private static void start(Activity activity, Intent intent, Integer requestCode) {
        // A null request code means the caller wants no result.
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode.intValue());
        } else {
            activity.startActivity(intent);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Home, lock, update, first steps
    // ------------------------------------------------------------------------------------------

    /**
     * Goes back to the home screen (the dashboard), closing the screens stacked above it.
     */
    public static void restartToHome(Activity activity) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        // CLEAR_TOP: when a dashboard is already in the task, the screens above it are finished
        // and it comes to the front; otherwise a new one opens on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the PIN lock screen. Mode 1 asks for the stored PIN; no mode (null) sets a new PIN.
     */
    public static void openLockHome(Activity activity, Integer mode) {
        Intent intent = new Intent(activity, LockHome.class);
        // Without the extra, the lock screen sees no mode and sets a new PIN.
        if (mode != null) {
            intent.putExtra("mode", mode.intValue());
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the app-update screen from any context (a service included, so it starts a new task).
     */
    public static void openAppUpdate(Context context) {
        Intent intent = new Intent(context, AppUpdateActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the app-update screen and closes the calling screen.
     */
    public static void openAppUpdateAndFinish(Activity activity) {
        activity.startActivity(new Intent(activity, AppUpdateActivity.class));
        // finish comes after start, so back from the update screen skips the caller.
        activity.finish();
    }

    /**
     * Opens the company name and address step of the first-steps wizard for the company.
     */
    public static void startCompanyEdit(Activity activity, long companyId, boolean firstStep, int requestCode) {
        Intent intent = new Intent(activity, CompanyAddressActivity.class);
        // An existing company is edited by id, and firststep tells the screen it is part of the
        // wizard.
        intent.putExtra("mode", MODE_EDIT);
        intent.putExtra("id", companyId);
        intent.putExtra("firststep", firstStep);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the company profile step (locale, currency and date formats).
     */
    public static void startCompanyProfileEntry(Activity activity, boolean firstStep, int requestCode) {
        Intent intent = new Intent(activity, CompanyCurrencyDatesActivity.class);
        intent.putExtra("firststep", firstStep);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the contact editor for a first customer; as a first step the editor returns the saved
     * contact instead of showing it.
     */
    public static void startContactEntry(Activity activity, boolean firstStep, int requestCode) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        // action 1 (MODE_NEW) with type 2, the customer kind. The wizard flag is named firststeps
        // here, unlike the other steps.
        intent.putExtra("action", MODE_NEW);
        intent.putExtra("type", 2);
        intent.putExtra("firststeps", firstStep);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the item editor for a first item of the given type (null for the default type); as a
     * first step the editor returns the saved item instead of showing it.
     */
    public static void startItemEntry(Activity activity, boolean firstStep, String itemType, int requestCode) {
        Intent intent = new Intent(activity, ProductEditActivity.class);
        intent.putExtra("action", MODE_NEW);
        // type may be null, and the editor then uses its default type. pick makes the editor
        // return the saved item.
        intent.putExtra("type", itemType);
        intent.putExtra("pick", firstStep);
        activity.startActivityForResult(intent, requestCode);
    }

    // ------------------------------------------------------------------------------------------
    // Menus, settings, help, companies
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the lists menu (categories, terms, methods, price levels, tax codes, templates,
     * statuses and custom fields).
     */
    public static void openListsMenu(Activity activity) {
        activity.startActivity(new Intent(activity, ListsMenuActivity.class));
    }

    /**
     * Opens the settings screen.
     */
    public static void openPreferences(Activity activity) {
        activity.startActivity(new Intent(activity, PreferencesActivity.class));
    }

    /**
     * Opens the about screen.
     */
    public static void openAbout(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    /**
     * Opens the help screen at the given topic.
     */
    public static void openManualSection(Activity activity, String topic) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("topic", topic);
        activity.startActivity(intent);
    }

    /**
     * Opens the list of companies.
     */
    public static void openCompanies(Activity activity) {
        activity.startActivity(new Intent(activity, CompaniesActivity.class));
    }

    /**
     * Opens the company name and address screen to register a new company.
     */
    public static void openCompanyAddress(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CompanyAddressActivity.class);
        intent.putExtra("mode", MODE_NEW);
        activity.startActivityForResult(intent, requestCode);
    }

    // ------------------------------------------------------------------------------------------
    // Customers and vendors
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the list of customers (type 2) or vendors (type 1).
     */
    public static void openContacts(Activity activity, int type) {
        Intent intent = new Intent(activity, ContactsActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Opens a customer (type 2) or vendor (type 1) at the given tab (null for the first tab).
     */
    public static void openContactView(Activity activity, long contactId, int type, String tab) {
        Intent intent = new Intent(activity, ContactViewActivity.class);
        intent.putExtra("contact", contactId);
        intent.putExtra("type", type);
        // A null tab opens the first tab.
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    /**
     * Opens the contact editor on an existing customer or vendor.
     */
    public static void openContactEdit(Activity activity, long contactId) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        intent.putExtra("action", MODE_EDIT);
        intent.putExtra("contact", contactId);
        activity.startActivity(intent);
    }

    /**
     * Opens the contact editor on an existing contact shown as a customer (2) or vendor (1).
     */
    public static void openContactEditWithMode(Activity activity, long contactId, int type) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        intent.putExtra("action", MODE_EDIT);
        intent.putExtra("contact", contactId);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Opens the contact editor for a new customer.
     */
    public static void openNewCustomer(Activity activity) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        intent.putExtra("action", MODE_NEW);
        intent.putExtra("type", 2);
        activity.startActivity(intent);
    }

    /**
     * Opens the contact editor for a new vendor.
     */
    public static void openNewVendor(Activity activity) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        intent.putExtra("action", MODE_NEW);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

    /**
     * Opens the statement of a customer (0 to choose one there).
     */
    public static void openCustomerStatement(Activity activity, long customerId) {
        openCustomerStatement(activity, customerId, false);
    }

    /**
     * Opens the statement of a customer; from the slide menu its home button returns home.
     */
    public static void openCustomerStatement(Activity activity, long customerId, boolean fromSlideMenu) {
        Intent intent = new Intent(activity, CustomerStatementActivity.class);
        intent.putExtra("id", customerId);
        intent.putExtra("slidemenu", fromSlideMenu);
        activity.startActivity(intent);
    }

    /**
     * Opens the layout settings of the statement being shown. The customize screen edits the
     * statement layout alone, so the customer id is not passed on.
     */
    public static void openStatementCustomize(Activity activity, Long customerId, CustomerStatement statement) {
        Intent intent = new Intent(activity, CustomerStatementCustomizeActivity.class);
        // The statement travels as an intent extra, so CustomerStatement must be Parcelable or
        // Serializable.
        intent.putExtra("statement", statement);
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Payments
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the payment screen that spreads a customer's payment over the open invoices.
     */
    public static void openPaymentAdd(Activity activity, long customerId) {
        Intent intent = new Intent(activity, PaymentAddActivity.class);
        intent.putExtra("customer", customerId);
        activity.startActivity(intent);
    }

    /**
     * Opens a payment of a document (payment id 0 for a new payment).
     */
    public static void openNewPayment(Activity activity, long transactionId, long paymentId) {
        Intent intent = new Intent(activity, PaymentEditActivity.class);
        // transaction names the document; payment 0 asks for a new payment.
        intent.putExtra("transaction", transactionId);
        intent.putExtra("payment", paymentId);
        activity.startActivity(intent);
    }

    /**
     * Opens a new payment of a document.
     */
    public static void openPaymentEdit(Activity activity, long transactionId) {
        openNewPayment(activity, transactionId, 0L);
    }

    /**
     * Opens the payment screen that spreads a payment to a vendor over the open purchases.
     */
    public static void openVendorPaymentAdd(Activity activity, long vendorId) {
        Intent intent = new Intent(activity, VendorPaymentAddActivity.class);
        intent.putExtra("vendor", vendorId);
        activity.startActivity(intent);
    }

    /**
     * Opens a payment to a vendor for a purchase.
     */
    public static void openVendorPaymentEdit(Activity activity, long transactionId, long paymentId, long vendorId) {
        Intent intent = new Intent(activity, VendorPaymentEditActivity.class);
        intent.putExtra("transaction", transactionId);
        intent.putExtra("payment", paymentId);
        intent.putExtra("vendor", vendorId);
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Items and categories
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the list of items.
     */
    public static void openProducts(Activity activity) {
        activity.startActivity(new Intent(activity, ProductsActivity.class));
    }

    /**
     * Opens an item.
     */
    public static void openProductView(Activity activity, long itemId) {
        Intent intent = new Intent(activity, ProductViewActivity.class);
        intent.putExtra("item", itemId);
        activity.startActivity(intent);
    }

    /**
     * Opens an item for a result (the barcode scanner resumes when it comes back).
     */
    public static void openProductView(Activity activity, long itemId, int requestCode) {
        Intent intent = new Intent(activity, ProductViewActivity.class);
        intent.putExtra("item", itemId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the item editor on an existing item.
     */
    public static void openProductEdit(Activity activity, long itemId) {
        Intent intent = new Intent(activity, ProductEditActivity.class);
        intent.putExtra("action", MODE_EDIT);
        intent.putExtra("item", itemId);
        activity.startActivity(intent);
    }

    /**
     * Opens the item editor for a new item.
     */
    public static void openNewItem(Activity activity) {
        openNewItemForResult(activity, null, null);
    }

    /**
     * Opens the item editor for a new item of the given type (null for the default type). With a
     * request code the editor returns the saved item under "item".
     */
    public static void openNewItemForResult(Activity activity, Integer requestCode, String itemType) {
        Intent intent = new Intent(activity, ProductEditActivity.class);
        // pick is true exactly when a request code is given, so the editor returns the item only
        // when someone waits for it.
        intent.putExtra("action", MODE_NEW);
        intent.putExtra("type", itemType);
        intent.putExtra("pick", requestCode != null);
        start(activity, intent, requestCode);
    }

    /**
     * Opens the item editor for a new inventory item (only those keep a barcode) with a scanned
     * barcode, in the category the scanning screen was opened for; it returns the saved item.
     */
    public static void openProductScanner(Activity activity, Integer requestCode, String barcode) {
        Intent intent = new Intent(activity, ProductEditActivity.class);
        intent.putExtra("action", MODE_NEW);
        intent.putExtra("scan", true);
        intent.putExtra("barcode", barcode);
        // Type "1" is the inventory type, the one that keeps a barcode.
        intent.putExtra("type", "1");
        // The category comes from the caller's own intent extras, 0 when it had none.
        intent.putExtra("category", activity.getIntent().getLongExtra("category", 0));
        start(activity, intent, requestCode);
    }

    /**
     * Opens the item list scanning barcodes at once, for items of a category (0 for all).
     */
    public static void openProductScanner(Activity activity, long categoryId) {
        Intent intent = new Intent(activity, ProductsActivity.class);
        intent.putExtra("scanmode", true);
        intent.putExtra("category", categoryId);
        activity.startActivity(intent);
    }

    /**
     * Opens the category picker for a category type; the choice comes back under "category" and
     * "categoryname".
     */
    public static void openCategoryPick(Activity activity, int type, Integer requestCode) {
        Intent intent = new Intent(activity, CategoryItemPickActivity.class);
        intent.putExtra("type", type);
        start(activity, intent, requestCode);
    }

    /**
     * Opens the category editor on an existing item category.
     */
    public static void openCategoryEdit(Activity activity, long categoryId) {
        Intent intent = new Intent(activity, CategoryEditActivity.class);
        // type 1 is the item category kind.
        intent.putExtra("mode", MODE_EDIT);
        intent.putExtra("type", 1);
        intent.putExtra("id", categoryId);
        activity.startActivity(intent);
    }

    /**
     * Opens the category editor for a new item category; it returns the new id under "category".
     */
    public static void openCategoryNew(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CategoryEditActivity.class);
        intent.putExtra("mode", MODE_NEW);
        intent.putExtra("type", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    // ------------------------------------------------------------------------------------------
    // Setup lists: price levels, tax codes, terms, payment methods, statuses
    // ------------------------------------------------------------------------------------------

    /**
     * Opens a price level.
     */
    public static void openPriceLevelEdit(Activity activity, long priceLevelId) {
        Intent intent = new Intent(activity, PriceLevelEditActivity.class);
        intent.putExtra("id", priceLevelId);
        activity.startActivity(intent);
    }

    /**
     * Opens the price level editor for a new price level.
     */
    public static void openPriceLevelEditor(Activity activity, Integer requestCode) {
        // No id extra, so the editor starts on a new price level.
        start(activity, new Intent(activity, PriceLevelEditActivity.class), requestCode);
    }

    /**
     * Opens the list of tax codes.
     */
    public static void openTaxCodes(Activity activity) {
        activity.startActivity(new Intent(activity, TaxCodesActivity.class));
    }

    /**
     * Opens a tax code.
     */
    public static void openTaxCodeEdit(Activity activity, long taxCodeId) {
        Intent intent = new Intent(activity, TaxCodeEditActivity.class);
        intent.putExtra("id", taxCodeId);
        activity.startActivity(intent);
    }

    /**
     * Opens the tax code editor for a new tax code; it returns "id", "name" and "rate".
     */
    public static void openTaxCodeEditor(Activity activity, Integer requestCode) {
        start(activity, new Intent(activity, TaxCodeEditActivity.class), requestCode);
    }

    /**
     * Opens the payment term editor for a new term.
     */
    public static void openPaymentTermEdit(Activity activity) {
        activity.startActivity(new Intent(activity, PaymentTermEditActivity.class));
    }

    /**
     * Opens a payment term.
     */
    public static void openPaymentTermEditor(Activity activity, long termId) {
        Intent intent = new Intent(activity, PaymentTermEditActivity.class);
        intent.putExtra("id", termId);
        activity.startActivity(intent);
    }

    /**
     * Opens the list of payment methods.
     */
    public static void openPaymethods(Activity activity) {
        activity.startActivity(new Intent(activity, PaymethodsActivity.class));
    }

    /**
     * Opens the payment method editor for a new method.
     */
    public static void openPaymethodEdit(Activity activity) {
        activity.startActivity(new Intent(activity, PaymethodEditActivity.class));
    }

    /**
     * Opens a payment method.
     */
    public static void openPaymethodEdit(Activity activity, long paymethodId) {
        Intent intent = new Intent(activity, PaymethodEditActivity.class);
        intent.putExtra("id", paymethodId);
        activity.startActivity(intent);
    }

    /**
     * Opens a status of a document type (id 0 or less for a new status).
     */
    public static void openSalesStatusEditor(Activity activity, long statusId, String transactionType) {
        Intent intent = new Intent(activity, SalesStatusEditActivity.class);
        // A positive id edits that status; 0 or less opens the editor empty.
        intent.putExtra("mode", statusId > 0 ? MODE_EDIT : MODE_NEW);
        intent.putExtra("status", statusId);
        intent.putExtra("transactiontype", transactionType);
        activity.startActivity(intent);
    }

    /**
     * Opens the status editor for a new estimate status.
     */
    public static void openNewEstimateStatus(Activity activity) {
        openSalesStatusEditor(activity, 0L, "estimate");
    }

    /**
     * Opens the status editor for a new sales order status.
     */
    public static void openNewSalesOrderStatus(Activity activity) {
        openSalesStatusEditor(activity, 0L, "salesorder");
    }

    /**
     * Opens the statuses of estimates.
     */
    public static void openEstimateStatuses(Activity activity) {
        openStatusList(activity, "estimate");
    }

    /**
     * Opens the statuses of sales orders.
     */
    public static void openSalesOrderStatuses(Activity activity) {
        openStatusList(activity, "salesorder");
    }

    private static void openStatusList(Activity activity, String transactionType) {
        Intent intent = new Intent(activity, SalesStatusActivity.class);
        intent.putExtra("transactiontype", transactionType);
        activity.startActivity(intent);
    }

    /**
     * Opens the status change of a document.
     */
    public static void openChangeStatus(Activity activity, long transactionId) {
        Intent intent = new Intent(activity, ChangeStatusActivity.class);
        intent.putExtra("transaction", transactionId);
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Sales documents: new documents, lists, views, lines
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the document header form for a new document of a type, for a customer (vendor for a
     * purchase order) when the id is above 0.
     */
    private static void openNewDocument(Activity activity, String transactionType, long entityId) {
        Intent intent = new Intent(activity, SalesBodyActivity.class);
        intent.putExtra("mode", MODE_NEW);
        intent.putExtra("transactiontype", transactionType);
        // customer is put only for a positive id, so without one the header starts with no
        // customer chosen. Purchase orders pass the vendor under the same key.
        if (entityId > 0) {
            intent.putExtra("customer", entityId);
        }
        activity.startActivity(intent);
    }

    /** Opens a new estimate. */
    public static void openEstimate(Activity activity) {
        openNewDocument(activity, "estimate", 0L);
    }

    /** Opens a new sales order. */
    public static void openSalesOrder(Activity activity) {
        openNewDocument(activity, "salesorder", 0L);
    }

    /** Opens a new cash sale. */
    public static void openCashSale(Activity activity) {
        openNewDocument(activity, "cashsale", 0L);
    }

    /** Opens a new invoice. */
    public static void openNewInvoice(Activity activity) {
        openNewDocument(activity, "invoice", 0L);
    }

    /** Opens a new purchase order. */
    public static void openPurchaseOrder(Activity activity) {
        openNewDocument(activity, "purchaseorder", 0L);
    }

    /** Opens a new estimate for a customer. */
    public static void openEstimateForCustomer(Activity activity, long customerId) {
        openNewDocument(activity, "estimate", customerId);
    }

    /** Opens a new sales order for a customer. */
    public static void openSalesOrderForCustomer(Activity activity, long customerId) {
        openNewDocument(activity, "salesorder", customerId);
    }

    /** Opens a new invoice for a customer. */
    public static void openInvoiceForCustomer(Activity activity, long customerId) {
        openNewDocument(activity, "invoice", customerId);
    }

    /** Opens a new cash sale for a customer. */
    public static void openCashSaleForCustomer(Activity activity, long customerId) {
        openNewDocument(activity, "cashsale", customerId);
    }

    /** Opens a new purchase order for a vendor. */
    public static void openPurchaseOrderForVendor(Activity activity, long vendorId) {
        openNewDocument(activity, "purchaseorder", vendorId);
    }

    /**
     * Opens a new document of a type for a customer in scan mode: after saving, its lines are
     * scanned in.
     */
    public static void openScannedSale(Activity activity, String transactionType, long customerId) {
        Intent intent = new Intent(activity, SalesBodyActivity.class);
        intent.putExtra("mode", MODE_NEW);
        intent.putExtra("transactiontype", transactionType);
        if (customerId > 0) {
            intent.putExtra("customer", customerId);
        }
        // scanmode makes the new document go on to scanning lines once it is saved.
        intent.putExtra("scanmode", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the header form of an existing document.
     */
    public static void openSalesBodyTransaction(Activity activity, long transactionId) {
        Intent intent = new Intent(activity, SalesBodyActivity.class);
        intent.putExtra("mode", MODE_EDIT);
        intent.putExtra("transaction", transactionId);
        activity.startActivity(intent);
    }

    /**
     * Opens the document list of a type (purchase orders in the purchase list, null for the
     * default type), with or without the saved filter.
     */
    public static void openSalesList(Activity activity, String transactionType, boolean useFilterPreference) {
        // Purchase orders open in the purchase list; any other type, null included, opens in the
        // sales list.
        Intent intent = new Intent(activity,
                "purchaseorder".equals(transactionType) ? PurchaseActivity.class : SalesActivity.class);
        intent.putExtra("transactiontype", transactionType);
        intent.putExtra("usefilterpreference", useFilterPreference);
        // criteria carries the type's default criteria, newest first, alongside the saved-filter
        // flag.
        intent.putExtra("criteria", buildTransactionListQuery(transactionType));
        activity.startActivity(intent);
    }

    /**
     * Opens the document list of the default type.
     */
    public static void openSalesList(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, null, useFilterPreference);
    }

    /** Opens the list of cash sales. */
    public static void openCashSales(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, "cashsale", useFilterPreference);
    }

    /** Opens the list of invoices. */
    public static void openInvoiceSales(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, "invoice", useFilterPreference);
    }

    /** Opens the list of estimates. */
    public static void openEstimates(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, "estimate", useFilterPreference);
    }

    /** Opens the list of sales orders. */
    public static void openSalesOrders(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, "salesorder", useFilterPreference);
    }

    /** Opens the list of purchase orders. */
    public static void openPurchaseOrders(Activity activity, boolean useFilterPreference) {
        openSalesList(activity, "purchaseorder", useFilterPreference);
    }

    /**
     * Goes back to the document list of a type (null for the default type) with its saved filter.
     */
    public static void openTransactionView(Activity activity, String transactionType) {
        openSalesList(activity, transactionType, true);
    }

    /**
     * Opens the document list of the default type with its saved filter.
     */
    public static void openTransactionListDefault(Activity activity) {
        openSalesList(activity, null, true);
    }

    /**
     * Opens a document.
     */
    public static void openCustomerDocument(Activity activity, long transactionId) {
        openCustomerDocument(activity, transactionId, null, false);
    }

    /**
     * Opens a document at a tab (null for the first), in scan mode when asked.
     */
    public static void openCustomerDocument(Activity activity, long transactionId, String tab, boolean scanMode) {
        Intent intent = new Intent(activity, SalesViewActivity.class);
        intent.putExtra("transaction", transactionId);
        intent.putExtra("tab", tab);
        intent.putExtra("scanmode", scanMode);
        activity.startActivity(intent);
    }

    /**
     * Opens the lines of a document.
     */
    public static void openTransaction(Activity activity, long transactionId) {
        Intent intent = new Intent(activity, SalesViewLineActivity.class);
        intent.putExtra("transaction", transactionId);
        activity.startActivity(intent);
    }

    /**
     * Opens the line editor for a new line of a document, with an item when given.
     */
    public static void openNewTransactionLine(Activity activity, long transactionId, Long itemId) {
        Intent intent = new Intent(activity, SalesEditLineActivity.class);
        // action 1 adds a line, 2 edits one and 4 edits a copy, as the three line starters here
        // pass.
        intent.putExtra("action", 1);
        intent.putExtra("transaction", transactionId);
        if (itemId != null) {
            // item only when given, so otherwise the editor starts on an empty line.
            intent.putExtra("item", itemId.longValue());
        }
        activity.startActivity(intent);
    }

    /**
     * Opens a line of a document in the line editor.
     */
    public static void openSalesLineEdit(Activity activity, long transactionId, long lineId, int lineIndex) {
        Intent intent = new Intent(activity, SalesEditLineActivity.class);
        intent.putExtra("action", 2);
        intent.putExtra("transaction", transactionId);
        intent.putExtra("transactionline", lineId);
        // lineindex gives the line's position in the document alongside its id.
        intent.putExtra("lineindex", lineIndex);
        activity.startActivity(intent);
    }

    /**
     * Opens the line editor on a copy of a line of a document.
     */
    public static void openSalesLineView(Activity activity, long transactionId, long lineId) {
        Intent intent = new Intent(activity, SalesEditLineActivity.class);
        intent.putExtra("action", 4);
        intent.putExtra("transaction", transactionId);
        intent.putExtra("transactionline", lineId);
        activity.startActivity(intent);
    }

    /**
     * Lets the user choose one of the documents in the cursor; the choice comes back to the
     * caller's onActivityResult as RESULT_OK with the document id under "transaction". The cursor
     * is closed once the list is built.
     */
    public static void openSalesPick(final Activity activity, Cursor documents, final int requestCode) {
        // ids and labels stay parallel: the position the user taps indexes both.
        final ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> labels = new ArrayList<String>();
        try {
            int idIndex = documents.getColumnIndex("_id");
            int numberIndex = documents.getColumnIndex("tranid");
            int nameIndex = documents.getColumnIndex("entityid");
            // A cursor without _id builds an empty list, and the dialog then offers nothing.
            if (idIndex >= 0 && documents.moveToFirst()) {
                do {
                    ids.add(Long.valueOf(documents.getLong(idIndex)));
                    StringBuilder label = new StringBuilder();
                    // Label: the number, then " - " and the name, such as "INV-7 - Customer A";
                    // missing parts are left out.
                    if (numberIndex >= 0 && !documents.isNull(numberIndex)) {
                        label.append(documents.getString(numberIndex));
                    }
                    if (nameIndex >= 0 && !documents.isNull(nameIndex)) {
                        if (label.length() > 0) {
                            label.append(" - ");
                        }
                        label.append(documents.getString(nameIndex));
                    }
                    // With neither number nor name, the id itself is the label.
                    if (label.length() == 0) {
                        label.append(documents.getLong(idIndex));
                    }
                    labels.add(label.toString());
                } while (documents.moveToNext());
            }
        } finally {
            // Closed before the dialog shows; the lists hold copies, so the cursor is not read
            // again.
            documents.close();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_one_hdr)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // The tapped position maps back to its document id.
                        data.putExtra("transaction", ids.get(which).longValue());
                        deliverResult(activity, requestCode, data);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Hands a RESULT_OK result to the activity's onActivityResult under the request code, through
     * a pending result.
     */
    private static void deliverResult(Activity activity, int requestCode, Intent data) {
        try {
            // createPendingResult gives a PendingIntent whose send delivers onActivityResult to
            // this activity with the request code, RESULT_OK and the data, just as if a started
            // screen had returned.
            activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT)
                    .send(activity, Activity.RESULT_OK, data);
        } catch (PendingIntent.CanceledException e) {
            // the caller is gone; there is no one to hand the choice to
        }
    }

    /**
     * Opens the discount of a document.
     */
    public static void openApplyDiscount(Activity activity, long transactionId) {
        Intent intent = new Intent(activity, SalesApplyDiscountActivity.class);
        intent.putExtra("transaction", transactionId);
        activity.startActivity(intent);
    }

    /**
     * Opens the tax of a document.
     */
    public static void openApplyTax(Activity activity, long transactionId) {
        Intent intent = new Intent(activity, SalesApplyTaxActivity.class);
        intent.putExtra("transaction", transactionId);
        activity.startActivity(intent);
    }

    /**
     * Opens the signature capture for a document: the agreement text is the company's signature
     * text, and the image is named "[type id]" (the form the import renames after numbering) in
     * the folder of the document type.
     */
    public static void openSignatureView(Activity activity, long transactionId, int requestCode) {
        BizDatabase session = ((MyApplication) activity.getApplication()).getDataManager();
        String transactionType = "";
        // Only the document's type is read; an unknown id leaves it "".
        Cursor c = session.getDatabase().rawQuery("select trantype from transactions where _id=?",
                new String[] { String.valueOf(transactionId) });
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                transactionType = c.getString(0);
            }
        } finally {
            c.close();
        }
        CompanySettings company = currentCompany(activity, session);
        Intent intent = new Intent(activity, SignatureActivity.class);
        // The company's co_sign_text, or the default signature text from the resources.
        intent.putExtra("agreement", company.getSettingOrDefault("co_sign_text",
                activity.getString(R.string.preference_signature_text_defaultvalue)));
        // "invoice" and id 12 give the name "[invoice12]"; the folder is the type name.
        intent.putExtra("name", "[" + transactionType + transactionId + "]");
        intent.putExtra("folder", transactionType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The company the user is logged in to, found as the base activities find it.
     */
    private static CompanySettings currentCompany(Activity activity, BizDatabase session) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The signed-in company id comes from the sync prefs; with none stored, company 1 is used.
        String id = preferences.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
        if (id == null || id.trim().length() == 0) {
            id = "1";
        }
        // The stored id must be a decimal number for parseLong.
        return session.getCompany(Long.parseLong(id));
    }

    /**
     * Opens the options for billing expenses to the document with this number.
     */
    public static void openExpenseAddOptions(Activity activity, String transactionNumber, int requestCode) {
        Intent intent = new Intent(activity, ExpenseAddOptions.class);
        intent.putExtra("tranid", transactionNumber);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fills the extras the filter screens read.
     */
    private static void putFilterExtras(Intent intent, String criteria, int sortFields, int columnFields,
            ArrayList<ChoiceItem> sortCustomFields, ArrayList<ChoiceItem> columnCustomFields,
            int[] hideFields, int[] hideButtons) {
        // Both filter screens read the same keys, which is why one helper fills them for both.
        intent.putExtra("criteria", criteria);
        intent.putExtra("sortfields", sortFields);
        intent.putExtra("columnfields", columnFields);
        // The lists travel as Serializable extras, and an ArrayList is Serializable only while its
        // items are.
        intent.putExtra("sortcustomfields", sortCustomFields);
        intent.putExtra("columncustomfields", columnCustomFields);
        intent.putExtra("hidefields", hideFields);
        intent.putExtra("hidebuttons", hideButtons);
    }

    /**
     * Opens the filter, sort and column screen of a document list or report; it returns the
     * filter under "criteria".
     */
    public static void openSalesFilters(Activity activity, String criteria, int sortFields, int columnFields,
            ArrayList<ChoiceItem> sortCustomFields, ArrayList<ChoiceItem> columnCustomFields,
            int[] hideFields, int[] hideButtons, int requestCode) {
        Intent intent = new Intent(activity, SalesFiltersActivity.class);
        putFilterExtras(intent, criteria, sortFields, columnFields, sortCustomFields, columnCustomFields,
                hideFields, hideButtons);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the filter, sort and column screen of the purchase list; it returns the filter under
     * "criteria".
     */
    public static void openPurchaseFilters(Activity activity, String criteria, int sortFields, int columnFields,
            ArrayList<ChoiceItem> sortCustomFields, ArrayList<ChoiceItem> columnCustomFields,
            int[] hideFields, int[] hideButtons, int requestCode) {
        Intent intent = new Intent(activity, PurchaseFiltersActivity.class);
        putFilterExtras(intent, criteria, sortFields, columnFields, sortCustomFields, columnCustomFields,
                hideFields, hideButtons);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the date range picker on a range (epoch milliseconds as text); it returns "action",
     * "from", "to" and "apply".
     */
    public static void openDateRangePicker(Activity activity, String from, String to, int requestCode) {
        Intent intent = new Intent(activity, GetDateRangeActivity.class);
        // from and to are epoch milliseconds as text, not display dates.
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        activity.startActivityForResult(intent, requestCode);
    }

    // ------------------------------------------------------------------------------------------
    // Reminders, recurring documents, notes, projects
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the reminders of a kind (1 expiring quotes, 2 orders to bill, 3 unpaid invoices) for
     * a date range code.
     */
    public static void openRemindersFiltered(Activity activity, int type, String dateFilter) {
        Intent intent = new Intent(activity, RemindersActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("datefilter", dateFilter);
        activity.startActivity(intent);
    }

    /**
     * Opens the recurring documents in a mode at a tab.
     */
    public static void openMemorizeList(Activity activity, String mode, String tab) {
        Intent intent = new Intent(activity, MemorizeListActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    /**
     * Opens a recurring document setup.
     */
    public static void openMemorizeEdit(Activity activity, long memorizedId, String tab) {
        Intent intent = new Intent(activity, MemorizeEditActivity.class);
        intent.putExtra("mid", memorizedId);
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    /**
     * Opens a new recurring setup for a document.
     */
    public static void openMakeRecurring(Activity activity, long transactionId, String transactionType) {
        Intent intent = new Intent(activity, MemorizeEditActivity.class);
        // recordid and recordtype, not mid, so the editor starts a new setup from the document.
        intent.putExtra("recordid", transactionId);
        intent.putExtra("recordtype", transactionType);
        activity.startActivity(intent);
    }

    /**
     * Opens the note editor for a new note on a record.
     */
    public static void openNoteEdit(Activity activity, long refId, String refType, int action) {
        openNoteEditor(activity, 0L, refId, refType, action);
    }

    /**
     * Opens a note on a record in the note editor; the action (1 add, 2 edit) is also the request
     * code, so the caller learns of a saved note.
     */
    public static void openNoteEditor(Activity activity, long noteId, long refId, String refType, int action) {
        Intent intent = new Intent(activity, NoteEditActivity.class);
        intent.putExtra("note", noteId);
        intent.putExtra("ref", refId);
        intent.putExtra("reftype", refType);
        intent.putExtra("action", action);
        // The action doubles as the request code, so onActivityResult can tell an added note (1)
        // from an edited one (2).
        activity.startActivityForResult(intent, action);
    }

    /**
     * Opens a project of a customer.
     */
    public static void openProjectDetail(Activity activity, long projectId, long customerId) {
        Intent intent = new Intent(activity, ProjectEditActivity.class);
        intent.putExtra("project", projectId);
        intent.putExtra("customer", customerId);
        intent.putExtra("mode", MODE_EDIT);
        activity.startActivity(intent);
    }

    /**
     * Opens the project editor for a new project of a customer; with a request code it returns
     * the new id under "project".
     */
    public static void openNewProject(Activity activity, long customerId, Integer requestCode) {
        Intent intent = new Intent(activity, ProjectEditActivity.class);
        intent.putExtra("customer", customerId);
        intent.putExtra("mode", MODE_NEW);
        // Without a request code the editor is started plainly and returns nothing.
        start(activity, intent, requestCode);
    }

    // ------------------------------------------------------------------------------------------
    // Custom fields
    // ------------------------------------------------------------------------------------------

    private static void openCustomFieldList(Activity activity, int subtype) {
        Intent intent = new Intent(activity, CustomFieldListActivity.class);
        // subtype selects the kind: 1 body, 2 line, 3 contact, 4 item, 6 project, 7 company, as
        // the starters below pass it.
        intent.putExtra("subtype", subtype);
        activity.startActivity(intent);
    }

    /** Opens the custom fields of document bodies. */
    public static void openCustomValueList(Activity activity) {
        openCustomFieldList(activity, 1);
    }

    /** Opens the custom fields of document lines. */
    public static void openCustomListType2(Activity activity) {
        openCustomFieldList(activity, 2);
    }

    /** Opens the custom fields of customers and vendors. */
    public static void openCustomListType3(Activity activity) {
        openCustomFieldList(activity, 3);
    }

    /** Opens the custom fields of items. */
    public static void openItemCustomList(Activity activity) {
        openCustomFieldList(activity, 4);
    }

    /** Opens the custom fields of projects. */
    public static void openProjectCustomList(Activity activity) {
        openCustomFieldList(activity, 6);
    }

    /** Opens the custom fields of the company. */
    public static void openCompanyCustomList(Activity activity) {
        openCustomFieldList(activity, 7);
    }

    /**
     * Opens the custom field list of a record's kind, from the record: its id, its owner type
     * (new fields apply to it; a document type,
     * "customer", "vendor", "item", "company" ...) and the custom field kind (1 body, 2 line,
     * 3 contact, 4 item, 6 project, 7 company).
     */
    public static void openCustomValueList(Activity activity, long recordId, String ownerType, int subtype) {
        activity.startActivity(customValuesIntent(activity, recordId, ownerType, subtype));
    }

    /**
     * Opens the custom field list of a record's kind for a result (the caller reloads its fields).
     */
    public static void openCustomValueListForResult(Activity activity, long recordId, String ownerType, int subtype,
            int requestCode) {
        activity.startActivityForResult(customValuesIntent(activity, recordId, ownerType, subtype), requestCode);
    }

    private static Intent customValuesIntent(Activity activity, long recordId, String ownerType, int subtype) {
        Intent intent = new Intent(activity, CustomFieldListActivity.class);
        // recordid and recordtype tie the list to one record, unlike openCustomFieldList, which
        // shows the kind alone.
        intent.putExtra("recordid", recordId);
        intent.putExtra("recordtype", ownerType);
        intent.putExtra("subtype", subtype);
        return intent;
    }

    // ------------------------------------------------------------------------------------------
    // Email templates, printing
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the email (1) or SMS (3) templates, those applying to a document type when given.
     */
    public static void openEmailTemplate(Activity activity, String applyTo, int type) {
        Intent intent = new Intent(activity, EmailTemplateActivity.class);
        // applyto may be null, giving the templates of every document type.
        intent.putExtra("applyto", applyTo);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Opens an email template.
     */
    public static void openEmailTemplateEdit(Activity activity, long templateId) {
        Intent intent = new Intent(activity, EmailTemplateEditActivity.class);
        intent.putExtra("id", templateId);
        activity.startActivity(intent);
    }

    /**
     * Opens the template editor for a new template of a type.
     */
    public static void openEmailTemplateEditByType(Activity activity, int type) {
        Intent intent = new Intent(activity, EmailTemplateEditActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Opens the print templates.
     */
    public static void openPrintSetupTemplates(Activity activity) {
        activity.startActivity(new Intent(activity, PrintSetupTemplatesActivity.class));
    }

    /**
     * Opens a print template file.
     */
    public static void openTemplate(Activity activity, String templateFile) {
        Intent intent = new Intent(activity, TemplateActivity.class);
        intent.putExtra("file", templateFile);
        activity.startActivity(intent);
    }

    /**
     * Opens the list of themes to download.
     */
    public static void openThemeList(Activity activity) {
        activity.startActivity(new Intent(activity, ThemeListActivity.class));
    }

    /**
     * Opens the areas of the print template of a document type.
     */
    public static void openTemplateAreas(Activity activity, String transactionType) {
        Intent intent = new Intent(activity, TemplateAreasActivity.class);
        intent.putExtra("transactiontype", transactionType);
        activity.startActivity(intent);
    }

    /** Opens the printed totals of a document type code. */
    public static void openPrintTotals(Activity activity, String typeCode) {
        Intent intent = new Intent(activity, PrintTotals.class);
        // The type extra here is the one-letter code (see transactionTypeToCode), unlike the
        // watermark screen, which takes the full type.
        intent.putExtra("type", typeCode);
        activity.startActivity(intent);
    }

    /** Opens the printed line blocks of a document type code. */
    public static void openPrintLineItemBlocks(Activity activity, String typeCode) {
        Intent intent = new Intent(activity, PrintLineItemBlocks.class);
        intent.putExtra("type", typeCode);
        activity.startActivity(intent);
    }

    /** Opens the printed additional blocks of a document type code. */
    public static void openPrintAdditionalBlocks(Activity activity, String typeCode) {
        Intent intent = new Intent(activity, PrintAdditionalBlocks.class);
        intent.putExtra("type", typeCode);
        activity.startActivity(intent);
    }

    /** Opens the watermark settings of a document type. */
    public static void openWatermarkPreferences(Activity activity, String transactionType) {
        Intent intent = new Intent(activity, PreferencesSubDocumentWatermarks.class);
        intent.putExtra("type", transactionType);
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Data: backup, restore, Dropbox, import, export, QuickBooks
    // ------------------------------------------------------------------------------------------

    /** Opens the database backup. */
    public static void openBackupDb(Activity activity) {
        activity.startActivity(new Intent(activity, BackupDbActivity.class));
    }

    /** Opens the database restore. */
    public static void openRestoreDb(Activity activity) {
        activity.startActivity(new Intent(activity, RestoreDbActivity.class));
    }

    /** Opens the database restore for a result. */
    public static void openRestoreDb(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, RestoreDbActivity.class), requestCode);
    }

    /** Opens the Dropbox settings, for a result when a request code is given. */
    public static void openDropboxSettings(Activity activity, Integer requestCode) {
        start(activity, new Intent(activity, DropboxSettings.class), requestCode);
    }

    /**
     * Opens the file picker in a folder; the chosen file comes back under "file_path".
     */
    public static void openFilePicker(Activity activity, String folderPath, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        // file_path sends the starting folder and later brings the chosen file back.
        intent.putExtra("file_path", folderPath);
        intent.putExtra("pickmode", FilePickerActivity.pickFileMode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the CSV export for a record type (null to choose) and list filter.
     */
    public static void openExportCsv(Activity activity, String recordType, String filter) {
        Intent intent = new Intent(activity, ExportCsvActivity.class);
        intent.putExtra("recordtype", recordType);
        intent.putExtra("filter", filter);
        activity.startActivity(intent);
    }

    /** Opens the CSV import, the record type to be chosen there. */
    public static void openImportCsv(Activity activity) {
        activity.startActivity(new Intent(activity, ImportCsvActivity.class));
    }

    /** Opens the CSV import of items. */
    public static void openImportItems(Activity activity) {
        Intent intent = new Intent(activity, ImportCsvActivity.class);
        // The import type is the localized label string, so the import screen compares it against
        // the same resource.
        intent.putExtra("importtype", activity.getString(R.string.import_items));
        activity.startActivity(intent);
    }

    /**
     * Opens the column mapping of an import file; the new map comes back under "mapping".
     */
    public static void openImportMapper(Activity activity, int requestCode, String importType, String csvFile,
            HashMap<String, Integer> mapping) {
        Intent intent = new Intent(activity, ImportMapperActivity.class);
        intent.putExtra("importtype", importType);
        intent.putExtra("csvfile", csvFile);
        // The mapping travels as a Serializable HashMap.
        intent.putExtra("mapping", mapping);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the QuickBooks IIF import. */
    public static void openQuickbooksImport(Activity activity) {
        activity.startActivity(new Intent(activity, MBQBI.class));
    }

    /** Opens the QuickBooks export (invoices to an IIF file). */
    public static void openQuickbooksExport(Activity activity) {
        activity.startActivity(new Intent(activity, MBQBS.class));
    }

    // ------------------------------------------------------------------------------------------
    // Reports
    // ------------------------------------------------------------------------------------------

    /**
     * Opens the reports home at a page (0 dashboard, 1 middle, 2 last).
     */
    public static void openReports(Activity activity, int tab) {
        Intent intent = new Intent(activity, ReportsHomeActivity.class);
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    /**
     * Opens the saved reports: the reports home at its saved-reports page, whose list adds
     * reports to the dashboard's saved-report rows.
     */
    public static void openSavedReports(Activity activity) {
        // TAB_LAST is the saved-reports page.
        openReports(activity, ReportsHomeActivity.TAB_LAST);
    }

    /**
     * Opens a summary report with its parameters ("year", "quarter", "month", "customer",
     * "customdate" ...; null for none); the dashboard kind opens the reports home.
     */
    public static void openReport(Activity activity, ReportType type, Bundle params) {
        // DASHBOARD never reaches the switch; it opens the reports home at page 0.
        if (type == ReportType.DASHBOARD) {
            openReports(activity, 0);
            return;
        }
        String salesType;
        switch (type) {
            case SALES_BY_MONTH:
                salesType = "sales_by_month";
                break;
            case SALES_BY_QTR:
                salesType = "sales_by_quarter";
                break;
            case SALES_BY_YEAR:
                salesType = "sales_by_year";
                break;
            case SALES_BY_CUSTOMER:
                salesType = "sales_by_customer";
                break;
            case SALES_JOURNAL:
                salesType = "sales_journal";
                break;
            case SALES_BY_ITEM:
                salesType = "sales_by_item";
                break;
            case CUSTOMER_AGING:
                salesType = "customer_aging";
                break;
            case PROFIT_LOSS:
                // The expenses come first from the companion expenses app, which
                // ReportIntegrationActivity asks; it then opens the report (openProfitLossReport).
                Intent fetch = new Intent(activity, com.obtanor.android.mobilebiz.ui.ReportIntegrationActivity.class);
                if (params != null) {
                    // Profit and loss takes a detour: the params go to ReportIntegrationActivity,
                    // which fetches the expenses and then calls openProfitLossReport.
                    fetch.putExtras(params);
                }
                activity.startActivity(fetch);
                return;
            default:
                // Every type not matched above opens as sales_by_users.
                salesType = "sales_by_users";
                break;
        }
        Intent intent = new Intent(activity, ReportSalesActivity.class);
        if (params != null) {
            // params are copied first, so the sales_type set afterwards replaces any sales_type
            // the caller put in them.
            intent.putExtras(params);
        }
        intent.putExtra("sales_type", salesType);
        activity.startActivity(intent);
    }

    /**
     * Opens the profit and loss report with the period ("customdate") and the expenses
     * ("categories" and "amounts") that ReportIntegrationActivity fetched.
     */
    public static void openProfitLossReport(Activity activity, Bundle params) {
        Intent intent = new Intent(activity, ReportSalesActivity.class);
        // sales_type is added after the params, so it wins over one inside them.
        intent.putExtras(params);
        intent.putExtra("sales_type", "profit_loss");
        activity.startActivity(intent);
    }

    /**
     * Opens a saved report in the grid of its type (1 sales register, 2 monthly taxes, 3 customer
     * profitability, 4 items sold, 6 payments, 7 item inventory, 8 items sold details, 9 purchase
     * register). Other types have no grid and open nothing.
     */
    public static void openSavedReportGrid(Activity activity, long reportId, int type) {
        Class<?> target;
        switch (type) {
            case 1:
                target = ReportSalesRegister.class;
                break;
            case 2:
                target = ReportMonthlyTaxes.class;
                break;
            case 3:
                target = ReportCustomerProfitability.class;
                break;
            case 4:
                target = ReportItemProfitability.class;
                break;
            case 6:
                target = ReportPaymentRegister.class;
                break;
            case 7:
                target = ReportItemInventory.class;
                break;
            case 8:
                target = ReportItemProfitabilityDetails.class;
                break;
            case 9:
                target = ReportPurchaseRegister.class;
                break;
            // Type 5, like any other unlisted number, opens no screen.
            default:
                return;
        }
        Intent intent = new Intent(activity, target);
        intent.putExtra("id", reportId);
        activity.startActivity(intent);
    }

    /**
     * Asks for a new title of a saved report and stores it.
     */
    public static void openReportSaveAs(final Activity activity, final long reportId) {
        final BizDatabase session = ((MyApplication) activity.getApplication()).getDataManager();
        String title = "";
        // The current title fills the field and the dialog title; an unknown report leaves both
        // blank.
        Cursor c = session.getReport(reportId);
        try {
            if (c.moveToFirst()) {
                title = AppUtils.getStringColumn(c, "rpt_title");
            }
        } finally {
            c.close();
        }
        final EditText titleField = new EditText(activity);
        titleField.setSingleLine(true);
        titleField.setText(title);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(titleField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newTitle = titleField.getText().toString().trim();
                        boolean saved = false;
                        // A blank title is not saved, and the failure message is shown.
                        if (newTitle.length() > 0) {
                            ContentValues values = new ContentValues();
                            // _id goes into the values so that updateReport can find the row.
                            values.put("_id", reportId);
                            values.put("rpt_title", newTitle);
                            saved = session.updateReport(values);
                        }
                        AppUtils.showToast(activity, activity.getString(saved
                                ? R.string.record_update_success_msg : R.string.record_update_failed_msg));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    // ------------------------------------------------------------------------------------------
    // Barcodes
    // ------------------------------------------------------------------------------------------

    /** Opens the barcode scanning screen. */
    public static void openBarcodeScanner(Activity activity) {
        activity.startActivity(new Intent(activity, ScanBarcodeActivity.class));
    }

    // ------------------------------------------------------------------------------------------
    // Sync
    // ------------------------------------------------------------------------------------------

    /**
     * Runs one server action ("1" sync, "2" download all, "3" download files, ...) without
     * waiting for its result.
     */
    public static void startSynchAction(Activity activity, String action) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        intent.putExtra("action", action);
        activity.startActivity(intent);
    }

    /**
     * Runs one server action ("1" sync, "5" reset cloud data, "6" roles ...) for a result.
     */
    public static void startSynchActionForResult(Activity activity, String action, int requestCode) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        intent.putExtra("action", action);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Removes an online print template described by the JSON ({"id", "folder"}).
     */
    public static void openSynchDirect(Activity activity, String templateJson, int requestCode) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        // Action "9" removes an online template; its description goes under anydata.
        intent.putExtra("action", "9");
        intent.putExtra("anydata", templateJson);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads a file with its JSON description (action "4", the company logo).
     */
    public static void startSynchUpload(Activity activity, String action, String file, String json, int requestCode) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("uploadfile", file);
        intent.putExtra("uploadjson", json);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Runs a download or sync action after login; "dashboard" as the success target returns
     * home afterwards. The company, when given, is the company to download.
     */
    public static void startSynchDownload(Activity activity, String action, String onSuccess, String onFail,
            String companyId) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("r_success", onSuccess);
        intent.putExtra("r_fail", onFail);
        // company is put only when given; with null the extra is left out.
        if (companyId != null) {
            intent.putExtra("company", companyId);
        }
        activity.startActivity(intent);
    }

    /**
     * Switches this device to a role of a company (action "7") for a result.
     */
    public static void startRoleSync(Activity activity, String roleId, String companyId, String onSuccess,
            String onFail, int requestCode) {
        Intent intent = new Intent(activity, SynchDirectActivity.class);
        intent.putExtra("action", "7");
        intent.putExtra("roleid", roleId);
        intent.putExtra("company", companyId);
        intent.putExtra("r_success", onSuccess);
        intent.putExtra("r_fail", onFail);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts a background sync of all changes unless one is running; the kind is 0, a full sync,
     * the only kind the sync service runs.
     */
    public static void startSync(Activity activity, int kind, boolean showToasts) {
        // Skipped while the service runs, so a sync in progress is not sent another start request.
        if (!AppUtils.isSyncServiceRunning(activity)) {
            Intent intent = new Intent(activity, SyncAutoService.class);
            // EXTRA_TOASTS tells the service whether to show progress toasts.
            intent.putExtra(SyncAutoService.EXTRA_TOASTS, showToasts);
            activity.startService(intent);
        }
    }

    /**
     * Opens the login screen and closes the calling screen.
     */
    public static void openSynchLoginAndFinish(Activity activity) {
        activity.startActivity(new Intent(activity, SynchLoginActivity.class));
        activity.finish();
    }

    /** Opens the sync options. */
    public static void openSynchOptions(Activity activity) {
        activity.startActivity(new Intent(activity, SynchOptionsActivity.class));
    }

    /** Opens the reset of the cloud data. */
    public static void openSynchResetCloud(Activity activity) {
        activity.startActivity(new Intent(activity, SynchResetCloudActivity.class));
    }

    /** Opens the reset of this device's data. */
    public static void openSynchResetDevice(Activity activity) {
        activity.startActivity(new Intent(activity, SynchResetDeviceActivity.class));
    }

    /**
     * Opens the record-limit screen for the limit reached (1 customers, 2 transactions,
     * 3 companies).
     */
    public static void openSynchRecordLimit(Activity activity, int from, Integer requestCode) {
        Intent intent = new Intent(activity, SynchRecordLimit.class);
        intent.putExtra("from", from);
        start(activity, intent, requestCode);
    }

    /**
     * Opens the record-limit screen from a place (1 customers, 2 transactions, 3 companies,
     * 4 sync) for the limit the server reported (same codes, 0 for none).
     */
    public static void startSynchRecordLimit(Activity activity, int from, int overLimitType) {
        startSynchRecordLimit(activity, from, overLimitType, null);
    }

    /**
     * Opens the record-limit screen, for a result when a request code is given.
     */
    public static void startSynchRecordLimit(Activity activity, int from, int overLimitType, Integer requestCode) {
        Intent intent = new Intent(activity, SynchRecordLimit.class);
        intent.putExtra("from", from);
        intent.putExtra("overlimittype", overLimitType);
        start(activity, intent, requestCode);
    }

    /**
     * Opens the record-limit screen from a service.
     */
    public static void startSynchRecordLimitFromContext(Context context, int from, int overLimitType) {
        Intent intent = new Intent(context, SynchRecordLimit.class);
        intent.putExtra("from", from);
        intent.putExtra("overlimittype", overLimitType);
        // A service has no task to start an activity in, so NEW_TASK is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
