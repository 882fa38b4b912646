package ru.pelrevel.full.hfpager;

/**
 * Holds the restart flag: settings set it, MainActivity clears it and recreates itself.
 */
public class GpsService {
    /**
     * Static, so it lives only as long as the process and is never saved.
     */
    public static boolean needReboot = false;
}
