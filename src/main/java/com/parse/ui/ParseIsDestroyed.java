package com.parse.ui;

/**
 * Interface notifier for destruction.
 */
public interface ParseIsDestroyed {
    /**
     * @return true if object is being destroyed
     */
    boolean isDestroyed();
}
