/*
 * Stand-in for com.apple.eio.FileManager, Apple's macOS file manager extension to Java, which
 * these machines (no macOS host) lack. Only openURL is kept, handed to java.awt.Desktop.
 */
package com.apple.eio;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens URLs the way the macOS extension does, through the desktop's browser.
 */
public class FileManager {

    /**
     * Opens url in the desktop's browser; throws IOException when no browser can be reached or
     * url is not a valid URI.
     */
    public static void openURL(String url) throws IOException {
        if(!Desktop.isDesktopSupported()||!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser available to open "+url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch(URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
