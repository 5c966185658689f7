/*
 * Mutable pair of a name and a time; the no-argument form leaves the name null and stamps the
 * current time.
 */
package de.taldevan.marinenavigator;

import java.util.Date;

public class TimestampedLabel {
    public String name; // label
    public Date time;   // timestamp

    public TimestampedLabel() {
        this(null, new Date());
    }

    public TimestampedLabel(String name, Date time) {
        this.name = name;
        this.time = time;
    }
}
