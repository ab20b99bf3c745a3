package com.tormeria.utils;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * PaginationHelper: the page count storeStatistics answers, rounded up for a partial last page.
 */
class PaginationHelperTest {

    private static final List<Integer> ITEMS = IntStream.range(0, 25).boxed().collect(Collectors.toList());

    @Test
    void pageCountRoundsUp() {
        assertEquals(3, new PaginationHelper<>(ITEMS, 10).getPageCount());
        assertEquals(2, new PaginationHelper<>(ITEMS.subList(0, 20), 10).getPageCount());
    }
}
