-- Stands in for the FileMaker file "Contacts": its tables and records; the layout shows Customers.
-- @DIR holds the file's referenced documents; a container field keeps a referenced file in FileMaker's reference form.
CREATE TABLE Customers (Id INT, Name VARCHAR(100), Since DATE, Document VARCHAR(1000));
COMMENT ON COLUMN Customers.Document IS 'Container';
INSERT INTO Customers VALUES
    (1, 'Ada Lovelace', DATE '2010-01-05', 'file:' || @DIR || '/Contract.txt'),
    (2, 'Charles Babbage', DATE '2012-03-14', NULL),
    (3, 'Grace Hopper', DATE '2015-07-01', NULL);
CALL FILE_WRITE(STRINGTOUTF8('Contract between Contacts and Ada Lovelace.'), @DIR || '/Contract.txt');

CREATE TABLE Orders (Id INT, CustomerId INT, Total DECIMAL(10, 2));
INSERT INTO Orders VALUES (1, 1, 120.50), (2, 1, 80), (3, 2, 42.25), (4, 3, 9.99);
