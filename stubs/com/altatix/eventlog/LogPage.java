// Stand-in for the maker's event-log library (not served by any registry): only what this project calls.
package com.altatix.eventlog;

import java.util.List;

/** A page of log entries, oldest first. */
public record LogPage<T>(List<Entry<T>> entries) {

    /** One kept entry and the id it is kept under. */
    public record Entry<T>(long id, T value) {
    }
}
