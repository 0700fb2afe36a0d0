// Stand-in for the outside chart library's pan listener (scrambled name kept as called).
package e.a.h;

public interface f {
    /** Called after a pan moved the range. */
    void a();
}
