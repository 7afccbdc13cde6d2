package com.cydero.contentprovider;

public final class R {
    private R() {}
}
