// Stands in for FileMaker Pro's calculation engine: the few parts of its language that the plug-in and the Data Viewer use.
package filemaker;

import filemaker.Data.Value;
import filemaker.FileMakerHost.FileMakerError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * "text" literals, numbers, &amp;, Table::Field, Get(FileName | LayoutTableName | ApplicationVersion | UserCount),
 * FieldType(file ; "Table::Field"), FieldNames(file ; table), TableNames(file), and the plug-in's functions.
 */
final class Calculation {
    private final String calc;
    private int at;

    private Calculation(String calc) {
        this.calc = calc;
    }

    /** Evaluates a calculation, or fails with FileMaker's error code. */
    static Value evaluate(String calc) {
        Calculation c = new Calculation(calc);
        Value v = c.concatenation();
        if (c.next() != 0) {
            throw new FileMakerError(1208);
        }
        return v;
    }

    private char next() {
        while (at < calc.length() && Character.isWhitespace(calc.charAt(at))) {
            at++;
        }
        return at < calc.length() ? calc.charAt(at) : 0;
    }

    private boolean eat(String s) {
        next();
        boolean found = calc.startsWith(s, at);
        at += found ? s.length() : 0;
        return found;
    }

    private void expect(String s, int error) {
        if (!eat(s)) {
            throw new FileMakerError(error);
        }
    }

    /**
     * Only & joins operands; FileMaker also has arithmetic, comparison and logical operators,
     * which make evaluate fail here with 1208 when left at the top level.
     */
    private Value concatenation() {
        Value v = operand();
        while (eat("&")) {
            v = Value.text(v.toString() + operand());
        }
        return v;
    }

    private Value operand() {
        char c = next();
        if (c == '"') {
            return Value.text(text());
        } else if (Character.isDigit(c) || c == '.' || c == '-') {
            return number();
        } else if (eat("(")) {
            Value v = concatenation();
            expect(")", 1207);
            return v;
        }
        String name = name();
        if (eat("::")) {
            return Contacts.field(name, name());
        } else if (name.equalsIgnoreCase("Get")) {
            expect("(", 1204);
            String what = name();
            expect(")", 1207);
            return get(what);
        }
        boolean call = eat("(");
        List<Value> args = new ArrayList<>();
        if (call && !eat(")")) {
            do {
                args.add(concatenation());
            } while (eat(";"));
            expect(")", 1207);
        }
        return function(name, args, call);
    }

    /** A "text" literal: \" and \\ escape, ¶ is a return. */
    private String text() {
        StringBuilder out = new StringBuilder();
        for (at++; at < calc.length(); at++) {
            char c = calc.charAt(at);
            if (c == '"') {
                at++;
                return out.toString();
            } else if (c == '\\' && at + 1 < calc.length()) {
                c = calc.charAt(++at);
            } else if (c == '¶') {
                c = '\r';
            }
            out.append(c);
        }
        throw new FileMakerError(1206);
    }

    private Value number() {
        int start = at++;
        while (at < calc.length() && (Character.isDigit(calc.charAt(at)) || calc.charAt(at) == '.')) {
            at++;
        }
        Value v = new Value(Data.NUMBER);
        try {
            v.number = new BigDecimal(calc.substring(start, at));
        } catch (NumberFormatException e) {
            throw new FileMakerError(1204);
        }
        return v;
    }

    /**
     * Names stop at anything but a letter, digit or underscore, so names with spaces, which
     * FileMaker allows, cannot be written here.
     */
    private String name() {
        char c = next();
        if (!Character.isLetter(c) && c != '_') {
            throw new FileMakerError(c == 0 ? 1203 : 1204);
        }
        int start = at;
        while (at < calc.length() && (Character.isLetterOrDigit(calc.charAt(at)) || calc.charAt(at) == '_')) {
            at++;
        }
        return calc.substring(start, at);
    }

    private static Value get(String what) {
        // Only four Get functions exist here, and UserCount is fixed at 1; FileMaker has many
        // more, and any other name fails here with 1215.
        switch (what.toLowerCase()) {
            case "filename": return Value.text(Contacts.FILE);
            case "layouttablename": return Value.text(Contacts.LAYOUT_TABLE);
            case "applicationversion": return Value.text(FileMakerHost.applicationVersion());
            case "usercount":
                Value users = new Value(Data.NUMBER);
                users.number = BigDecimal.ONE;
                return users;
            default: throw new FileMakerError(1215);
        }
    }

    private static Value function(String name, List<Value> args, boolean call) {
        switch (name.toLowerCase()) {
            case "fieldtype":
                file(args, 2);
                String field = args.get(1).toString();
                int colons = field.indexOf("::");
                String table = colons < 0 ? Contacts.LAYOUT_TABLE : field.substring(0, colons);
                // FileMaker's FieldType reports the field's storage, indexing and repetitions;
                // this stub always says Standard, Unindexed and 1, and only the data type comes
                // from the column.
                return Value.text("Standard " + Contacts.fieldType(table, field.substring(colons + (colons < 0 ? 1 : 2)))
                        + " Unindexed 1");
            case "fieldnames":
                file(args, 2);
                return Value.text(String.join("\r", Contacts.fields(args.get(1).toString()).keySet()));
            case "tablenames":
                file(args, 1);
                return Value.text(String.join("\r", Contacts.tables()));
            default:
        }
        FileMakerHost.Function f = FileMakerHost.function(name);
        if (f == null) {
            throw new FileMakerError(call ? 1208 : 102);
        } else if (args.size() < f.minArgs || f.maxArgs >= 0 && args.size() > f.maxArgs) {
            throw new FileMakerError(args.size() < f.minArgs ? 1201 : 1202);
        }
        return FileMakerHost.call(f, args);
    }

    /** Checks a design function's argument count, and that its first argument names the open file. */
    private static void file(List<Value> args, int count) {
        if (args.size() != count) {
            throw new FileMakerError(args.size() < count ? 1201 : 1202);
        } else if (!args.get(0).toString().equalsIgnoreCase(Contacts.FILE)) {
            throw new FileMakerError(100);
        }
    }
}
