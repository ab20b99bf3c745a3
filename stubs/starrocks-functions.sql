-- Stand-in for StarRocks' array and string functions (and the aggregate max_by), which MariaDB 10.11 lacks.
-- Loaded into the `starrocks` database by stubs/start.sh. Each function keeps the StarRocks result shape noted above it.
-- Arrays are compact JSON text (["a","b"], no space, no \uXXXX escapes), 1-based, NULL elements kept as null.
-- StarRocks forms the JDBC stand-in rewrites before they get here: reverse( -> array_reverse(,
-- f(..)[n] -> array_element(f(..), n), [] -> '[]', array_agg( -> JSON_ARRAYAGG(, any_value( -> MIN(.

DELIMITER $$

-- one JSON element (raw JSON text) re-emitted canonically
CREATE OR REPLACE FUNCTION sr_jval(e LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
RETURN CASE WHEN e IS NULL OR JSON_TYPE(e) = 'NULL' THEN 'null'
            WHEN JSON_TYPE(e) = 'STRING' THEN JSON_QUOTE(JSON_UNQUOTE(e))
            ELSE JSON_COMPACT(e) END$$

-- a JSON array re-emitted canonically (JSON_ARRAYAGG escapes non-ASCII under GROUP BY)
CREATE OR REPLACE FUNCTION sr_jcanon(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    SELECT GROUP_CONCAT(sr_jval(JSON_EXTRACT(a, CONCAT('$[', t.i - 1, ']'))) ORDER BY t.i SEPARATOR ',') INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY)) t;
    RETURN CONCAT('[', IFNULL(r, ''), ']');
END$$

-- array_join(arr, sep): NULL elements skipped; [] -> ''
CREATE OR REPLACE FUNCTION array_join(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                      sep LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL OR sep IS NULL THEN RETURN NULL; END IF;
    SELECT GROUP_CONCAT(CONCAT(sep, t.v) ORDER BY t.i SEPARATOR '') INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY,
             v LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin PATH '$')) t
        WHERE t.v IS NOT NULL;
    RETURN IFNULL(SUBSTRING(r, CHAR_LENGTH(sep) + 1), '');
END$$

-- array_distinct(arr): first occurrence kept
CREATE OR REPLACE FUNCTION array_distinct(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    SELECT GROUP_CONCAT(d.c ORDER BY d.i SEPARATOR ',') INTO r
        FROM (SELECT MIN(t.i) AS i, sr_jval(JSON_EXTRACT(a, CONCAT('$[', t.i - 1, ']'))) AS c
              FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY)) t GROUP BY c) d;
    RETURN CONCAT('[', IFNULL(r, ''), ']');
END$$

-- target of the reverse( rewrite: reverses an array; any other text gets the string REVERSE
CREATE OR REPLACE FUNCTION array_reverse(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    IF NOT JSON_VALID(a) OR JSON_TYPE(a) <> 'ARRAY' THEN RETURN REVERSE(a); END IF;
    SELECT GROUP_CONCAT(sr_jval(JSON_EXTRACT(a, CONCAT('$[', t.i - 1, ']'))) ORDER BY t.i DESC SEPARATOR ',') INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY)) t;
    RETURN CONCAT('[', IFNULL(r, ''), ']');
END$$

-- array_sortby(arr, keys): ascending by key, NULL keys first, stable; numbers compared as numbers,
-- other keys as binary text; keys NULL -> arr
CREATE OR REPLACE FUNCTION array_sortby(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                        k LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    IF k IS NULL THEN RETURN sr_jcanon(a); END IF;
    SELECT GROUP_CONCAT(sr_jval(JSON_EXTRACT(a, CONCAT('$[', ta.i - 1, ']')))
                        ORDER BY tk.v IS NOT NULL,
                                 IF(JSON_TYPE(JSON_EXTRACT(k, CONCAT('$[', ta.i - 1, ']'))) IN ('INTEGER', 'DOUBLE'),
                                    CAST(tk.v AS DOUBLE), NULL),
                                 tk.v, ta.i SEPARATOR ',') INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY)) ta
        LEFT JOIN JSON_TABLE(k, '$[*]' COLUMNS (i FOR ORDINALITY,
             v LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin PATH '$')) tk ON tk.i = ta.i;
    RETURN CONCAT('[', IFNULL(r, ''), ']');
END$$

-- array_sort(arr): ascending, NULLs first
CREATE OR REPLACE FUNCTION array_sort(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
RETURN array_sortby(a, a)$$

-- array_length(arr): NULL elements counted
CREATE OR REPLACE FUNCTION array_length(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS INT DETERMINISTIC
RETURN JSON_LENGTH(a)$$

-- array_remove(arr, x): removes every element equal to x; x NULL removes the NULL elements
CREATE OR REPLACE FUNCTION array_remove(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                        x LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    SELECT GROUP_CONCAT(sr_jval(JSON_EXTRACT(a, CONCAT('$[', t.i - 1, ']'))) ORDER BY t.i SEPARATOR ',') INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY,
             v LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin PATH '$')) t
        WHERE NOT t.v <=> x;
    RETURN CONCAT('[', IFNULL(r, ''), ']');
END$$

-- array_append(arr, x): x appended as a string element, NULL as null
CREATE OR REPLACE FUNCTION array_append(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                        x LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
RETURN array_concat(a, CONCAT('[', IFNULL(JSON_QUOTE(x), 'null'), ']'))$$

-- array_concat(a, b)
CREATE OR REPLACE FUNCTION array_concat(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                        b LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE ca, cb LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL OR b IS NULL THEN RETURN NULL; END IF;
    SET ca = sr_jcanon(a), cb = sr_jcanon(b);
    IF ca = '[]' THEN RETURN cb; END IF;
    IF cb = '[]' THEN RETURN ca; END IF;
    RETURN CONCAT(LEFT(ca, CHAR_LENGTH(ca) - 1), ',', SUBSTRING(cb, 2));
END$$

-- array_max(arr): NULLs ignored, NULL if none; numbers compared as numbers, other values as binary text
CREATE OR REPLACE FUNCTION array_max(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL THEN RETURN NULL; END IF;
    SELECT t.v INTO r
        FROM JSON_TABLE(a, '$[*]' COLUMNS (i FOR ORDINALITY,
             v LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin PATH '$')) t
        WHERE t.v IS NOT NULL
        ORDER BY IF(JSON_TYPE(JSON_EXTRACT(a, CONCAT('$[', t.i - 1, ']'))) IN ('INTEGER', 'DOUBLE'),
                    CAST(t.v AS DOUBLE), NULL) DESC, t.v DESC
        LIMIT 1;
    RETURN r;
END$$

-- target of the arr[n] rewrite: 1-based, NULL when out of range
CREATE OR REPLACE FUNCTION array_element(a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin, n BIGINT)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE e LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    IF a IS NULL OR n IS NULL OR n < 1 OR NOT JSON_VALID(a) THEN RETURN NULL; END IF;
    SET e = JSON_EXTRACT(a, CONCAT('$[', n - 1, ']'));
    IF e IS NULL OR JSON_TYPE(e) = 'NULL' THEN RETURN NULL; END IF;
    RETURN IF(JSON_TYPE(e) = 'STRING', JSON_UNQUOTE(e), e);
END$$

-- split(s, sep): array of strings; split('', ',') = [""]; an empty sep splits into characters
CREATE OR REPLACE FUNCTION split(s LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                 sep LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE r LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DEFAULT '';
    DECLARE p INT;
    IF s IS NULL OR sep IS NULL THEN RETURN NULL; END IF;
    IF sep = '' THEN
        SET p = 1;
        WHILE p <= CHAR_LENGTH(s) DO
            SET r = CONCAT(r, IF(p > 1, ',', ''), JSON_QUOTE(SUBSTRING(s, p, 1))), p = p + 1;
        END WHILE;
        RETURN CONCAT('[', r, ']');
    END IF;
    SET p = LOCATE(sep, s);
    WHILE p > 0 DO
        SET r = CONCAT(r, JSON_QUOTE(LEFT(s, p - 1)), ','), s = SUBSTRING(s, p + CHAR_LENGTH(sep));
        SET p = LOCATE(sep, s);
    END WHILE;
    RETURN CONCAT('[', r, JSON_QUOTE(s), ']');
END$$

-- split_part(s, sep, n): 1-based; n < 0 counts from the end; 0 or out of range -> NULL
CREATE OR REPLACE FUNCTION split_part(s LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin,
                                      sep LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin, n BIGINT)
    RETURNS LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DETERMINISTIC
BEGIN
    DECLARE a LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin;
    SET a = split(s, sep);
    RETURN array_element(a, IF(n < 0, JSON_LENGTH(a) + n + 1, n));
END$$

-- max_by(v, k): v of the row with the greatest non-NULL k (first such row on ties); DECIMAL like StarRocks'
CREATE OR REPLACE AGGREGATE FUNCTION max_by(v DECIMAL(38, 10), k LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin)
    RETURNS DECIMAL(38, 10)
BEGIN
    DECLARE best DECIMAL(38, 10) DEFAULT NULL;
    DECLARE bestk LONGTEXT CHARSET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL;
    DECLARE CONTINUE HANDLER FOR NOT FOUND RETURN best;
    LOOP
        FETCH GROUP NEXT ROW;
        IF k IS NOT NULL AND (bestk IS NULL OR k > bestk) THEN
            SET best = v, bestk = k;
        END IF;
    END LOOP;
END$$

DELIMITER ;
