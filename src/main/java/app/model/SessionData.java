/*
 * Holds a series list, a renderer list, and one dataset and one renderer object, all created empty
 * by the constructor.
 */
package app.model;

import java.util.LinkedList;

public class SessionData {

    public LinkedList<e.a.f.c_2> series = null;
    public LinkedList<e.a.g.d_2> seriesRenderers = null;
    public e.a.f.d_2 dataset = null;
    public e.a.g.c_2 renderer = null;

    public SessionData() {
        this.series = new LinkedList<>();
        this.seriesRenderers = new LinkedList<>();
        this.dataset = new e.a.f.d_2();
        this.renderer = new e.a.g.c_2();
    }
}
