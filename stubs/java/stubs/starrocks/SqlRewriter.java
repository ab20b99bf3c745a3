package stubs.starrocks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for StarRocks' SQL parser: rewrites the few StarRocks-only forms the starrocks/ utils send (any_value,
 * array_agg, reverse of an array, subscripts, the empty array, AS string, GROUP_CONCAT separators, 0+cast) into
 * MariaDB 10.11 SQL with the same meaning. Quoted text ('..', "..", `..`) and comments are left as they are; function
 * names match in any case. The StarRocks functions MariaDB lacks are stored functions (stubs/starrocks-functions.sql).
 * It also sorts window-function queries again outside, because MariaDB may drop their final ORDER BY (see windowOrder).
 */
final class SqlRewriter {

    private static final String NAME_START = "(?i)(?<![\\w.$])";
    private static final Pattern ANY_VALUE = Pattern.compile(NAME_START + "any_value\\s*\\(");
    private static final Pattern ARRAY_AGG = Pattern.compile(NAME_START + "array_agg\\s*\\(");
    private static final Pattern REVERSE = Pattern.compile(NAME_START + "reverse\\s*\\(");
    private static final Pattern ZERO_PLUS_CAST = Pattern.compile(NAME_START + "0\\s*\\+\\s*cast\\s*\\(");
    private static final Pattern AS_STRING = Pattern.compile(NAME_START + "AS\\s+string(?![\\w$])");
    private static final Pattern GROUP_CONCAT = Pattern.compile(NAME_START + "group_concat\\s*\\(");
    private static final Pattern SUBSCRIPT = Pattern.compile("\\)\\s*\\[\\s*([^\\[\\]\\s][^\\[\\]]*?)\\s*]");
    private static final Pattern EMPTY_ARRAY = Pattern.compile("\\[\\s*]");
    private static final Pattern HOLE = Pattern.compile("\uE000(\\d+)\uE001");
    private static final Pattern SEPARATOR = Pattern.compile("(?i)(?<![\\w$])SEPARATOR(?![\\w$])");
    private static final Pattern OVER = Pattern.compile(NAME_START + "over\\s*\\(");
    private static final Pattern ORDER_BY = Pattern.compile("(?i)(?<![\\w$])ORDER\\s+BY(?![\\w$])");
    private static final Pattern SORT_KEYS = Pattern.compile("(?i)[\\w$]+(\\s+(ASC|DESC))?(\\s*,\\s*[\\w$]+(\\s+(ASC|DESC))?)*");

