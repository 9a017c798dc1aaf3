-- the web panel's accounts; permissions is a JSON array of permission names, such as ["mcview.access.players"]
CREATE TABLE IF NOT EXISTS accounts (
    username VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(255) NOT NULL,
    permissions TEXT NOT NULL,
    isOp BOOLEAN NOT NULL DEFAULT FALSE
);
