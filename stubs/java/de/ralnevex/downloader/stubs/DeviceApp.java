package de.ralnevex.downloader.stubs;

import java.io.File;

import de.ralnevex.downloader.App;

/**
 * Stand-in for the package installer's part (named in robolectric.properties): on a phone
 * nativeLibraryDir holds the native libraries that the installer unpacked; here it points at
 * stubs/device, whose scripts hand on to the machine's python3 and ffmpeg.
 */
public class DeviceApp extends App {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File("stubs/device").getAbsolutePath();
        super.onCreate();
    }
}
