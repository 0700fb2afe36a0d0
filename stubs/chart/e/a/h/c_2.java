// Stand-in for the outside chart library's double-tap listener (scrambled name kept as called).
package e.a.h;

public interface c_2 {
    /** Called on a double tap on the chart. */
    void a();
}
