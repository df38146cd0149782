/* Exemplu: un apelant scurt al lui DataBaseConnection (partea unui servlet), pe baza de date pregatita in README. */
import dataaccess.DataBaseConnection;

import java.io.PrintWriter;

public class Exemplu {

    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out, true);
        DataBaseConnection dataBaseConnection = new DataBaseConnection();
        dataBaseConnection.openConnection();
        dataBaseConnection.insertRecordsIntoTable("utilizatori", "8001,exemplu_admin,parola1,administrator,Maria,Pop", out);
        dataBaseConnection.insertRecordsIntoTable("utilizatori", "8002,exemplu_client,parola2,client,Andrei,Stan", out);
        out.println("rol: " + dataBaseConnection.getUserRole("exemplu_admin", "parola1"));
        out.println("utilizator: " + dataBaseConnection.getUserDisplayName("exemplu_admin", "parola1"));
        out.println(dataBaseConnection.getTableContent("utilizatori", "idutilizator IN (8001, 8002)", "nume", null, true, "8002", null));
        // Fields given as "invalid" are left out of the update, so only nume changes for row 8002.
        dataBaseConnection.updateRecordsIntoTable("utilizatori", "8002,invalid,invalid,invalid,invalid,Stanciu", out);
        // Deleting both rows lets the example run again, since it inserts the fixed ids 8001 and
        // 8002.
        dataBaseConnection.deleteRecordsFromTable("utilizatori", "8001", out);
        dataBaseConnection.deleteRecordsFromTable("utilizatori", "8002", out);
        out.println("numar de inregistrari: " + dataBaseConnection.getNumberofRecords("utilizatori"));
        dataBaseConnection.closeConnection();
    }
}
