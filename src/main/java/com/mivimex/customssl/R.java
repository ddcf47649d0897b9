package com.mivimex.customssl;

public final class R {

    private R() {
    }

    /**
     * Contains the R.raw.* asset constants.
     */
    public static final class raw {

        private raw() {
        }

        /**
         * Reference to the bundled PEM file (R.raw.custom_ca_pem).
         */
        public static final int custom_ca_pem = 0x7f0b0000;
    }

    /**
     * Contains the R.xml.* constants.
     */
    public static final class xml {

        private xml() {
        }

        /**
         * Reference to the XML resource (R.xml.custom_ca).
         */
        public static final int custom_ca = 0x7f0f0000;
    }
}
