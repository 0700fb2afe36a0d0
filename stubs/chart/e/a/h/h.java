// Stand-in for the outside chart library's zoom event (scrambled name kept as called).
package e.a.h;

public class h {
    /** zoom rate: above 1 zooms in, below 1 out */
    public final float a;

    public h(float rate) {
        this.a = rate;
    }
}
