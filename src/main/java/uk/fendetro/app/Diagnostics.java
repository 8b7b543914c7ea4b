/*
 * Entry points for recording named diagnostic events; failure flattens an exception and up to five
 * of its causes into one "Class: message | " chain before passing it to event.
 */
package uk.fendetro.app;

import android.content.Context;

import java.io.File;

final class Diagnostics {
    private static File file;

    static synchronized void init(Context context) {
        // Intentionally does nothing.
    }

    static synchronized void event(String name, String detail) {
        // Intentionally does nothing.
    }

    static void failure(String name, Throwable error) {
        StringBuilder chain = new StringBuilder();
        Throwable cursor = error;
        // The cap of six throwables bounds the string and also stops the walk on a cyclic cause
        // chain.
        for (int depth = 0; cursor != null && depth < 6; depth++) {
            chain.append(cursor.getClass().getSimpleName()).append(": ")
                    .append(cursor.getMessage()).append(" | ");
            cursor = cursor.getCause();
        }
        event(name, chain.toString());
    }
}
