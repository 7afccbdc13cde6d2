/*
 * Acts as a FileFilter that tests each file with AndroidMessagePersistor's message check when kind
 * is 0, and its pending check for any other kind.
 */
package com.cydero.unity;

import java.io.File;
import java.io.FileFilter;

public final class PersistorFileFilter implements FileFilter {
    public final int kind;

    public PersistorFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        switch (kind) {
            case 0:
                return AndroidMessagePersistor.isMessageFile(file);
            default:
                return AndroidMessagePersistor.isPendingFile(file);
        }
    }
}
