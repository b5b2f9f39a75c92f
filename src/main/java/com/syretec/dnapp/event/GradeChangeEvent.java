package com.syretec.dnapp.event;

/**
 * Carries no data; only its type distinguishes it from the others.
 */
public class GradeChangeEvent {
    public GradeChangeEvent() {
    }
}
