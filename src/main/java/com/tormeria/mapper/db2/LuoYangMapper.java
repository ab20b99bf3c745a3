/*
 * MyBatis mapper with the same six query signatures as the db1 mapper, but @DS sends every call to
 * the db2 datasource. Counts and lists of UcPatientUserEntity are keyed by groupNumber, and four
 * of them also take a time string.
 */
package com.tormeria.mapper.db2;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.tormeria.entity.UcPatientUserEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
@DS("db2")
public interface LuoYangMapper {

    /**
     * groupNumber is the only filter here. The time-filtered counts below add a time value passed
     * as a String, so its format must suit the mapped SQL.
     */
    Long selectBeforeTodayDataCount(@Param("groupNumber") String groupNumber);
    List<UcPatientUserEntity> selectBeforeTodayData(@Param("groupNumber") String groupNumber, @Param(value = "start") Long start, @Param(value = "end") Long end);
    Long selectYesterdayDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    Long selectYesterdayUpdateDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    /**
     * Takes no start or end, so this list comes back unpaged, unlike selectYesterdayData.
     */
    List<UcPatientUserEntity> selectYesterdayUpdateData(@Param("groupNumber") String groupNumber, @Param("time")  String time);
    List<UcPatientUserEntity> selectYesterdayData(@Param("groupNumber") String groupNumber,@Param("time")  String time,@Param(value = "start") Long start,@Param(value = "end") Long end);

}
