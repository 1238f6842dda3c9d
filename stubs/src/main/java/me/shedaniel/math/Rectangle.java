// Stand-in for REI's Rectangle: an area on the screen.
package me.shedaniel.math;

public record Rectangle(int x, int y, int width, int height) {
}
