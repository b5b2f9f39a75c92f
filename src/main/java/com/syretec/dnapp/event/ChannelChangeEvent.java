/*
 * Carries no data: a class with only an empty constructor, told apart by its type alone.
 */
package com.syretec.dnapp.event;

public class ChannelChangeEvent {
    public ChannelChangeEvent() {
    }
}
