// Stand-in for the outside chart library's zoom listener (scrambled name kept as called).
package e.a.h;

public interface i {
    /** Called after a zoom changed the range. */
    void a(h event);

    /** Called after the range was reset to fit the data. */
    void b();
}
