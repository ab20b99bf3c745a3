/*
 * Shared base for the endpoint tests: it boots the Spring application with MockMvc, loads the test
 * data once, and offers helpers that send requests and read results. loadData runs before each
 * test but does its work only on the first call: it truncates every base table, runs the data
 * scripts in file-name order and flushes Redis. post and get both go through call, which demands
 * HTTP 200 and a code of 200 in the JSON envelope and returns its data node. row, column and
 * assertAmount then read from that node, and body builds the request maps.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import javax.sql.DataSource;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Base of the tests: the whole service on the stand-ins that stubs/start.sh brings up (StarRocks
 * through the stand-in driver on MariaDB, real redis-server). Before the first test it empties the
 * StarRocks tables and Redis and loads every src/test/resources/data/starrocks-*.sql file.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(locations = "file:stubs/standin.properties")
public abstract class StandInTest {

    /**
     * The flag is static, so every subclass in the same JVM shares it. The data is therefore
     * loaded once for all test classes, and changes one test makes to the tables or Redis stay
     * visible to the tests that run after it.
     */
    private static boolean loaded;

    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected DataSource starRocksDataSource;

    @Autowired
    protected StringRedisTemplate redis;

    /**
     * This is an instance method rather than a static one so that it can use the injected data
     * source and Redis template.
     */
    @BeforeEach
    void loadData() throws Exception {
        if (loaded) {
            return;
        }
        JdbcTemplate jdbc = new JdbcTemplate(starRocksDataSource);
        // Only base tables of the current schema are listed, so views are never truncated. Each
        // name is wrapped in backticks in the TRUNCATE.
        List<String> tables = jdbc.queryForList("SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE'", String.class);
        tables.forEach(table -> jdbc.execute("TRUNCATE TABLE `" + table + "`"));
        Resource[] scripts = new PathMatchingResourcePatternResolver().getResources("classpath*:data/starrocks-*.sql");
        // A classpath* lookup gives no fixed order, so the scripts are sorted by file name. A
        // script whose rows depend on another script must sort after it.
        Arrays.sort(scripts, Comparator.comparing(Resource::getFilename));
        // All scripts run on one connection, which the try block closes afterwards.
        try (Connection connection = starRocksDataSource.getConnection()) {
            for (Resource script : scripts) {
                ScriptUtils.executeSqlScript(connection, script);
            }
        }
        // Empties the current Redis database so that cached results, such as the program index
        // statistics, are computed afresh.
        redis.getConnectionFactory().getConnection().flushDb();
        // The flag is set only after every step succeeded. If a step throws, the next test
        // attempts the whole load again.
        loaded = true;
    }

    /** POSTs the body as JSON and returns the response's data, after checking the 200 answer. */
    protected JsonNode post(String path, Object body) throws Exception {
        return call(MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    protected JsonNode get(String path) throws Exception {
        return call(MockMvcRequestBuilders.get(path));
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // The HTTP status must be 200, and below so must the JSON code field. The raw body serves
        // as the failure message.
        String body = mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JsonNode response = JSON.readTree(body);
        assertEquals(200, response.get("code").asInt(), body);
        // A response without a data field gives null here.
        return response.get("data");
    }

    /** The first row whose field has this value. */
    protected static JsonNode row(JsonNode list, String field, String value) {
        for (JsonNode row : list) {
            // path yields empty text for a missing field, so rows that lack the field never match
            // a non-empty value.
            if (value.equals(row.path(field).asText())) {
                return row;
            }
        }
        // The failure message carries the whole list, so a failing lookup shows what came back.
        throw new AssertionError("no row with " + field + " = " + value + " in " + list);
    }

    /** The values of one field of every row of a list. */
    protected static List<String> column(JsonNode list, String field) {
        List<String> values = new ArrayList<>();
        list.forEach(row -> values.add(row.path(field).asText()));
        return values;
    }

    protected static void assertAmount(String expected, JsonNode actual) {
        // compareTo ignores scale, so "250" passes against 250.00, which BigDecimal.equals would
        // reject. Non-numeric text throws NumberFormatException.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.asText())), actual.asText());
    }

    /**
     * Pairs up alternating keys and values in insertion order; for example, body("userId",
     * "st-u1", "pageIndex", 1) gives {userId=st-u1, pageIndex=1}. A repeated key keeps its last
     * value. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    protected static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
