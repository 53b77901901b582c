/*
 * Holds a mutable pair of a string name and an int count, both public and set by the one
 * constructor.
 */
package app.model;

public class KeyCount {
    public String name;
    public int count;

    public KeyCount(String n, int c) {
        name = n;
        count = c;
    }
}
