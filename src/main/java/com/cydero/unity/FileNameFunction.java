/*
 * Maps a File to its bare name via getName, dropping any parent path.
 */
package com.cydero.unity;

import java.io.File;
import java.util.function.Function;

public final class FileNameFunction implements Function {
    @Override
    public final Object apply(Object file) {
        return ((File) file).getName();
    }
}
