package ru.pelrevel.full.hfpager;

import java.io.File;
import java.util.ArrayList;

/**
 * An entry of the message archive as the main screen lists it.
 */
public interface Item {
    /**
     * The list opens an entry only when this file is a directory.
     */
    File getFile();
    String getTitle();
    String getFileName();
    int getIconResource();
    ArrayList<Item> getChilds();
}
