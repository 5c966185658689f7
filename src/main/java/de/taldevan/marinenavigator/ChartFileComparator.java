package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Comparator;

/**
 * ZIP files sort first, by case-insensitive name, then all other files, by case-insensitive
 * name.
 */
public class ChartFileComparator implements Comparator<File>
{
    @Override
    public int compare(File f1, File f2) {
        if (f1.getName().toUpperCase().endsWith(".ZIP")) {
            if (f2.getName().toUpperCase().endsWith(".ZIP"))
                return f1.getName().compareToIgnoreCase(f2.getName());
            return -1;
        }
        else if (f2.getName().toUpperCase().endsWith(".ZIP"))
            return 1;
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
