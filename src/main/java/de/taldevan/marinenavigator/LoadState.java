package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Iterator;

/**
 * Plain holder with public fields. archiveMode is a boxed Boolean that starts false.
 */
public class LoadState {
    public MarineNavigator.ChartRegistry registry;
    public int progress = 0;
    public Iterator<String> entries;
    public Boolean archiveMode = false;

    public File currentFile;
    public String currentName;
    public String label;
    public int index;
    public int fileCount;
}
