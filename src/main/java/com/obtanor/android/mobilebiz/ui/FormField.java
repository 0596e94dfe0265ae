/*
 * Holds one labelled field (title, value, width, visibility) and turns a trailing "_L", "_C" or
 * "_R" marker on the title or value into a numeric alignment, stripping the marker from the stored
 * text. The two suffix methods turn those alignments back into marker text. titleAlignSuffix
 * returns it only when useAlignSuffix is set; valueAlignSuffix returns it regardless of the flag.
 */
package com.obtanor.android.mobilebiz.ui;

import java.io.Serializable;

public class FormField implements Serializable {
        String title;
        String value;
        int width;
        boolean visible;
        boolean useAlignSuffix;
        // alignment: 1 = left, 2 = center, 3 = right
        int titleAlign = 2;
        int valueAlign = 1;

        /**
         * Delegates with visible set to false.
         */
        public FormField(String title, String value, int width, boolean useAlignSuffix) {
            this(title, value, width, false, useAlignSuffix);
        }
        @Override
        public String toString() {
        	String result = "";
        	result +=  "title=" + title;
        	result += "\nvalue=" + value;
        	result += "\ntitleAlign=" + titleAlign;
        	result += "\nvalueAlign=" + valueAlign;
        	return result;
        }
        
        public String titleAlignSuffix() {
            if (!useAlignSuffix) {
                return "";
            }
            // An alignment outside 1..3 gives an empty suffix.
            if (1 == titleAlign) return "_L";
            if (2 == titleAlign) return "_C";
            if (3 == titleAlign) return "_R";

            return "";
        }

        public String valueAlignSuffix() {
            if (1 == valueAlign) return "_L";
            if (2 == valueAlign) return "_C";
            if (3 == valueAlign) return "_R";

            return "";
        }

        public FormField(String title, String value, int width, boolean visible, boolean useAlignSuffix) {
            // title and value can contain alignment maker. e.g. "Field Name_L" will be left aligned
            this.title = title;
            this.value = value;
            this.width = width;
            this.visible = visible;
            this.useAlignSuffix = useAlignSuffix;

            // Each check tests the original parameter, so only the last marker is stripped:
            // "Amount_R" gives titleAlign 3 and title "Amount", while "X_L_R" gives "X_L". A null
            // title or value throws NullPointerException here.
            if (title.endsWith("_L")) {
                titleAlign = 1;
                this.title = title.substring(0, title.lastIndexOf("_L"));
            }
            if (title.endsWith("_C")) {
                titleAlign = 2;
                this.title = title.substring(0, title.lastIndexOf("_C"));
            }
            if (title.endsWith("_R")) {
                titleAlign = 3;
                this.title = title.substring(0, title.lastIndexOf("_R"));
            }

            // A value with no marker keeps valueAlign 1 and its text unchanged.
            if (value.endsWith("_L")) {
                valueAlign = 1;
                this.value = value.substring(0, value.lastIndexOf("_L"));
            }
            if (value.endsWith("_C")) {
                valueAlign = 2;
                this.value = value.substring(0, value.lastIndexOf("_C"));
            }
            if (value.endsWith("_R")) {
                valueAlign = 3;
                this.value = value.substring(0, value.lastIndexOf("_R"));
            }
        }
}
