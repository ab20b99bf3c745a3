/*
 * MyBatis mapper whose calls @DS routes to the db1 datasource. Each count query over a groupNumber
 * has a matching list query of UcPatientUserEntity rows. One pair has no date filter, and two
 * pairs filter by a time string.
 */
package com.tormeria.mapper.db1;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.tormeria.entity.UcPatientUserEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
@DS("db1")
public interface NanChangMapper {

    List<UcPatientUserEntity> selectBeforeTodayData(@Param("groupNumber") String groupNumber, @Param(value = "start") Long start, @Param(value = "end") Long end);
    Long selectBeforeTodayDataCount(@Param("groupNumber") String groupNumber);


    Long selectYesterdayDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    Long selectYesterdayUpdateDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    /**
     * Unlike selectYesterdayData it takes no start or end, so a single call returns every matching
     * row.
     */
    List<UcPatientUserEntity> selectYesterdayUpdateData(@Param("groupNumber") String groupNumber, @Param("time")  String time);
    List<UcPatientUserEntity> selectYesterdayData(@Param("groupNumber") String groupNumber,@Param("time")  String time,@Param(value = "start") Long start,@Param(value = "end") Long end);

}
