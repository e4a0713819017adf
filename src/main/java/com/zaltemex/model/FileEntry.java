/*
 * Public-field record of one file: path, display label, type and size.
 */
package com.zaltemex.model;

public class FileEntry {
    public String path;
    public String label;
    public String type;
    public long size;
}
