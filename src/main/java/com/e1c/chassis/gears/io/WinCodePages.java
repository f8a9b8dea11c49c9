package com.e1c.chassis.gears.io;

import com.e1c.annotations.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Charsets of the Windows console code pages whose names {@link Charset#forName(String)} does not
 * know, such as {@code cp65001}.
 */
public final class WinCodePages {

    /**
     * Keys must stay lower case, because the lookup lower-cases its input. Map.of refuses null or
     * duplicate keys. Charset.forName throws during class initialisation if the runtime lacks
     * KOI8-R, KOI8-U or GB18030.
     */
    private static final Map<String, Charset> CODE_PAGES = Map.of(
            "cp65001", StandardCharsets.UTF_8,
            "cp1200", StandardCharsets.UTF_16LE,
            "cp1201", StandardCharsets.UTF_16BE,
            "cp20127", StandardCharsets.US_ASCII,
            "cp20866", Charset.forName("KOI8-R"),
            "cp21866", Charset.forName("KOI8-U"),
            "cp28591", StandardCharsets.ISO_8859_1,
            "cp54936", Charset.forName("GB18030"));

    /**
     * Tells whether a code page name is in the table.
     *
     * @param codePage a code page name, for instance {@code cp65001}, in any case
     *
     * @return {@code true} if {@link #getCharsetForCodePage(String)} knows it
     */
    public static boolean isKnownCodePage(String codePage) {
        // A null name throws NullPointerException, as in getCharsetForCodePage, instead of
        // returning false.
        return getCharsetForCodePage(codePage) != null;
    }

    /**
     * Returns the charset of a code page.
     *
     * @param codePage a code page name, for instance {@code cp65001}, in any case
     *
     * @return the charset, or {@code null} if the code page is not in the table
     */
    @Nullable
    public static Charset getCharsetForCodePage(String codePage) {
        // Locale.ROOT keeps lower-casing independent of the default locale; under a Turkish
        // locale, for instance, "I" would not become "i".
        return CODE_PAGES.get(codePage.toLowerCase(Locale.ROOT));
    }

    private WinCodePages() {
    }
}
