/*
 * Exercises DataBaseConnection against the live MySQL librarie database, touching only utilizatori
 * rows with idutilizator of 9000 or more. Before each test, a direct JDBC delete clears such rows,
 * a fresh connection is opened and three known users (9001 to 9003) are inserted. Each test then
 * checks the SQL text the methods print and reads values back through getAttributeValue. After
 * each test, the connection is closed and the same delete runs again.
 */
package dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Ruleaza pe baza de date reala librarie (vezi README); foloseste doar randurile cu idutilizator >= 9000. */
public class DataBaseConnectionTest {

    private static final String TABEL = "utilizatori";
    /**
     * Opened anew before every test and closed after it, so no state carries between tests.
     */
    private DataBaseConnection db;
    /**
     * Holds everything the methods print through out, so tests can search the generated SQL and
     * HTML.
     */
    private StringWriter iesire;
    private PrintWriter out;

    @Before
    public void deschide() throws Exception {
        // Clears rows left behind by an earlier run that stopped before its cleanup, so the
        // inserts below do not hit existing keys.
        stergeRandurileTestului();
        db = new DataBaseConnection();
        db.openConnection();
        iesire = new StringWriter();
        out = new PrintWriter(iesire, true);
        db.insertRecordsIntoTable(TABEL, "9001,test_ion,p1,administrator,Ion,Popescu", out);
        db.insertRecordsIntoTable(TABEL, "9002,test_ana,p2,client,Ana,Ionescu", out);
        db.insertRecordsIntoTable(TABEL, "9003,test_dan,p3,vizitator,Dan,Vasile", out);
        // Empties the captured output so assertions see only what the test itself produced, not
        // the setup inserts.
        iesire.getBuffer().setLength(0);
    }

    @After
    public void inchide() throws Exception {
        db.closeConnection();
        stergeRandurileTestului();
    }

