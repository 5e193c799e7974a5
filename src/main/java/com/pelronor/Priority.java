/*
 * Three priority levels in ascending order: LOW, MEDIUM, then HIGH.
 */
package com.pelronor;

public enum Priority {
    LOW, MEDIUM, HIGH
}
