/*
 * Splits an in-memory list into fixed-size pages and reports the bounds of any one page. Page
 * numbers start at 0, and both getPageItems and getPageInfo reject indexes outside zero to
 * getPageCount minus one. A null or empty list counts as zero items and zero pages, so every page
 * index is then rejected.
 */
package com.tormeria.utils;

import java.util.ArrayList;
import java.util.List;

public class PaginationHelper<T> {
    private final List<T> items;
    private final int itemsPerPage;

    public PaginationHelper(List<T> items, int itemsPerPage) {
        this.items = items;
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * 获取源数据总数
     */
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * 总页数
     */
    public int getPageCount() {
        if (items == null || items.isEmpty()) return 0;
        // Example: 25 items at 10 per page gives ceil(2.5) = 3 pages.
        return (int) Math.ceil((double) getItemCount() / itemsPerPage);
    }

    /**
     * 获取分页数据
     */
    public List<T> getPageItems(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IndexOutOfBoundsException("Invalid page index");
        }
        // Example: page 2 of 25 items at 10 per page runs from start 20 to end 25, where end is
        // exclusive.
        int start = pageIndex * itemsPerPage;
        int end = Math.min(start + itemsPerPage, getItemCount());
        // 处理从 start 到 end 范围无数据的情况
        if (start >= getItemCount()) {
            return new ArrayList<>(); // 返回空列表
        }
        // subList returns a view of the source list, so changes to either show through the other.
        return items.subList(start, end);
    }

    /**
     * 获取指定页的分页信息
     */
    public Page getPageInfo(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IndexOutOfBoundsException("Invalid page index");
        }
        int start = pageIndex * itemsPerPage;
        int end = Math.min(start + itemsPerPage, getItemCount());
        // Page reports the same start and exclusive end that getPageItems uses, plus the total
        // page count.
        return new Page(pageIndex, getPageCount(), start, end, itemsPerPage);
    }

    /**
     * Immutable holder of one page's position and bounds, built by getPageInfo.
     */
    public static class Page {
        private final int currentPage;
        private final int totalPages;
        private final int startIndex;
        private final int endIndex;
        private final int itemsPerPage;

        public Page(int currentPage, int totalPages, int startIndex, int endIndex, int itemsPerPage) {
            this.currentPage = currentPage;
            this.totalPages = totalPages;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.itemsPerPage = itemsPerPage;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public int getItemsPerPage() {
            return itemsPerPage;
        }

    }

}
