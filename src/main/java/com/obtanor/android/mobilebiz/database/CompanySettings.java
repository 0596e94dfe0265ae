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
 * The fields do not carry the names of the company columns that BizDatabase.fillCompany reads
 * into them: userId _id, phone co_slogan, email co_address, fax co_phone, currencyCode co_email,
 * taxId co_website, city (getHeader) co_lgurl, zip co_lgurlwidth, country co_lgurlheight,
 * state co_lglocal, website co_lglocalwidth, logoPath co_lglocalheight, legalName co_currency,
 * dateLocale co_locale, thousandsSeparator co_pp_bussid, paymentTerms co_pp_btnurl,
 * decimalSeparator co_pp_country, currencySymbol co_pp_currency, footer co_pp_paynow,
 * lastSyncTime the tax 1 code id (co_tax_1), header (getHeaderText) the tax 1 rate,
 * nextSyncTime the tax 2 code id (co_tax_2), signature the tax 2 rate, taxMode co_tax_type.
 */
public class CompanySettings {

    String name = "";
    String currencyCode = "";
    long userId;
    String phone = "";
    String email = "";
    String fax = "";
    String taxId = "";
    String city = "";
    String state = "";
    long lastSyncTime;
    long nextSyncTime;
    String zip = "";
    String country = "";
    String website = "";
    String logoPath = "";
    String legalName = "";
    String dateLocale = "";
    String thousandsSeparator = "";
    String decimalSeparator = "";
    String currencySymbol = "";
    String paymentTerms = "";
    String footer = "";
    String header = "";
    String signature = "";

    int taxMode;
    boolean taxInclusive = false;

    String shortDatePattern = "";
    String mediumDatePattern = "";
    String longDatePattern = "";

    Map<String, String> fieldValues = new HashMap<String, String>();

    public String getHeader() {
        return city;
    }

    public void setHeader(String city) {
        this.city = city;
    }

    public String getHeaderText() {
        return header;
    }

    public void setHeaderText(String header) {
        this.header = header;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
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

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public long getNextSyncTime() {
        return nextSyncTime;
    }

    public void setNextSyncTime(long nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

    public int getTaxMode() {
        return taxMode;
    }

    public void setTaxMode(int taxMode) {
        this.taxMode = taxMode;
    }

    /**
     * User id 1 marks the default user.
     */
    public boolean isDefaultUser() {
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
        return AppUtils.trimOrEmpty(fieldValues.get(key));
    }

    /**
     * Returns null when dateLocale is blank or cannot be parsed. Parse errors are printed, not
     * thrown.
     */
    public Locale getLocale() {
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
        if (intFmtUi.equals("3")) shortDateUIFormat = shortDatePattern;
        if (intFmtUi.equals("2")) shortDateUIFormat =  mediumDatePattern;
        if (intFmtUi.equals("1")) shortDateUIFormat =  longDatePattern;
        if (AppUtils.isBlank(shortDateUIFormat)) {
            shortDateUIFormat = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(Integer.valueOf(intFmtUi), locale)).toLocalizedPattern();
        }
        return shortDateUIFormat;
    }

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
        // Only "1" and "0" are recognized. Any other value, such as "true", or a missing key keeps
        // defaultValue.
        if ("1".equals(settingValue)) {
            booleanValue = true;
        } else if ("0".equals(settingValue)) {
            booleanValue = false;
        }
        return booleanValue;
    }

    public void setReservedText(String sliderPosition) {

    }

    public void setReservedToggle(boolean sliderPosition) {

    }

    public void setReservedFlag(boolean sliderPosition) {

    }

    public void setReservedNote(String markerIncluded) {

    }

    /**
     * Returns the live map, so changes made by the caller change these settings.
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
        String label = "";
        if (fieldValues != null) {
            String entityCode = null;
            // Type codes are estimate q, salesorder o, invoice i, cashsale c and purchaseorder p.
            // Any other type gives an empty label.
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
                // Tax types 1 and 2 read the "taxes" label, and types 3 and 4 read the "tax1"
                // label. For example, invoice with type 3 reads "tpl_ttllbl_tax1_i". Any other tax
                // type leaves the label empty.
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
                // For example, purchaseorder with type 4 reads "tpl_ttllbl_tax2_p".
                if (taxType == 3
                        || taxType == 4) {
                    label = getSetting("tpl_ttllbl_tax2_" + entityCode);
                }
            }
        }
        return label;
    }

    /**
     * getDatePattern uses this field for UI format code "3".
     */
    public void setShortDatePattern(String shortDateFormatUiDisplay) {
        shortDatePattern = shortDateFormatUiDisplay;
    }

    /**
     * getDatePattern uses this field for UI format code "2".
     */
    public void setMediumDatePattern(String mediumDateFormatUiDisplay) {
        mediumDatePattern = mediumDateFormatUiDisplay;
    }

    /**
     * getDatePattern uses this field for UI format code "1".
     */
    public void setLongDatePattern(String longDateFormatUiDisplay) {
        longDatePattern = longDateFormatUiDisplay;
    }

}
