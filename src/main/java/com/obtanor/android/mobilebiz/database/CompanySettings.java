/*
 * Holds the profile of one company, plus a string map of further settings that several accessors
 * read in different ways. getSetting trims the stored value. getSettingOrDefault and
 * getSettingWithFallback replace blanks. getBooleanSetting accepts only "1" and "0". getLocale
 * parses dateLocale, and getTimePattern and getDatePattern depend on it, using Locale.US when it
 * gives null. getDatePattern also reads the "co_fmt_date_ui" setting and the three stored
 * patterns. The two tax label methods turn a transaction type into a one-letter code and look up a
 * setting key built from it.
 */
package com.obtanor.android.mobilebiz.database;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds company profile fields plus a map of stored settings by key. String fields start empty
 * rather than null.
 * <p>
 * Each field carries the name of the company column that BizDatabase.fillCompany reads into it
 * (logoUrl co_lgurl, localLogo co_lglocal, the paypal fields co_pp_*); tax1 and tax2 hold the ids
 * of the company's tax codes (co_tax_1, co_tax_2), and tax1Rate and tax2Rate their rates.
 */
public class CompanySettings {

    String name = "";
    String email = "";
    /**
     * A value of 1 is what isDefaultUser treats as the default user.
     */
    long userId;
    String slogan = "";
    String address = "";
    String phone = "";
    String website = "";
    String logoUrl = "";
    String localLogo = "";
    long tax1;
    long tax2;
    String logoUrlWidth = "";
    String logoUrlHeight = "";
    String localLogoWidth = "";
    String localLogoHeight = "";
    String currency = "";
    /**
     * Parsed by getLocale; a blank or unparsable value gives a null locale, and the pattern
     * methods then use Locale.US.
     */
    String dateLocale = "";
    String paypalBusinessId = "";
    String paypalCountry = "";
    String paypalCurrency = "";
    String paypalButtonUrl = "";
    String paypalPayNow = "";
    String tax1Rate = "";
    String tax2Rate = "";

    int taxMode;
    /**
     * Starts false until setTaxInclusive is called.
     */
    boolean taxInclusive = false;

    /**
     * getDatePattern picks one of these by the "co_fmt_date_ui" code; a blank pattern makes it
     * fall back to the locale's own pattern.
     */
    String shortDatePattern = "";
    String mediumDatePattern = "";
    String longDatePattern = "";

    /**
     * Keyed by setting name; every setting accessor reads this map, and getFieldValues hands out
     * this same instance.
     */
    Map<String, String> fieldValues = new HashMap<String, String>();

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getTax1Rate() {
        return tax1Rate;
    }

    public void setTax1Rate(String tax1Rate) {
        this.tax1Rate = tax1Rate;
    }

    public String getPaypalButtonUrl() {
        return paypalButtonUrl;
    }

    public void setPaypalButtonUrl(String paypalButtonUrl) {
        this.paypalButtonUrl = paypalButtonUrl;
    }

    public String getPaypalPayNow() {
        return paypalPayNow;
    }

    public void setPaypalPayNow(String paypalPayNow) {
        this.paypalPayNow = paypalPayNow;
    }

    public String getTax2Rate() {
        return tax2Rate;
    }

    public void setTax2Rate(String tax2Rate) {
        this.tax2Rate = tax2Rate;
    }

    public String getLocalLogoHeight() {
        return localLogoHeight;
    }

    public void setLocalLogoHeight(String localLogoHeight) {
        this.localLogoHeight = localLogoHeight;
    }

    public String getPaypalCurrency() {
        return paypalCurrency;
    }

    public void setPaypalCurrency(String paypalCurrency) {
        this.paypalCurrency = paypalCurrency;
    }

    public String getPaypalCountry() {
        return paypalCountry;
    }

    public void setPaypalCountry(String paypalCountry) {
        this.paypalCountry = paypalCountry;
    }

    public String getPaypalBusinessId() {
        return paypalBusinessId;
    }

