-- The index numbers of TableIndexer: the next number for each key.
CREATE TABLE IF NOT EXISTS tableIndexes (
    indexKey   VARCHAR(255) PRIMARY KEY,
    indexValue INTEGER NOT NULL
);
