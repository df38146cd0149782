/*
 * A JDBC data-access layer over a MySQL database that renders table rows as an HTML form table and
 * turns comma-separated value strings into INSERT, UPDATE and DELETE statements. Column names and
 * primary keys are read from database metadata on each call by getTableStructure and
 * getPrimaryKeys, returned as comma-joined strings, and split again by their callers.
 * openConnection must run first because it sets the shared connection and statement that the other
 * database methods use. Errors are caught, printed with a stack trace, and turned into empty, zero
 * or null results instead of being thrown.
 */
package dataaccess;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DataBaseConnection {

    /**
     * Null until openConnection succeeds; before that, calls that use it fail inside their own try
     * blocks and return their fallback values.
     */
    private Connection connection;
    /**
     * Shared by getNumberofRecords and getTableContent; under JDBC, running a new query on it
     * closes any ResultSet it returned earlier.
     */
    private Statement query;

    public void openConnection() {
        try {
            // If the driver class cannot be loaded, the exception is caught here and both fields
            // stay null.
            Class.forName("com.mysql.jdbc.Driver");
            connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/librarie", "root", "db_password");
            // The statement is scrollable and updatable, though the methods below only read
            // forward through its results.
            query = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void closeConnection() {
        try {
            // If openConnection failed, connection is null and the resulting NullPointerException
            // is caught and printed.
            connection.close();
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns true for an empty list, so an empty value string passes validation.
     */
    public boolean isValid(ArrayList<String> vAttributeValues) {
        for (String value : vAttributeValues) {
            if (!isValid(value)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid(String attributeValue) {
        // The literal "invalid" is treated the same as a missing value; the comparison is
        // case-sensitive.
        if (attributeValue == null || attributeValue.equals("invalid")) {
            return false;
        }
        return true;
    }

    /**
     * String.valueOf turns a null column value into the text "null". The ampersand is replaced
     * first so the entities added by later replacements are not escaped a second time, e.g. a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public String getTableStructure(String tableName) {
        String tableStructure = new String();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // Null catalog and schema let the lookup match the table name in any catalog or
            // schema, and JDBC treats the name as a pattern in which _ and % are wildcards.
            ResultSet resultSet = metaData.getColumns(null, null, tableName, null);
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                tableStructure += columnName + ",";
            }
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
        // Drops the trailing comma, e.g. "id,name," becomes "id,name"; with no columns lastIndexOf
        // gives -1, Math.max turns it into 0, and the result is "".
        return tableStructure.substring(0, Math.max(tableStructure.lastIndexOf(","), 0));
    }

    public boolean isAttributeOfTable(String tableName, String attribute) {
        // Matching is exact and case-sensitive, and each call reads the metadata again.
        StringTokenizer stTableStructure = new StringTokenizer(getTableStructure(tableName), ",");
        while (stTableStructure.hasMoreTokens()) {
            String elem = stTableStructure.nextToken();
            if (elem.equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    public String getPrimaryKeys(String tableName) {
        String primaryKeys = new String();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet resultSet = metaData.getPrimaryKeys(null, null, tableName);
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                primaryKeys += columnName + ",";
            }
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
        // Same trimming as getTableStructure; a composite key yields a string such as "a,b".
        return primaryKeys.substring(0, Math.max(primaryKeys.lastIndexOf(","), 0));
    }

    public boolean isPrimaryKey(String tableName, String attribute) {
        StringTokenizer stPrimaryKeys = new StringTokenizer(getPrimaryKeys(tableName), ",");
        while (stPrimaryKeys.hasMoreTokens()) {
            String elem = stPrimaryKeys.nextToken();
            if (elem.equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    public int getNumberofRecords(String tableName) {
        // The table name is placed into the SQL text as is, because identifiers cannot be bound as
        // parameters.
        String queryString = "SELECT COUNT(*) FROM " + tableName;
        try {
            ResultSet resultSet = query.executeQuery(queryString);
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
            return 0;
        }

    }

    public String getTableContent(String tableName, String selectionConstraint, String sortingConstraint, String groupingConstraint,
            boolean isCRUDFunctionality, String primaryKeyValueForEditableRecord, ArrayList<String> vAditionalFields) {
        // The column list drives the header cells, the data cells and the input row;
        // getTableStructure is called again just below, so metadata is read twice.
        ArrayList<String> vTableStructure = new ArrayList<>();
        StringTokenizer stTableStructure = new StringTokenizer(getTableStructure(tableName), ",");
        while (stTableStructure.hasMoreTokens()) {
            vTableStructure.add(stTableStructure.nextToken());
        }
        // Each optional clause is added only when non-empty, always in WHERE, GROUP BY, ORDER BY
        // order, with the caller's text inserted verbatim.
        String queryString = "SELECT "
                + getTableStructure(tableName)
                + " FROM "
                + tableName
                + ((selectionConstraint == null || selectionConstraint.equals("")) ? "" : " WHERE " + selectionConstraint)
                + ((groupingConstraint == null || groupingConstraint.equals("")) ? "" : " GROUP BY " + groupingConstraint)
                + ((sortingConstraint == null || sortingConstraint.equals("")) ? "" : " ORDER BY " + sortingConstraint);
        String htmlString = new String();
        System.out.println("interogare: " + queryString);
        // The generated SQL is written above the table as part of the returned HTML.
        htmlString += queryString + "<br/>\n";
        htmlString += "<table  bgcolor=\"#ffffff\" border=\"0\" cellpadding=\"4\" cellspacing=\"1\"><tbody>\n";
        htmlString += "<tr>\n";
        for (String attribute : vTableStructure) {
            htmlString += "<th>" + attribute + "</th>\n";
        }
        if (isCRUDFunctionality) {
            // Two empty headers reserve the columns for the edit and delete buttons of each row.
            htmlString += "<th></th><th></th>\n";
        }
        if (vAditionalFields != null) {
            for (String aditionalField : vAditionalFields) {
                htmlString += "<th>" + aditionalField + "</th>\n";
            }
        }
        htmlString += "</tr>\n";
        try {
            ResultSet resultSet = query.executeQuery(queryString);
            /* add current records */
            while (resultSet.next()) {
                htmlString += "<tr  bgcolor=\"#ebebeb\">\n";
                boolean isEditableRecord = false;
                // The joined key string is used as a column label, so this expects a single-column
                // primary key such as "id"; a null editable key marks no row as editable.
                if (primaryKeyValueForEditableRecord != null && primaryKeyValueForEditableRecord.equals(resultSet.getString(getPrimaryKeys(tableName)))) {
                    isEditableRecord = true;
                }
                for (String attribute : vTableStructure) {
                    if (isCRUDFunctionality && isEditableRecord) {
                        // Input names have the form column_keyvalue, e.g. name_7 for the row whose
                        // key is 7, which ties each submitted field to its record.
                        htmlString += "<td><input type=\"text\" name=\"" + attribute + "_" + escapeHtml(resultSet.getString(getPrimaryKeys(tableName)))
                                + "\" value=\"" + escapeHtml(resultSet.getString(attribute)) + "\"/></td>\n";
                    } else {
                        htmlString += "<td>" + escapeHtml(resultSet.getString(attribute)) + "</td>\n";
                    }
                }
                if (isCRUDFunctionality) {
                    // The edit button is named editare1_key for a row in display mode and
                    // editare2_key for the row already shown as inputs, and the delete button is
                    // stergere_key.
                    htmlString += "<td><input type=\"submit\" name=\"editare" + (isEditableRecord ? "2" : "1")
                            + "_" + escapeHtml(resultSet.getString(getPrimaryKeys(tableName))) + "\" value=\"Editare\">"
                            + "</td><td><input type=\"submit\" name=\"stergere"
                            + "_" + escapeHtml(resultSet.getString(getPrimaryKeys(tableName))) + "\" value=\"Stergere\"></td>\n";
                }
                if (vAditionalFields != null) {
                    for (String aditionalField : vAditionalFields) {
                        // Each extra field adds a two-character text input per row, named
                        // field_keyvalue.
                        htmlString += "<td><input type=\"text\" name=\"" + aditionalField + "_"
                                + escapeHtml(resultSet.getString(getPrimaryKeys(tableName))) + "\" size=\"2\"></td>\n";
                    }
                }
                htmlString += "</tr>\n";
            }
            /* add a line for adding new values */
            htmlString += "<tr  bgcolor=\"#ebebeb\">\n";
            if (isCRUDFunctionality) {
                for (String attribute : vTableStructure) {
                    htmlString += "<td><input type=\"text\" name=\"" + attribute + "_adaugare\" /></td>\n";
                }
                htmlString += "<td align=\"center\" colspan=\"2\"><input type=\"submit\" name=\"adaugare\" value=\"Adaugare\"></td>\n";
            }
            htmlString += "</tr>\n";
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
        htmlString += "</tbody></table>\n";
        return htmlString;
    }

    public String getAttributeValue(String tableName, String attribute, String primaryKeyValue) {
        // Only the key value is bound; the attribute, table and key column name go into the SQL
        // text, and a single-column key is assumed.
        String queryString = "SELECT " + attribute + " FROM " + tableName + " WHERE " + getPrimaryKeys(tableName)
                + "=?";
        System.out.println("interogare : " + queryString);
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            statement.setString(1, primaryKeyValue);
            ResultSet resultSet = statement.executeQuery();
            // Null is returned for no matching row, for a SQL NULL value and, below, for an error.
            if (resultSet.next()) {
                return resultSet.getString(attribute);
            }
            return null;
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public void insertRecordsIntoTable(String tableName, String fieldValues, PrintWriter out) {
        ArrayList<String> vTableStructure = new ArrayList<>();
        ArrayList<String> vFieldValues = new ArrayList<>();
        StringTokenizer stTableStructure = new StringTokenizer(getTableStructure(tableName), ",");
        // StringTokenizer skips empty tokens, so "1,,x" gives two values, not three; values cannot
        // contain commas and are matched to columns by position.
        StringTokenizer stFieldValues = new StringTokenizer(fieldValues, ",");
        while (stTableStructure.hasMoreTokens()) {
            vTableStructure.add(stTableStructure.nextToken());
        }
        while (stFieldValues.hasMoreTokens()) {
            vFieldValues.add(stFieldValues.nextToken());
        }
        // Any null or "invalid" value aborts the insert before anything is written to out.
        if (!isValid(vFieldValues)) {
            return;
        }
        /* prepare query */
        String queryString = "INSERT INTO " + tableName + " (";
        for (String attribute : vTableStructure) {
            queryString += attribute + ", ";
        }
        // Cuts at the last comma, e.g. "INSERT INTO t (id, name, " becomes "INSERT INTO t (id,
        // name"; with no columns there is no comma and the text is kept whole.
        int position = queryString.lastIndexOf(",");
        queryString = queryString.substring(0, position != -1 ? position : queryString.length());
        queryString += ") VALUES (";
        // One placeholder is added per value rather than per column, so the value count must equal
        // the column count for the insert to succeed.
        for (String fieldValue : vFieldValues) {
            queryString += "?,";
        }
        // For two values this yields ") VALUES (?,?);".
        queryString = queryString.substring(0, queryString.lastIndexOf(",")) + ");";
        System.out.println("interogare : " + queryString);
        // The echoed SQL shows placeholders, not the bound values.
        out.println(queryString + "<br/>\n");
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            for (int i = 0; i < vFieldValues.size(); i++) {
                // Every value is bound as a string and the driver converts it to the column type.
                statement.setString(i + 1, vFieldValues.get(i));
            }
            statement.executeUpdate();
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void updateRecordsIntoTable(String tableName, String fieldValues, PrintWriter out) {
        ArrayList<String> vTableStructure = new ArrayList<>();
        ArrayList<String> vFieldValues = new ArrayList<>();
        StringTokenizer stTableStructure = new StringTokenizer(getTableStructure(tableName), ",");
        StringTokenizer stFieldValues = new StringTokenizer(fieldValues, ",");
        while (stTableStructure.hasMoreTokens()) {
            vTableStructure.add(stTableStructure.nextToken());
        }
        while (stFieldValues.hasMoreTokens()) {
            vFieldValues.add(stFieldValues.nextToken());
        }
        /* prepare query */
        String queryString = "UPDATE " + tableName + " SET ";
        String selectionConstraint = " WHERE ";
        boolean hasFieldsToBeUpdated = false;
        ArrayList<String> vParameters = new ArrayList<>();
        ArrayList<String> vKeyValues = new ArrayList<>();
        Iterator<String> itTableStructure = vTableStructure.iterator();
        Iterator<String> itFieldValues = vFieldValues.iterator();
        // Values pair with columns by position and pairing stops at the shorter list; unlike
        // insert and delete, a null or "invalid" value skips only its column.
        while (itTableStructure.hasNext() && itFieldValues.hasNext()) {
            String attribute = itTableStructure.next();
            String fieldValue = itFieldValues.next();
            if (fieldValue == null || fieldValue.equals("invalid")) {
                continue;
            }
            /* if attribute is primary key */
            if (isPrimaryKey(tableName, attribute)) {
                selectionConstraint += attribute + "=? AND ";
                vKeyValues.add(fieldValue);
            } else {
                hasFieldsToBeUpdated = true;
                queryString += attribute + "=?, ";
                vParameters.add(fieldValue);
            }
        }
        // With no non-key value to set, the method returns without writing SQL or output.
        if (!hasFieldsToBeUpdated) {
            return;
        }
        // Example: columns id (key), name, price with values "7,A,9" give SET "name=?, price=?, "
        // trimmed here to "name=?, price=?".
        int position = queryString.lastIndexOf(",");
        queryString = queryString.substring(0, position != -1 ? position : queryString.length());
        position = selectionConstraint.lastIndexOf("AND");
        // The WHERE text " WHERE id=? AND " is cut one character before the last AND, giving
        // "UPDATE t SET name=?, price=? WHERE id=?;".
        queryString += selectionConstraint.substring(0, position != -1 ? position - 1 : selectionConstraint.length()) + ";";
        System.out.println("interogare: " + queryString);
        out.println(queryString + "<br>\n");
        // Key values are appended after the SET values so the parameter order matches the
        // placeholders, here A, 9, 7.
        vParameters.addAll(vKeyValues);
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            for (int i = 0; i < vParameters.size(); i++) {
                statement.setString(i + 1, vParameters.get(i));
            }
            statement.executeUpdate();
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void deleteRecordsFromTable(String tableName, String fieldValues, PrintWriter out) {
        ArrayList<String> vPrimaryKeys = new ArrayList<>();
        ArrayList<String> vFieldValues = new ArrayList<>();
        // Values are matched only against primary key columns, in the order the metadata returns
        // them.
        StringTokenizer stPrimaryKeys = new StringTokenizer(getPrimaryKeys(tableName), ",");
        StringTokenizer stFieldValues = new StringTokenizer(fieldValues, ",");
        while (stPrimaryKeys.hasMoreTokens()) {
            vPrimaryKeys.add(stPrimaryKeys.nextToken());
        }
        while (stFieldValues.hasMoreTokens()) {
            vFieldValues.add(stFieldValues.nextToken());
        }
        if (!isValid(vFieldValues)) {
            return;
        }
        /* prepare query */
        String queryString = "DELETE FROM " + tableName + " WHERE ";
        Iterator<String> itPrimaryKeys = vPrimaryKeys.iterator();
        Iterator<String> itFieldValues = vFieldValues.iterator();
        ArrayList<String> vParameters = new ArrayList<>();
        // Pairing stops at the shorter list, so values beyond the key count are ignored.
        while (itPrimaryKeys.hasNext() && itFieldValues.hasNext()) {
            queryString += itPrimaryKeys.next() + "=? AND ";
            vParameters.add(itFieldValues.next());
        }
        int position = queryString.lastIndexOf("AND");
        // For key id and value "7", "DELETE FROM t WHERE id=? AND " is cut at the last AND, giving
        // "DELETE FROM t WHERE id=? ;".
        queryString = queryString.substring(0, position != -1 ? position : queryString.length()) + ";";
        System.out.println("interogare: " + queryString);
        out.println(queryString + "<br>\n");
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            for (int i = 0; i < vParameters.size(); i++) {
                statement.setString(i + 1, vParameters.get(i));
            }
            statement.executeUpdate();
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Maps the stored role text to 1 for administrator and 2 for client; any other text, no
     * matching user, or an error gives 0, and only the first matching row is read.
     */
    public int getUserRole(String userName, String passWord) {
        String queryString = "SELECT rol FROM utilizatori WHERE numeutilizator=? AND parola=?";
        System.out.println("interogare: " + queryString);
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            statement.setString(1, userName);
            statement.setString(2, passWord);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // A NULL role makes the switch throw NullPointerException, which the catch below
                // turns into 0.
                switch (resultSet.getString("rol")) {
                    case "administrator":
                        return 1;
                    case "client":
                        return 2;
                    default:
                        return 0;
                }
            }
            return 0;
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
            return 0;
        }
    }

    public String getUserDisplayName(String userName, String passWord) {
        String queryString = "SELECT prenume, nume FROM utilizatori WHERE numeutilizator=? AND parola=?";
        System.out.println("interogare: " + queryString);
        try (PreparedStatement statement = connection.prepareStatement(queryString)) {
            statement.setString(1, userName);
            statement.setString(2, passWord);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // Adding the char ' ' joins the names with a space; a NULL name part appears as
                // "null", and no matching user or an error gives null.
                return resultSet.getString("prenume") + ' ' + resultSet.getString("nume");
            }
            return null;
        } catch (Exception ex) {
            System.out.println("exceptie : " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }
}
