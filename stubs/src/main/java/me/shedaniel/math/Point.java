// Stand-in for REI's Point: a position on the screen.
package me.shedaniel.math;

public final class Point {
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
