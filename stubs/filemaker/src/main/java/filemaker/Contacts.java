// Stands in for the FileMaker file "Contacts" open in FileMaker Pro: its tables, fields and records, in an in-memory H2 database.
package filemaker;

import filemaker.Data.Value;
import filemaker.FileMakerHost.FileMakerError;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

final class Contacts {
    static final String FILE = "Contacts", LAYOUT_TABLE = "Customers";
    private static Connection db;

    private Contacts() {
    }

    /** Opens the file: seeds the database from solution.sql, which keeps its referenced files in dir. */
    static void open(File dir) throws SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:Contacts;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        try (Statement st = db.createStatement()) {
            st.execute("SET @DIR = '" + dir.getAbsolutePath().replace("'", "''") + "'");
            st.execute("RUNSCRIPT FROM 'classpath:/solution.sql'");
        }
    }

    /**
     * FileMaker's TableNames lists the table occurrences in the relationships graph; here it lists
     * the SQL tables in schema PUBLIC.
     */
    static List<String> tables() {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = db.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return tables;
    }

    /** The fields of a table by name, with their types; a column whose remark is "Container" is a container field. */
    static Map<String, String> fields(String table) {
        String name = tables().stream().filter(table::equalsIgnoreCase).findFirst().orElseThrow(() -> new FileMakerError(106));
        Map<String, String> fields = new LinkedHashMap<>();
        try (ResultSet rs = db.getMetaData().getColumns(null, "PUBLIC", name, "%")) {
            while (rs.next()) {
                int type = rs.getInt("DATA_TYPE");
                fields.put(rs.getString("COLUMN_NAME"), "Container".equals(rs.getString("REMARKS")) ? "Container"
                        : type == Types.DATE ? "Date" : type == Types.TIME ? "Time" : type == Types.TIMESTAMP ? "Timestamp"
                        : type == Types.CHAR || type == Types.VARCHAR || type == Types.CLOB ? "Text" : "Number");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    static String fieldType(String table, String field) {
        return fields(table).entrySet().stream().filter(f -> f.getKey().equalsIgnoreCase(field)).findFirst()
                .orElseThrow(() -> new FileMakerError(102)).getValue();
    }

    /** Table::Field on the current record, the first one. */
    static Value field(String table, String field) {
        String type = fieldType(table, field);
        Value v = new Value(type.equals("Container") ? Data.CONTAINER : type.equals("Text") ? Data.TEXT
                : type.equals("Number") ? Data.NUMBER : type.equals("Date") ? Data.DATE
                : type.equals("Time") ? Data.TIME : Data.TIMESTAMP);
        // FileMaker reads the current record of the found set; this stub takes whatever row the
        // unsorted query returns first, so which row is read is up to H2.
        try (Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT " + field + " FROM " + table + " LIMIT 1")) {
            if (!rs.next() || rs.getObject(1) == null) {
                return v;
            } else if (v.type == Data.NUMBER) {
                v.number = rs.getBigDecimal(1);
            } else if (v.type == Data.DATE) {
                v.when = rs.getObject(1, LocalDate.class).atStartOfDay();
            } else if (v.type == Data.TIME) {
                v.when = rs.getObject(1, LocalTime.class).atDate(LocalDate.of(1, 1, 1));
            } else if (v.type == Data.TIMESTAMP) {
                v.when = rs.getTimestamp(1).toLocalDateTime();
            } else {
                v.text = new Data.Text(rs.getString(1));
            }
            return v;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ExecuteSQL: the rows' columns joined by the delimiters given. */
    static Value executeSql(String sql, char columnDelimiter, char rowDelimiter) {
        StringJoiner rows = new StringJoiner(String.valueOf(rowDelimiter));
        try (Statement st = db.createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(String.valueOf(columnDelimiter));
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object cell = rs.getObject(i);
                        Value v = Value.text(cell == null ? "" : cell.toString());
                        if (cell instanceof Number) {
                            v = new Value(Data.NUMBER);
                            v.number = new BigDecimal(cell.toString());
                        } else if (cell instanceof java.sql.Date) {
                            v = new Value(Data.DATE);
                            v.when = ((java.sql.Date) cell).toLocalDate().atStartOfDay();
                        }
                        row.add(v.toString());
                    }
                    rows.add(row.toString());
                }
            }
        } catch (SQLException e) {
            throw new FileMakerError(8310);
        }
        return Value.text(rows.toString());
    }
}
