package com.gartatix.iKON;

/**
 * What a Fetcher got: the body, or null when the fetch failed.
 */
public class FetchResult {
    public final byte[] data;

    public FetchResult(byte[] data) {
        this.data = data;
    }
}
