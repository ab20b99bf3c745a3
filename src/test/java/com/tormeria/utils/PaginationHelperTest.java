package com.tormeria.utils;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * PaginationHelper: page counts, the pages (from index 0, the last one partial) and the refused
 * indexes.
 */
class PaginationHelperTest {

    private static final List<Integer> ITEMS = IntStream.range(0, 25).boxed().collect(Collectors.toList());

    @Test
    void countsRoundUpAndEmptyOrNullHasNoPages() {
        PaginationHelper<Integer> helper = new PaginationHelper<>(ITEMS, 10);
        assertEquals(25, helper.getItemCount());
        assertEquals(3, helper.getPageCount());
        assertEquals(2, new PaginationHelper<>(ITEMS.subList(0, 20), 10).getPageCount());
        assertEquals(0, new PaginationHelper<>(Collections.emptyList(), 10).getPageCount());
        PaginationHelper<Integer> none = new PaginationHelper<>(null, 10);
        assertEquals(0, none.getItemCount());
        assertEquals(0, none.getPageCount());
        assertThrows(IndexOutOfBoundsException.class, () -> none.getPageItems(0));
    }

    @Test
    void pagesStartAtZeroAndTheLastIsPartial() {
        PaginationHelper<Integer> helper = new PaginationHelper<>(ITEMS, 10);
        assertEquals(ITEMS.subList(0, 10), helper.getPageItems(0));
        assertEquals(List.of(20, 21, 22, 23, 24), helper.getPageItems(2));
        PaginationHelper.Page page = helper.getPageInfo(2);
        assertEquals(List.of(2, 3, 20, 25, 10),
                List.of(page.getCurrentPage(), page.getTotalPages(), page.getStartIndex(), page.getEndIndex(), page.getItemsPerPage()));
        for (int index : new int[]{-1, 3}) {
            assertThrows(IndexOutOfBoundsException.class, () -> helper.getPageItems(index));
            assertThrows(IndexOutOfBoundsException.class, () -> helper.getPageInfo(index));
        }
    }
}
