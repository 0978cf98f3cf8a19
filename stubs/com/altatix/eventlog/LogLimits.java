// Stand-in for the maker's event-log library (not served by any registry): only what this project calls.
package com.altatix.eventlog;

/** How much a log keeps: its bytes and its entries. */
public record LogLimits(long bytes, int entries) {
}
