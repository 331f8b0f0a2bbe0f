// Stands in for FileMaker Pro's data objects (Data, Text, BinaryData, CharacterStyle), kept by token for the plug-in's natives.
package filemaker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Data {
    /** The native types, as FMData's kDT constants number them. */
    public static final int TEXT = 1, NUMBER = 2, DATE = 3, TIME = 4, TIMESTAMP = 5, CONTAINER = 6;
    /** FileMaker's day number of 1/1/1970 (1/1/0001 is day 1). */
    private static final long EPOCH_DAY = 719163;
    private static final String[] FORMATS = {null, null, null, "M/d/yyyy", "H:mm:ss", "M/d/yyyy H:mm:ss"};

    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong lastToken = new AtomicLong();

    private Data() {
    }

    /** A value (FileMaker's Data): its type and what that type keeps. */
    public static final class Value {
        public int type = TEXT;
        /** The text, the text a container gives (its file name or its reference) */
        public Text text = new Text("");
        public BigDecimal number;
        /** The date, time or timestamp */
        public LocalDateTime when;
        /** A container's streams by type (FILE, FNAM, JPEG, SIZE...) */
        public Map<String, byte[]> streams = new LinkedHashMap<>();

        public Value() {
        }

        public Value(int type) {
            this.type = type;
        }

        public static Value text(String text) {
            Value v = new Value();
            v.text = new Text(text);
            return v;
        }

        void clear(int newType) {
            type = newType;
            text = new Text("");
            number = null;
            when = null;
            streams = new LinkedHashMap<>();
        }

        public boolean isEmpty() {
            switch (type) {
                case NUMBER: return number == null;
                case DATE: case TIME: case TIMESTAMP: return when == null;
                case CONTAINER: return streams.isEmpty() && text.chars.length() == 0;
                default: return text.chars.length() == 0;
            }
        }

        BigDecimal asNumber() {
            if (isEmpty()) {
                return BigDecimal.ZERO;
            } else if (type == NUMBER) {
                return number;
            } else if (type == DATE || type == TIME || type == TIMESTAMP) {
                return BigDecimal.valueOf(seconds(this) / (type == DATE ? 86400 : 1));
            }
            try {   // GetAsNumber keeps the digits of a text
                return new BigDecimal(toString().replaceAll("[^0-9.\\-]", ""));
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }

        /** The value as GetAsText gives it. */
        @Override
        public String toString() {
            if (type == NUMBER) {
                return number == null ? "" : number.stripTrailingZeros().toPlainString();
            } else if (type == DATE || type == TIME || type == TIMESTAMP) {
                // Dates, times and timestamps always print in these fixed US-style patterns;
                // FileMaker's GetAsText follows the date and time formats the file uses.
                return when == null ? "" : when.format(DateTimeFormatter.ofPattern(FORMATS[type]));
            }
            return text.chars.toString();
        }

        /** The value as the Data Viewer shows it. */
        public String describe() {
            String[] names = {"invalid", "text", "number", "date", "time", "timestamp", "container"};
            StringBuilder out = new StringBuilder(names[type]).append(": ");
            if (type == CONTAINER && !streams.isEmpty()) {
                for (Map.Entry<String, byte[]> s : streams.entrySet()) {
                    out.append(s.getKey()).append(' ').append(s.getValue().length).append(" bytes, ");
                }
                return out.append("file name ").append(this).toString();
            }
            out.append(toString().replace('\r', '\n'));
            for (Run r : text.runs) {
                out.append(" [style ").append(r.start).append('+').append(r.length).append(' ')
                        .append(Arrays.toString(r.style)).append(']');
            }
            return out.toString();
        }
    }

    /** A text (FileMaker's Text) with its character styles. */
    public static final class Text {
        public final StringBuilder chars;
        public final List<Run> runs = new ArrayList<>();

        public Text(String chars) {
            this.chars = new StringBuilder(chars);
        }

        Text copy() {
            Text t = new Text(chars.toString());
            t.runs.addAll(runs);
            return t;
        }
    }

    /** A style applied to part of a text; length -1 runs to the end. */
    public static final class Run {
        public final long start, length;
        /** face, font id, font size, red, green, blue, alpha */
        public final int[] style;

        Run(long start, long length, int[] style) {
            this.start = start;
            this.length = length;
            this.style = style.clone();
        }
    }

    static long token(Object o) {
        long t = lastToken.incrementAndGet();
        objects.put(t, o);
        return t;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long token) {
        Object o = objects.get(token);
        if (o == null) {
            throw new IllegalArgumentException("FileMaker has no object for token " + token);
        }
        return (T) o;
    }

    private static long seconds(Value v) {
        long time = v.when.toLocalTime().toSecondOfDay();
        return v.type == TIME ? time : (v.when.toLocalDate().toEpochDay() + EPOCH_DAY) * 86400 + time;
    }

    /** The file name a container's FNAM stream holds: version, then protocol, folder and name, each after its length. */
    static String fileName(Map<String, byte[]> streams) {
        byte[] b = streams.get("FNAM");
        if (b == null || b.length < 6) {
            return "";
        }
        int at = 5 + b[4];
        at += 2 + b[at];
        StringBuilder name = new StringBuilder();
        for (; at < b.length; at++) {
            name.append((char) (b[at] == '/' ? '/' : (b[at] ^ 'Z') & 0xff));
        }
        return name.toString();
    }

    // FMData

    static long createEmptyData() {
        return token(new Value());
    }

    static long getLongData(long t) {
        return Data.<Value>get(t).asNumber().longValue();
    }

    static double getDoubleData(long t) {
        return Data.<Value>get(t).asNumber().doubleValue();
    }

    /** SetAsText: a text that reads as a number is kept as a number. */
    static void setStringData(long t, String s) {
        Value v = get(t);
        boolean number = s.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        v.clear(number ? NUMBER : TEXT);
        if (number) {
            v.number = new BigDecimal(s);
        } else {
            v.text = new Text(s);
        }
    }

    static String getStringData(long t) {
        return get(t).toString();
    }

    static long getDateTimeValue(long t) {
        Value v = get(t);
        return v.when == null || v.type < DATE || v.type > TIMESTAMP ? 0 : seconds(v);
    }

    static void setDateValue(long t, int year, int month, int day, int hour, int minute, int second) {
        Value v = get(t);
        v.clear(TIMESTAMP);
        v.when = LocalDateTime.of(year, month, day, hour, minute, second);
    }

    static long getFMText(long t) {
        Value v = get(t);
        return token(v.type == TEXT || v.type == CONTAINER ? v.text : new Text(v.toString()));
    }

    static long getFMBinary(long t) {
        return token(Data.<Value>get(t).streams);
    }

    static void setFMBinary(long t, long binary) {
        Value v = get(t);
        v.clear(CONTAINER);
        v.streams.putAll(Data.<Map<String, byte[]>>get(binary));
        v.text = new Text(fileName(v.streams));
    }

    static boolean isEmpty(long t) {
        return Data.<Value>get(t).isEmpty();
    }

    static int getNativeType(long t) {
        return Data.<Value>get(t).type;
    }

    // FMText

    static long createEmptyText() {
        return token(new Text(""));
    }

    static long createText(String s) {
        return token(new Text(s));
    }

    static void appendCharArray(long t, char[] chars, int offset, int length) {
        Data.<Text>get(t).chars.append(chars, offset, length);
    }

    static void writeToData(long t, long data) {
        Value v = get(data);
        v.clear(TEXT);
        v.text = Data.<Text>get(t).copy();
    }

    static long getTextLength(long t) {
        return Data.<Text>get(t).chars.length();
    }

    static void getCharArray(long t, long from, char[] buffer, int offset, int length) {
        Data.<Text>get(t).chars.getChars((int) from, (int) from + length, buffer, offset);
    }

    static void setStyle(long t, long style, long position, long length) {
        Data.<Text>get(t).runs.add(new Run(position, length, get(style)));
    }

    static long getStyle(long t, long position) {
        int[] style = {0, 0, 12, 0, 0, 0, 255};
        for (Run r : Data.<Text>get(t).runs) {
            if (position >= r.start && (r.length < 0 || position < r.start + r.length)) {
                style = r.style;
            }
        }
        return token(style.clone());
    }

    static long getDefaultStyle(long t) {
        return createCharacterStyle();
    }

    // FMBinary

    static long createBinary() {
        return token(new LinkedHashMap<String, byte[]>());
    }

    private static byte[] stream(long t, int index) {
        List<byte[]> streams = new ArrayList<>(Data.<Map<String, byte[]>>get(t).values());
        return index < 0 || index >= streams.size() ? new byte[0] : streams.get(index);
    }

    static int getStreamCount(long t) {
        return Data.<Map<?, ?>>get(t).size();
    }

    static long getTotalSize(long t) {
        return Data.<Map<String, byte[]>>get(t).values().stream().mapToLong(b -> b.length).sum();
    }

    static String getTypeForIndex(long t, int index) {
        return new ArrayList<>(Data.<Map<String, byte[]>>get(t).keySet()).get(index);
    }

    static int getSize(long t, int index) {
        return stream(t, index).length;
    }

    static void getData(long t, int index, int offset, int length, byte[] out) {
        System.arraycopy(stream(t, index), offset, out, 0, length);
    }

    static void addStream(long t, String type, int length, byte[] data) {
        Data.<Map<String, byte[]>>get(t).put(type, Arrays.copyOf(data, length));
    }

    static void removeStream(long t, String type) {
        Data.<Map<?, ?>>get(t).remove(type);
    }

    // FMCharacterStyle: face, font id, font size, red, green, blue, alpha

    static long createCharacterStyle() {
        return token(new int[] {0, 0, 12, 0, 0, 0, 255});
    }

    static void setface(long t, int face) {
        Data.<int[]>get(t)[0] = face;
    }

    static void setFontID(long t, int font) {
        Data.<int[]>get(t)[1] = font;
    }

    static void setFontSize(long t, int size) {
        Data.<int[]>get(t)[2] = size;
    }

    static void setColor(long t, int red, int green, int blue, int alpha) {
        System.arraycopy(new int[] {red, green, blue, alpha}, 0, Data.<int[]>get(t), 3, 4);
    }

    static int getFace(long t) {
        return Data.<int[]>get(t)[0];
    }

    static int getFontID(long t) {
        return Data.<int[]>get(t)[1];
    }

    static int getFontSize(long t) {
        return Data.<int[]>get(t)[2];
    }
}
