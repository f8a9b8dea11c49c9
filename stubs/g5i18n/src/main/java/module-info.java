/**
 * Stand-in for the maker's localization module, written from the library's uses: messages are the
 * {@code @DefaultString} patterns, with no translations.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
