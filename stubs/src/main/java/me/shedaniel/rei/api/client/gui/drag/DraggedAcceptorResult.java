// Stand-in for REI's DraggedAcceptorResult: whether a visitor took a dropped stack or left it to others.
package me.shedaniel.rei.api.client.gui.drag;

public enum DraggedAcceptorResult {
    PASS,
    ACCEPTED
}
