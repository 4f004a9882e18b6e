/*
 * Applies commands and answers queries, both as bytes with a timestamp.
 */
package com.quarilix.jquick;

public interface Model {
    void command(byte[] command, long timestamp);

    byte[] query(byte[] query, long timestamp);
}