    private static void stergeRandurileTestului() throws Exception {
        // Uses its own JDBC connection instead of db, so cleanup still works when db is closed or
        // failed to open.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/librarie", "root", "db_password");
                Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM utilizatori WHERE idutilizator >= 9000");
        }
    }

    /**
     * Returns null when no row has that id, which the delete and failed-insert tests rely on.
     */
    private String nume(String idutilizator) {
        return db.getAttributeValue(TABEL, "nume", idutilizator);
    }

    @Test
    public void deschidereSiInchidere() {
        DataBaseConnection alta = new DataBaseConnection();
        alta.openConnection();
        alta.closeConnection();
        // Closing a second, separate instance must leave db's connection usable.
        assertTrue(db.getNumberofRecords(TABEL) >= 3);
        db.closeConnection();
        // Once closed, counting records is expected to return 0 instead of throwing.
        assertEquals(0, db.getNumberofRecords(TABEL));
    }

    @Test
    public void structuraTabelului() {
        assertEquals("idutilizator,numeutilizator,parola,rol,prenume,nume", db.getTableStructure(TABEL));
        assertEquals("idutilizator", db.getPrimaryKeys(TABEL));
        assertTrue(db.isAttributeOfTable(TABEL, "parola"));
        assertFalse(db.isAttributeOfTable(TABEL, "varsta"));
        assertTrue(db.isPrimaryKey(TABEL, "idutilizator"));
        assertFalse(db.isPrimaryKey(TABEL, "nume"));
        // An unknown table yields an empty column list, not an error.
        assertEquals("", db.getTableStructure("inexistent"));
        assertFalse(db.isPrimaryKey("inexistent", "id"));
    }

    @Test
    public void numarDeInregistrari() {
        int inainte = db.getNumberofRecords(TABEL);
        db.insertRecordsIntoTable(TABEL, "9004,test_eva,p4,client,Eva,Marin", out);
        assertEquals(inainte + 1, db.getNumberofRecords(TABEL));
        db.deleteRecordsFromTable(TABEL, "9004", out);
        assertEquals(inainte, db.getNumberofRecords(TABEL));
    }

    @Test
    public void adaugare() {
        db.insertRecordsIntoTable(TABEL, "9004,test_eva,p4,client,Eva,Marin", out);
        assertEquals("Marin", nume("9004"));
        // The printed statement uses ? placeholders, which is why the apostrophe in O'Neill below
        // is stored unchanged.
        assertTrue(iesire.toString().contains("INSERT INTO utilizatori (idutilizator, numeutilizator, parola, rol, prenume, nume)"
                + " VALUES (?,?,?,?,?,?);"));
        db.insertRecordsIntoTable(TABEL, "9006,test_o,p6,client,Ion,O'Neill", out);
        assertEquals("O'Neill", nume("9006"));
        // Output from this insert into an unknown table is discarded on the next line and not
        // checked.
        db.insertRecordsIntoTable("inexistent", "1", out);
        iesire.getBuffer().setLength(0);
        // A field equal to invalid makes the insert do nothing and print nothing, so row 9005 must
        // not exist.
        db.insertRecordsIntoTable(TABEL, "9005,test_eva,invalid,client,Eva,Marin", out);
        assertNull(nume("9005"));
        assertEquals("", iesire.toString());
    }

    @Test
    public void actualizare() {
        db.updateRecordsIntoTable(TABEL, "9002,invalid,invalid,administrator,invalid,Georgescu", out);
        // Fields given as invalid are left out of the SET clause; here only rol and nume are
        // updated, so numeutilizator keeps test_ana.
        assertTrue(iesire.toString().contains("UPDATE utilizatori SET rol=?, nume=? WHERE idutilizator=?;"));
        assertEquals("Georgescu", nume("9002"));
        assertEquals("administrator", db.getAttributeValue(TABEL, "rol", "9002"));
        assertEquals("test_ana", db.getAttributeValue(TABEL, "numeutilizator", "9002"));
        assertEquals("Popescu", nume("9001"));
        db.updateRecordsIntoTable(TABEL, "9003,invalid,invalid,invalid,invalid,D'Angelo", out);
        assertEquals("D'Angelo", nume("9003"));
        iesire.getBuffer().setLength(0);
        // When every non-key field is invalid, no statement is printed and the row stays as it
        // was.
        db.updateRecordsIntoTable(TABEL, "9002,invalid,invalid,invalid,invalid,invalid", out);
        assertEquals("", iesire.toString());
        assertEquals("Georgescu", nume("9002"));
    }

    @Test
    public void stergere() {
        // A key that matches no numeric id prints nothing and deletes nothing.
        db.deleteRecordsFromTable(TABEL, "invalid", out);
        assertEquals("", iesire.toString());
        assertEquals("Popescu", nume("9001"));
        db.deleteRecordsFromTable(TABEL, "9001", out);
        assertNull(nume("9001"));
        assertEquals("Ionescu", nume("9002"));
    }

    @Test
    public void valoareaUnuiAtribut() {
        assertEquals("Ana", db.getAttributeValue(TABEL, "prenume", "9002"));
        assertNull(db.getAttributeValue(TABEL, "prenume", "9999"));
    }

    @Test
    public void continutulTabelului() {
        // The name contains HTML special characters so the escaping checks below have something to
        // escape.
        db.insertRecordsIntoTable(TABEL, "9004,test_eva,p4,client,Eva,Marin & <\"Eva\">", out);
        // Arguments are the filter, the sort column, a fourth value left null here, editable mode,
        // the row shown for editing (9001), and extra column names. Rows sort by nume, so Ionescu
        // (9002) comes before Popescu (9001).
        String html = db.getTableContent(TABEL, "idutilizator >= 9000 AND rol <> 'vizitator'", "nume", null, true, "9001",
                new ArrayList<>(List.of("cantitate")));
        for (String coloana : db.getTableStructure(TABEL).split(",")) {
            assertTrue(html.contains("<th>" + coloana + "</th>"));
        }
        assertFalse(html.contains("Vasile"));
        assertTrue(html.indexOf("stergere_9002") < html.indexOf("stergere_9001"));
        assertTrue(html.contains("<td>Ionescu</td>"));
        assertTrue(html.contains("name=\"editare1_9002\"") && html.contains("name=\"stergere_9002\""));
        // A row other than 9001 shows edit and delete buttons but no input fields for its values.
        assertFalse(html.contains("name=\"nume_9002\""));
        assertTrue(html.contains("name=\"nume_9001\" value=\"Popescu\""));
        assertTrue(html.contains("name=\"editare2_9001\""));
        assertTrue(html.contains("name=\"nume_adaugare\"") && html.contains("name=\"adaugare\""));
        assertTrue(html.contains("<th>cantitate</th>") && html.contains("name=\"cantitate_9002\""));
        assertTrue(html.contains("<td>Marin &amp; &lt;&quot;Eva&quot;&gt;</td>"));
        assertTrue(db.getTableContent(TABEL, "idutilizator = 9004", null, null, true, "9004", null)
                .contains("value=\"Marin &amp; &lt;&quot;Eva&quot;&gt;\""));

        html = db.getTableContent(TABEL, "idutilizator >= 9000", null, "prenume <> 'Ion'", false, "9001", null);
        assertTrue(html.contains("<td>Popescu</td>"));
        // Splitting on the row marker and subtracting one counts its occurrences, which must be
        // exactly three.
        assertEquals(2 + 1, html.split("<tr  bgcolor").length - 1);
        assertFalse(html.contains("<input"));
    }

    @Test
    public void autentificare() {
        // Roles map administrator to 1 and client to 2; vizitator and a wrong password both give
        // 0.
        assertEquals(1, db.getUserRole("test_ion", "p1"));
        assertEquals(2, db.getUserRole("test_ana", "p2"));
        assertEquals(0, db.getUserRole("test_dan", "p3"));
        assertEquals(0, db.getUserRole("test_ion", "gresita"));
        assertEquals("Ion Popescu", db.getUserDisplayName("test_ion", "p1"));
        assertNull(db.getUserDisplayName("test_ion", "gresita"));
    }
}
