// Stand-in for the outside chart library's index-ordered XY map (scrambled name kept as called).
package e.a.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Maps x to y; {@link #b} keeps the x keys in the order they were added. */
public class a_2 extends HashMap<Double, Double> {
    public final List<Double> b = new ArrayList<>();

    @Override
    public Double put(Double x, Double y) {
        if (!containsKey(x)) {
            b.add(x);
        }
        return super.put(x, y);
    }
}
