package app.model;

import java.util.LinkedList;

public class SessionData {

    public LinkedList<e.a.f.c_2> states = null;
    public LinkedList<e.a.g.d_2> items = null;
    public e.a.f.d_2 origin = null;
    public e.a.g.c_2 config = null;

    /**
     * All four fields start as fresh empty objects, so none is null after construction.
     */
    public SessionData() {
        this.states = new LinkedList<>();
        this.items = new LinkedList<>();
        this.origin = new e.a.f.d_2();
        this.config = new e.a.g.c_2();
    }
}
