/**
 * Stand-in for the maker's nullness annotations module, written from the library's uses; the
 * annotations carry no behaviour.
 */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
