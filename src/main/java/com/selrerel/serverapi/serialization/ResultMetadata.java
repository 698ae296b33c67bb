package com.selrerel.serverapi.serialization;

/**
 * Metadata describing a paged ResultSet returned by the server
 */
public class ResultMetadata {
    public int    total;
    public int    start;
    public int    count;
    public String load;
}
