/*
 * A lazily created singleton parses /strings.txt as UTF-8 into a 100-slot array the first time
 * load is called. get returns only what load has filled in, and gives null for any id the file did
 * not contain.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The game's strings by id, read once from /strings.txt: one "id=text" a line.
 */
public final class TextStore {
    private static TextStore instance;
    private String[] strings;

    public static TextStore getInstance() {
        if (instance == null) {
            instance = new TextStore();
        }
        return instance;
    }

    public final void load() {
        if (strings != null) {
            return;
        }
        // The ids used in the file must lie in 0..99.
        strings = new String[100];
        try {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // eq > 0 skips lines that have no '=' or an empty id, such as blank lines. A
                    // line "12=Play" stores "Play" at slot 12.
                    if (eq > 0) {
                        strings[Integer.parseInt(s.substring(0, eq))] = s.substring(eq + 1);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String get(int id) {
        return strings[id];
    }
}
