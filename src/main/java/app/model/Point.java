/*
 * Mutable pair of double coordinates, both zero when built without arguments.
 */
package app.model;

public class Point {

    public double x = 0.0d;
    public double y = 0.0d;

    public Point() {
        this.y = 0.0d;
        this.x = 0.0d;
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
