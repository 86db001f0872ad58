package com.parse.ui;

/**
 * Interface notifier for profile picture changes.
 */
public interface ParseProfilePictureListener {
    /**
     * Called when the profile picture should be changed.
     */
    void changeProfilePicture();
}
