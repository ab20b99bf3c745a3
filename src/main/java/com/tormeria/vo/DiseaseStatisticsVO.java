/*
 * Holds paging, search text and a patient-count sort choice for a disease statistics list. Its
 * getters and setters are written by hand rather than generated, and Swagger labels document most
 * fields.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PC患者病种统计列表")
public class DiseaseStatisticsVO {

    /**
     * Page number and page size are boxed Integers, so either may be null when the caller omits
     * it.
     */
    @ApiModelProperty(value = "当前页")
    private Integer pageIndex;

    @ApiModelProperty(value = "页容量")
    private Integer pageSize;

    /**
     * Unlike the neighbouring fields, this one has no Swagger label.
     */
    private String userId;
    @ApiModelProperty("搜索信息")
    private String searchContent;
    /**
     * The sort choice is kept as a String, so the codes arrive as text rather than numbers.
     */
    @ApiModelProperty("患者总数排序 1 默认高到低 2 低到高")
    private String sortAllPatient;

    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getUserId() {
        return userId;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public String getSortAllPatient() {
        return sortAllPatient;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public void setSortAllPatient(String sortAllPatient) {
        this.sortAllPatient = sortAllPatient;
    }
}
