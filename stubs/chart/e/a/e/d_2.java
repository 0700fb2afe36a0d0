// Stand-in for the outside chart library's point style (scrambled name kept as called).
package e.a.e;

public enum d_2 {
    CIRCLE
}
