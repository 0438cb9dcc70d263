/*
 * Position key made of a row and a section, ordered by section first and row second, with equals
 * and hashCode both built from the two fields. Note that the constructor takes the row before the
 * section. For example, row 3 of section 2 hashes to 31 × 2 + 3 = 65.
 */
package com.selronia.employeeapp.android;

/**
 * A row within a section. Ordered by section, then row.
 */
public class IndexPath implements Comparable<IndexPath> {

    public final int row;
    public final int section;

    public IndexPath(int row, int section) {
        this.row = row;
        this.section = section;
    }

    @Override
    public int compareTo(IndexPath other) {
        if (section != other.section) {
            return Integer.compare(section, other.section);
        }
        return Integer.compare(row, other.row);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IndexPath)) {
            return false;
        }
        IndexPath other = (IndexPath) o;
        return row == other.row && section == other.section;
    }

    @Override
    public int hashCode() {
        return 31 * section + row;
    }
}
