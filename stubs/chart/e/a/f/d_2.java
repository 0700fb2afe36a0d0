// Stand-in for the outside chart library's multiple-series dataset (scrambled name kept as called).
package e.a.f;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart; callers lock the dataset while changing {@link #b}. */
public class d_2 {
    public final List<c_2> b = new ArrayList<>();

    /** Series count. */
    public int b() {
        return b.size();
    }
}
