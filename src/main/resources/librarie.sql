CREATE DATABASE IF NOT EXISTS librarie;
USE librarie;

CREATE TABLE IF NOT EXISTS utilizatori (
    idutilizator INT NOT NULL PRIMARY KEY,
    numeutilizator VARCHAR(50) NOT NULL,
    parola VARCHAR(50) NOT NULL,
    rol VARCHAR(20) NOT NULL,
    prenume VARCHAR(50),
    nume VARCHAR(50)
);