    private SqlRewriter() {
    }

    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        List<String> quoted = new ArrayList<>();
        String s = hide(sql, quoted);
        s = ANY_VALUE.matcher(s).replaceAll("MIN(");
        s = ARRAY_AGG.matcher(s).replaceAll("JSON_ARRAYAGG(");
        s = REVERSE.matcher(s).replaceAll("array_reverse(");
        s = ZERO_PLUS_CAST.matcher(s).replaceAll("0e0+CAST(");
        s = AS_STRING.matcher(s).replaceAll("AS CHAR");
        s = groupConcat(s, quoted);
        s = subscripts(s);
        s = EMPTY_ARRAY.matcher(s).replaceAll("'[]'");
        s = windowOrder(s);
        Matcher m = HOLE.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(quoted.get(Integer.parseInt(m.group(1)))));
        }
        return m.appendTail(out).toString();
    }

    /** Replaces quoted text and comments by numbered holes, so the rewrites only see SQL code. */
    private static String hide(String sql, List<String> quoted) {
        StringBuilder code = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int end = -1;
            if (c == '\'' || c == '"' || c == '`') {
                end = i + 1;
                while (end < n) {
                    char d = sql.charAt(end);
                    if (d == '\\' && c != '`') {
                        end += 2;
                    } else if (d == c && end + 1 < n && sql.charAt(end + 1) == c) {
                        end += 2;
                    } else if (d == c) {
                        break;
                    } else {
                        end++;
                    }
                }
                end = Math.min(end + 1, n);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (sql.startsWith("-- ", i) || c == '#') {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
            }
            if (end < 0) {
                code.append(c);
                i++;
            } else {
                code.append('\uE000').append(quoted.size()).append('\uE001');
                quoted.add(sql.substring(i, end));
                i = end;
            }
        }
        return code.toString();
    }

    /** GROUP_CONCAT(x, 'sep') means a separator in StarRocks up to 3.0.5, whose default separator is ", ". */
    private static String groupConcat(String s, List<String> quoted) {
        List<Integer> starts = new ArrayList<>();
        Matcher m = GROUP_CONCAT.matcher(s);
        while (m.find()) {
            starts.add(m.end() - 1);
        }
        StringBuilder b = new StringBuilder(s);
        for (int k = starts.size() - 1; k >= 0; k--) {
            int open = starts.get(k);
            int close = matchForward(b, open);
            if (close < 0) {
                continue;
            }
            List<Integer> commas = new ArrayList<>();
            int depth = 0;
            for (int i = open + 1; i < close; i++) {
                char c = b.charAt(i);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    commas.add(i);
                }
            }
            if (commas.size() == 1) {
                Matcher h = HOLE.matcher(b.substring(commas.get(0) + 1, close).trim());
                if (h.matches() && "'\"".indexOf(quoted.get(Integer.parseInt(h.group(1))).charAt(0)) >= 0) {
                    b.replace(commas.get(0), commas.get(0) + 1, " SEPARATOR ");
                }
            } else if (commas.isEmpty() && !SEPARATOR.matcher(b.substring(open, close)).find()) {
                b.insert(close, " SEPARATOR \uE000" + quoted.size() + "\uE001");
                quoted.add("', '");
            }
        }
        return b.toString();
    }

    /**
     * MariaDB 10.11 returns a grouped query with COUNT(DISTINCT ..) and a window function in the window's order when
     * its final ORDER BY names the same key in the other direction (the ORDER BY is merged into the grouping sort, which
     * the window sort then undoes). So a query whose outer level has a window function and ends in ORDER BY on output
     * names becomes SELECT * FROM (query) sr_over ORDER BY keys, which StarRocks' meaning allows.
     */
    private static String windowOrder(String s) {
        int[] depth = new int[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            depth[i + 1] = depth[i] + (s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0);
        }
        boolean over = false;
        Matcher m = OVER.matcher(s);
        while (m.find()) {
            over |= depth[m.start()] == 0;
        }
        int orderBy = -1;
        int keysFrom = -1;
        m = ORDER_BY.matcher(s);
        while (m.find()) {
            if (depth[m.start()] == 0) {
                orderBy = m.start();
                keysFrom = m.end();
            }
        }
        if (!over || orderBy < 0) {
            return s;
        }
        String keys = s.substring(keysFrom).replaceFirst("[\\s;]+$", "").trim();
        if (!SORT_KEYS.matcher(keys).matches()) {
            return s;
        }
        return "SELECT * FROM (" + s.substring(0, orderBy) + ") sr_over ORDER BY " + keys;
    }

    /** f(..)[n] becomes array_element(f(..), n). */
    private static String subscripts(String s) {
        Matcher m = SUBSCRIPT.matcher(s);
        while (m.find()) {
            int open = matchBackward(s, m.start());
            if (open < 0) {
                return s;
            }
            int start = open;
            while (start > 0 && Character.isWhitespace(s.charAt(start - 1))) {
                start--;
            }
            int name = start;
            while (name > 0 && (Character.isLetterOrDigit(s.charAt(name - 1)) || "_$.".indexOf(s.charAt(name - 1)) >= 0)) {
                name--;
            }
            start = name < start ? name : open;
            s = s.substring(0, start) + "array_element(" + s.substring(start, m.start() + 1) + ", " + m.group(1) + ")"
                    + s.substring(m.end());
            m = SUBSCRIPT.matcher(s);
        }
        return s;
    }

    private static int matchForward(CharSequence s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int matchBackward(CharSequence s, int close) {
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            depth += s.charAt(i) == ')' ? 1 : s.charAt(i) == '(' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