    public void setPaypalBusinessId(String paypalBusinessId) {
        this.paypalBusinessId = paypalBusinessId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLocalLogoWidth() {
        return localLogoWidth;
    }

    public void setLocalLogoWidth(String localLogoWidth) {
        this.localLogoWidth = localLogoWidth;
    }

    public String getLogoUrlHeight() {
        return logoUrlHeight;
    }

    public void setLogoUrlHeight(String logoUrlHeight) {
        this.logoUrlHeight = logoUrlHeight;
    }

    public String getLogoUrlWidth() {
        return logoUrlWidth;
    }

    public void setLogoUrlWidth(String logoUrlWidth) {
        this.logoUrlWidth = logoUrlWidth;
    }

    public String getLocalLogo() {
        return localLogo;
    }

    public void setLocalLogo(String localLogo) {
        this.localLogo = localLogo;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getTax1() {
        return tax1;
    }

    public void setTax1(long tax1) {
        this.tax1 = tax1;
    }

    public long getTax2() {
        return tax2;
    }

    public void setTax2(long tax2) {
        this.tax2 = tax2;
    }

    public int getTaxMode() {
        return taxMode;
    }

    public void setTaxMode(int taxMode) {
        this.taxMode = taxMode;
    }

    public boolean isDefaultUser() {
        // Only the exact id 1 counts; any other id, including an unset 0, is not the default user.
        return this.userId == 1L;
    }

    public boolean isTaxInclusive() {
        return taxInclusive;
    }

    public void setTaxInclusive(boolean taxInclusive) {
        this.taxInclusive = taxInclusive;
    }

    public String getDateLocale() {
        return dateLocale;
    }

    public void setDateLocale(String dateLocale) {
        this.dateLocale = dateLocale;
    }

    public String getSetting(String key) {
        // A missing key passes null to AppUtils.trimOrEmpty, so the result for absent keys depends
        // on that helper.
        return AppUtils.trimOrEmpty(fieldValues.get(key));
    }

    public Locale getLocale() {
        // Stays null when dateLocale is blank or when parseLocale throws. The exception is printed
        // and swallowed, so callers must handle null.
        Locale locale = null;
        try {
            if (AppUtils.isNotBlank(dateLocale)) {
                locale = AppUtils.parseLocale(dateLocale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locale;
    }

    /**
     * Return the localized short time pattern, using US when no locale is set.
     * @return
     */
    public String getTimePattern() {
        Locale locale = getLocale();
        if (locale == null)
            locale = Locale.US;
        // The cast assumes the platform returns a SimpleDateFormat; toLocalizedPattern then gives
        // the SHORT time pattern for the locale.
        String timePattern = ((SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT, locale)).toLocalizedPattern();
        return timePattern;
    }

    /**
     * Return the date pattern for the UI date format setting ("1" long, "2" medium, "3" short),
     * falling back to the locale pattern when none is stored.
     * @return
     */
    public String getDatePattern() {
        String shortDateUIFormat = null;
        Locale locale = getLocale();
        if (locale == null)
            locale = Locale.US;
        // The codes match the DateFormat styles: 1 LONG, 2 MEDIUM, 3 SHORT. The locale pattern is
        // used when the stored field is blank (a company whose date formats were never saved), or
        // when the code is some other value, which Integer.valueOf must then parse.
        String intFmtUi = getSettingOrDefault("co_fmt_date_ui", "3");
        // The checks are independent, but a code matches at most one. For example, code "2" with
        // an empty mediumDatePattern drops to the locale branch, which gives the MEDIUM pattern.
        if (intFmtUi.equals("3")) shortDateUIFormat = shortDatePattern;
        if (intFmtUi.equals("2")) shortDateUIFormat =  mediumDatePattern;
        if (intFmtUi.equals("1")) shortDateUIFormat =  longDatePattern;
        if (AppUtils.isBlank(shortDateUIFormat)) {
            // A code that is neither blank-matched nor numeric, such as "x", makes Integer.valueOf
            // throw NumberFormatException out of this method.
            shortDateUIFormat = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(Integer.valueOf(intFmtUi), locale)).toLocalizedPattern();
        }
        return shortDateUIFormat;
    }

    /**
     * Example: for a key stored as "  ", ("n/a", true) returns "", while ("n/a", false) returns
     * whatever defaultIfBlank gives for "  " and "n/a".
     */
    public String getSettingWithFallback(String key, String blankOption, boolean useBlank) {
        String value = fieldValues.get(key);
        // With useBlank true, a missing or blank value gives "" instead of blankOption. With
        // useBlank false, defaultIfBlank decides the result.
        if ((value != null && !AppUtils.isBlank(value)) || !useBlank) {
            return AppUtils.defaultIfBlank(value, blankOption);
        }
        return "";
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        String settingValue = fieldValues.get(key);
        boolean booleanValue = defaultValue;
        // Only the exact strings "1" and "0" are recognized; "true", " 1" or a missing key all
        // return defaultValue.
        if ("1".equals(settingValue)) {
            booleanValue = true;
        } else if ("0".equals(settingValue)) {
            booleanValue = false;
        }
        return booleanValue;
    }

    public void setTax1Name(String tax1Name) {

    }

    public void setSystemFlag(boolean system) {

    }

    public void setDefaultFlag(boolean isDefault) {

    }

    public void setTax2Name(String tax2Name) {

    }

    /**
     * Returns the live map, so a caller's changes alter what every setting accessor on this object
     * returns.
     */
    public Map<String, String> getFieldValues() {
        return fieldValues;
    }

    public String getSettingOrDefault(String key, String defaultValue) {
        return AppUtils.defaultIfBlank((String)fieldValues.get(key), defaultValue);
    }

    /**
     * Get the tax label for a transaction type.
     *
     * @param type
     * @param taxType
     * @return
     */
    public String getTaxLabel(String type, int taxType) {
        // An unknown type, or a taxType outside 1 to 4, leaves the result "". Types 1 and 2 read
        // the combined "taxes" label and types 3 and 4 the first tax label. For example,
        // ("invoice", 3) returns getSetting("tpl_ttllbl_tax1_i").
        String label = "";
        if (fieldValues != null) {
            String entityCode = null;
            // The type strings are distinct, so at most one of these checks sets entityCode.
            if ("estimate".equals(type)) {
                entityCode = "q";
            }
            if ("salesorder".equals(type)) {
                entityCode = "o";
            }
            if ("invoice".equals(type)) {
                entityCode = "i";
            }
            if ("cashsale".equals(type)) {
                entityCode = "c";
            }
            if ("purchaseorder".equals(type)) {
                entityCode = "p";
            }

            if (entityCode != null) {
                if (taxType == 1
                        || taxType == 2) {
                    label = getSetting("tpl_ttllbl_taxes_" + entityCode);
                }
                if (taxType == 3
                        || taxType == 4) {
                    label = getSetting("tpl_ttllbl_tax1_" + entityCode);
                }
            }
        }
        return label;
    }

    /**
     * Get the second tax label for a transaction type; empty unless the tax type is 3 or 4.
     * @param type
     * @param taxType
     * @return
     */
    public String getTax2Label(String type, int taxType) {
        // Uses the same type-to-code mapping as getTaxLabel. For example, ("purchaseorder", 4)
        // reads "tpl_ttllbl_tax2_p", while taxType 1 or 2 returns "".
        String label = "";
        if (fieldValues != null) {
            String entityCode = null;
            if ("estimate".equals(type)) {
                entityCode = "q";
            }
            if ("salesorder".equals(type)) {
                entityCode = "o";
            }
            if ("invoice".equals(type)) {
                entityCode = "i";
            }
            if ("cashsale".equals(type)) {
                entityCode = "c";
            }
            if ("purchaseorder".equals(type)) {
                entityCode = "p";
            }

            if (entityCode != null) {
                if (taxType == 3
                        || taxType == 4) {
                    label = getSetting("tpl_ttllbl_tax2_" + entityCode);
                }
            }
        }
        return label;
    }

    /**
     * The stored pattern is returned by getDatePattern when the UI code is "3" and the pattern is
     * not blank.
     */
    public void setShortDatePattern(String shortDateFormatUiDisplay) {
        shortDatePattern = shortDateFormatUiDisplay;
    }

    /**
     * Used by getDatePattern for UI code "2".
     */
    public void setMediumDatePattern(String mediumDateFormatUiDisplay) {
        mediumDatePattern = mediumDateFormatUiDisplay;
    }

    /**
     * Used by getDatePattern for UI code "1".
     */
    public void setLongDatePattern(String longDateFormatUiDisplay) {
        longDatePattern = longDateFormatUiDisplay;
    }

}
