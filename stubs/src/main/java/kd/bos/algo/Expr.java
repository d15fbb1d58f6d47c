/* Stand-in for the host platform: parser and evaluator of the SQL-like DataSet expressions,
   plus the shared value comparison and key normalisation. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Parses SQL-like DataSet expressions into a tree of Node lambdas and evaluates that tree against
 * an Object[] row; field names are resolved to RowMeta indexes once, at parse time. tokenize turns
 * the text into Tok values ending with an EOF token, and recursive descent runs from or() through
 * and, not, cmp, add, mul and unary down to primary, so that order sets the precedence; parse
 * rejects any tokens left after the expression. Evaluation uses three-valued logic: a null operand
 * makes arithmetic, comparisons, like and in give null, except comparisons against a literal null.
 * PreRowValue reads from a Prev that the caller must move on with next() after each row. The
 * static helpers compare values (numbers by value, so 1 equals 1.00), normalise group and join
 * keys (1, 1L and 1.00 all become BigDecimal 1), and split select lists into items and aliases.
 */
public final class Expr {
    interface Node { Object eval(Object[] row); }

    static final class Lit implements Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Object[] row) { return value; }
    }

    static final class Tok {
        final int type;
        final String text;
        final Object value;
        final int pos;

        Tok(int type, String text, Object value, int pos) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean is(String s) { return (type == ID || type == OP) && text.equalsIgnoreCase(s); }
    }

    /** The previous row for PreRowValue: of the output for its fields, else of the input; the caller moves it on. */
    static final class Prev {
        final RowMeta out;
        Object[] in;
        Object[] outRow;

        Prev(RowMeta out) {
            this.out = out;
        }

        void next(Object[] in, Object[] out) {
            this.in = in;
            this.outRow = out;
        }
    }

    static final int ID = 0, NUM = 1, STR = 2, OP = 3, EOF = 4;
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("and", "or", "not", "like",
            "in", "is", "null", "true", "false", "case", "when", "then", "else", "end", "as"));
    private static final Set<String> OP_WORDS = new HashSet<String>(Arrays.asList("and", "or", "not", "like",
            "in", "is", "case", "when", "then", "else"));
    private static final Set<String> CMP = new HashSet<String>(Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">="));

    private final String text;
    private final RowMeta meta;
    private final List<Tok> toks;
    private final Prev prev;
    private final int col;
    private int p;
    private Node root;

    private Expr(String text, RowMeta meta, Prev prev, int col) {
        this.text = text;
        this.meta = meta;
        this.toks = tokenize(text);
        this.prev = prev;
        this.col = col;
    }

    static Expr parse(String text, RowMeta meta) { return parse(text, meta, new Prev(meta), -1); }

    /** Parses an expression that defines output column col (-1: none) of prev.out. */
    static Expr parse(String text, RowMeta meta, Prev prev, int col) {
        Expr e = new Expr(text, meta, prev, col);
        e.root = e.or();
        if (e.peek().type != EOF) throw bad(text, "unexpected '" + e.peek().text + "'");
        return e;
    }

    Object eval(Object[] row) { return root.eval(row); }

    static IllegalArgumentException bad(String text, String msg) {
        return new IllegalArgumentException("Invalid expression '" + text + "': " + msg);
    }

    // ---- tokenizer ----

    static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<Tok>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isLetter(c)) {
                while (i < n && (isLetter(s.charAt(i)) || isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                out.add(new Tok(ID, s.substring(start, i), null, start));
            } else if (isDigit(c)) {
                while (i < n && isDigit(s.charAt(i))) i++;
                boolean dec = i + 1 < n && s.charAt(i) == '.' && isDigit(s.charAt(i + 1));
                if (dec) {
                    i++;
                    while (i < n && isDigit(s.charAt(i))) i++;
                }
                String t = s.substring(start, i);
                boolean lng = !dec && i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')
                        && (i + 1 >= n || !isLetter(s.charAt(i + 1)) && !isDigit(s.charAt(i + 1)));
                Object v = dec ? new BigDecimal(t) : lng ? (Object) new BigInteger(t).longValueExact() : intLiteral(t);
                if (lng) i++;
                out.add(new Tok(NUM, s.substring(start, i), v, start));
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw bad(s, "unterminated string");
                    char d = s.charAt(i++);
                    if (d != '\'') {
                        b.append(d);
                    } else if (i < n && s.charAt(i) == '\'') {
                        b.append('\'');
                        i++;
                    } else {
                        break;
                    }
                }
                out.add(new Tok(STR, s.substring(start, i), b.toString(), start));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (CMP.contains(two)) {
                    out.add(new Tok(OP, two, null, start));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    out.add(new Tok(OP, String.valueOf(c), null, start));
                    i++;
                } else {
                    throw bad(s, "unexpected character '" + c + "'");
                }
            }
        }
        out.add(new Tok(EOF, "", null, n));
        return out;
    }

    private static boolean isLetter(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_';
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    private static Object intLiteral(String t) {
        BigInteger v = new BigInteger(t);
        if (v.bitLength() < 32) return v.intValue();
        return v.bitLength() < 64 ? (Object) v.longValue() : new BigDecimal(v);
    }

    // ---- parser (recursive descent) ----

    private Tok peek() { return toks.get(p); }

    private boolean accept(String s) {
        if (peek().is(s)) {
            p++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw bad(text, "expected '" + s + "'" + (peek().type == EOF ? " at end" : " near '" + peek().text + "'"));
        }
    }

    private Node or() {
        Node l = and();
        while (accept("or")) l = logic(l, and(), true);
        return l;
    }

    private Node and() {
        Node l = not();
        while (accept("and")) l = logic(l, not(), false);
        return l;
    }

    private Node not() {
        if (accept("not")) {
            final Node a = not();
            return r -> {
                Boolean x = bool(a.eval(r));
                return x == null ? null : !x;
            };
        }
        return cmp();
    }

    private Node cmp() {
        final Node l = add();
        Tok t = peek();
        if (t.type == OP && CMP.contains(t.text)) {
            p++;
            return comparison(l, t.text, add());
        }
        boolean neg = t.is("not") && (toks.get(p + 1).is("like") || toks.get(p + 1).is("in"));
        if (neg) p++;
        final boolean not = neg;
        if (accept("like")) {
            Tok s = toks.get(p++);
            if (s.type != STR) throw bad(text, "like needs a string pattern");
            final Pattern pat = likePattern((String) s.value);
            return r -> {
                Object v = l.eval(r);
                return v == null ? null : pat.matcher(text(v)).matches() != not;
            };
        }
        if (accept("in")) {
            expect("(");
            final List<Node> items = new ArrayList<Node>();
            do {
                items.add(add());
            } while (accept(","));
            expect(")");
            return r -> {
                Object v = l.eval(r);
                if (v == null) return null;
                for (Node item : items) {
                    Object o = item.eval(r);
                    if (o != null && compare(v, o) == 0) return !not;
                }
                return not;
            };
        }
        if (accept("is")) {
            final boolean notNull = accept("not");
            expect("null");
            return r -> (l.eval(r) == null) != notNull;
        }
        return l;
    }

    private Node add() {
        Node l = mul();
        while (peek().is("+") || peek().is("-")) {
            char op = toks.get(p++).text.charAt(0);
            l = arith(l, mul(), op);
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (peek().is("*") || peek().is("/")) {
            char op = toks.get(p++).text.charAt(0);
            l = arith(l, unary(), op);
        }
        return l;
    }

    private Node unary() {
        if (accept("-")) {
            final Node a = unary();
            return r -> negate(a.eval(r));
        }
        return primary();
    }

    private Node primary() {
        Tok t = toks.get(p++);
        if (t.type == NUM || t.type == STR) return new Lit(t.value);
        if (t.is("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.type == ID) {
            String k = t.text.toLowerCase();
            if (k.equals("null")) {
                return new Lit(null);
            } else if (k.equals("true") || k.equals("false")) {
                return new Lit(Boolean.valueOf(k));
            } else if (k.equals("case")) {
                return caseWhen();
            } else if (k.equals("prerowvalue") && peek().is("(")) {
                return preRowValue();
            } else if (k.equals("cast") && peek().is("(")) {
                p++;
                Node a = or();
                expect("as");
                Tok type = toks.get(p++);
                expect(")");
                return cast(a, type.text.toLowerCase());
            } else if (peek().is("(")) {
                p++;
                List<Node> args = new ArrayList<Node>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                return function(k, args);
            } else if (!KEYWORDS.contains(k)) {
                final int idx;
                try {
                    idx = meta.getFieldIndex(t.text);
                } catch (IllegalArgumentException e) {
                    throw bad(text, "unknown field " + t.text);
                }
                return r -> r[idx];
            }
        }
        throw bad(text, t.type == EOF ? "unexpected end" : "unexpected '" + t.text + "'");
    }

    private Node caseWhen() {
        final List<Node> conds = new ArrayList<Node>();
        final List<Node> vals = new ArrayList<Node>();
        expect("when");
        do {
            conds.add(or());
            expect("then");
            vals.add(or());
        } while (accept("when"));
        final Node other = accept("else") ? or() : new Lit(null);
        expect("end");
        return r -> {
            for (int i = 0; i < conds.size(); i++) {
                if (truth(conds.get(i).eval(r))) return vals.get(i).eval(r);
            }
            return other.eval(r);
        };
    }

    /* PreRowValue(field): the field's value in the previous output row (previous input row when it is no
       output field); PreRowValue(): the previous value of the column being defined. Null on the first row. */
    private Node preRowValue() {
        expect("(");
        final int idx;
        boolean fromOut = true;
        if (accept(")")) {
            if (col < 0) throw bad(text, "PreRowValue() outside a select item");
            idx = col;
        } else {
            Tok f = toks.get(p++);
            expect(")");
            int o = f.type == ID ? prev.out.getFieldIndex(f.text, false) : -1;
            fromOut = o >= 0;
            idx = fromOut ? o : f.type == ID ? meta.getFieldIndex(f.text, false) : -1;
            if (idx < 0) throw bad(text, "unknown field in PreRowValue: " + f.text);
        }
        final boolean out = fromOut;
        return r -> {
            Object[] pr = out ? prev.outRow : prev.in;
            return pr == null ? null : pr[idx];
        };
    }

    private Node cast(final Node a, String type) {
        final Function<Object, Object> f;
        switch (type) {
            case "string": case "varchar": case "char": case "text": f = Expr::text; break;
            case "int": case "integer": f = v -> toDec(v).intValue(); break;
            case "long": case "bigint": f = v -> toDec(v).longValue(); break;
            case "bigdecimal": case "decimal": case "double": case "float": f = Expr::toDec; break;
            case "boolean": f = v -> v instanceof String ? Boolean.valueOf(((String) v).trim()) : truth(v); break;
            default: throw bad(text, "unknown type in cast: " + type);
        }
        return r -> {
            Object v = a.eval(r);
            return v == null ? null : f.apply(v);
        };
    }

    private Node function(String name, final List<Node> args) {
        if (name.equals("concat")) {
            // null arguments count as empty text
            return r -> {
                StringBuilder b = new StringBuilder();
                for (Node a : args) {
                    Object v = a.eval(r);
                    if (v != null) b.append(text(v));
                }
                return b.toString();
            };
        }
        if (!Arrays.asList("nulltozero", "abs", "year", "month", "day").contains(name)) {
            throw bad(text, "unknown function " + name);
        }
        if (args.size() != 1) throw bad(text, name + " takes one argument");
        final Node a = args.get(0);
        if (name.equals("abs")) return r -> abs(a.eval(r));
        if (name.equals("year")) return r -> datePart(a.eval(r), ChronoField.YEAR);
        if (name.equals("month")) return r -> datePart(a.eval(r), ChronoField.MONTH_OF_YEAR);
        if (name.equals("day")) return r -> datePart(a.eval(r), ChronoField.DAY_OF_MONTH);
        return r -> {
            Object v = a.eval(r);
            return v == null ? Integer.valueOf(0) : v;
        };
    }

    /** Year, month (1-based) or day of a date, in the default time zone. */
    private static Object datePart(Object v, ChronoField part) {
        if (v == null) return null;
        if (v instanceof TemporalAccessor) return ((TemporalAccessor) v).get(part);
        Calendar c = Calendar.getInstance();
        c.setTime((Date) v);
        if (part == ChronoField.YEAR) return c.get(Calendar.YEAR);
        return part == ChronoField.MONTH_OF_YEAR ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
    }

    private static Node logic(final Node a, final Node b, final boolean isOr) {
        return r -> {
            Boolean x = bool(a.eval(r));
            Boolean y = bool(b.eval(r));
            if (Boolean.valueOf(isOr).equals(x) || Boolean.valueOf(isOr).equals(y)) return isOr;
            return x == null || y == null ? null : !isOr;
        };
    }

    private static Node comparison(final Node a, final String op, final Node b) {
        final boolean nullLit = isNullLit(a) || isNullLit(b);
        return r -> {
            Object x = a.eval(r);
            Object y = b.eval(r);
            if (nullLit) {
                Object other = isNullLit(a) ? y : x;
                if (op.equals("=")) return other == null;
                return op.equals("!=") || op.equals("<>") ? (Object) (other != null) : null;
            }
            if (x == null || y == null) return null;
            int c = compare(x, y);
            switch (op) {
                case "=": return c == 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                default: return c != 0;
            }
        };
    }

    private static boolean isNullLit(Node n) { return n instanceof Lit && ((Lit) n).value == null; }

    private static Node arith(final Node a, final Node b, final char op) {
        return r -> {
            Object x = a.eval(r);
            Object y = b.eval(r);
            if (x == null || y == null) return null;
            if (op == '+' && (x instanceof String || y instanceof String)) return text(x) + text(y);
            if (op != '/' && isInt(x) && isInt(y)) {
                long u = ((Number) x).longValue();
                long v = ((Number) y).longValue();
                return op == '+' ? u + v : op == '-' ? u - v : u * v;
            }
            BigDecimal u = toDec(x);
            BigDecimal v = toDec(y);
            switch (op) {
                case '+': return u.add(v);
                case '-': return u.subtract(v);
                case '*': return u.multiply(v);
                default: return v.signum() == 0 ? null : u.divide(v, MathContext.DECIMAL128);
            }
        };
    }

    private static Object negate(Object v) {
        if (v == null) return null;
        return isInt(v) ? (Object) (-((Number) v).longValue()) : toDec(v).negate();
    }

    private static Object abs(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Integer) {
            return Math.abs((Integer) v);
        } else if (v instanceof Long) {
            return Math.abs((Long) v);
        }
        return toDec(v).abs();
    }

    private static Pattern likePattern(String like) {
        StringBuilder b = new StringBuilder();
        for (char c : like.toCharArray()) {
            b.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(b.toString(), Pattern.DOTALL);
    }

    // ---- values ----

    static boolean isInt(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static boolean isNum(Object v) { return v instanceof Number || v instanceof Boolean; }

    static BigDecimal toDec(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (isInt(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number || v instanceof String) {
            return new BigDecimal(v.toString().trim());
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    /** Boolean for three-valued logic: null stays null. */
    private static Boolean bool(Object v) { return v == null ? null : truth(v); }

    /** Condition truth: Boolean true or a non-zero number. */
    static boolean truth(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        return v instanceof Number && toDec(v).signum() != 0;
    }

    /** Compares two non-null values by value. */
    static int compare(Object a, Object b) {
        boolean na = isNum(a);
        boolean nb = isNum(b);
        if (na && nb) return toDec(a).compareTo(toDec(b));
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (na && b instanceof String || nb && a instanceof String) {
            try {
                BigDecimal s = new BigDecimal(((String) (na ? b : a)).trim());
                return na ? toDec(a).compareTo(s) : s.compareTo(toDec(b));
            } catch (NumberFormatException e) {
                // not numeric: compare as strings below
            }
        }
        return text(a).compareTo(text(b));
    }

    /** Text form used by like and by string comparison. */
    private static String text(Object v) {
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        return String.valueOf(v);
    }

    /** Normalised value for hashing group and join keys. */
    static Object key(Object v) {
        if (isNum(v)) {
            BigDecimal d = toDec(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v instanceof Date ? (Object) Instant.ofEpochMilli(((Date) v).getTime()) : v;
    }

    static int[] indexes(RowMeta meta, String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) idx[i] = meta.getFieldIndex(names[i]);
        return idx;
    }

    // ---- select helpers ----

    /** Splits on commas outside parentheses, case ... end and quotes (the ORM stand-in uses it too). */
    public static List<String> splitTop(String s) {
        List<String> out = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && isLetter(c)) {
                int j = i;
                while (j < s.length() && (isLetter(s.charAt(j)) || isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                String w = s.substring(i, j);
                depth += w.equalsIgnoreCase("case") ? 1 : w.equalsIgnoreCase("end") ? -1 : 0;
                i = j - 1;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** Returns {expression, field name} of one select item (the ORM stand-in uses it too). */
    public static String[] selectItem(String item) {
        String t = item.trim();
        List<Tok> ts = tokenize(t);
        int n = ts.size() - 1;
        if (n > 1) {
            Tok last = ts.get(n - 1);
            Tok prev = ts.get(n - 2);
            boolean prevOp = prev.type == OP ? !prev.text.equals(")")
                    : prev.type == ID && OP_WORDS.contains(prev.text.toLowerCase());
            if (last.type == ID && !KEYWORDS.contains(last.text.toLowerCase()) && !prevOp) {
                int end = prev.is("as") ? prev.pos : last.pos;
                return new String[]{t.substring(0, end).trim(), last.text};
            }
        }
        return new String[]{t, t};
    }
}
