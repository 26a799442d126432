/*
 * Holds one public value, the saltkey string, with no behavior.
 */
package com.mivarex.forum.data;

public class DiscuzMeta {
    public String saltkey;
}
