/*
 * MyBatis mapper routed by @DS to the db3 datasource. Its read methods mirror the db1 and db2
 * mappers, with count and list queries keyed by groupNumber, some also by a time string, but they
 * return PatientInfo rows. It also has one write, addDrugHouse.
 */
package com.tormeria.mapper.db3;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.tormeria.entity.PatientInfo;
import com.tormeria.entity.PsDrugHouse;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
@DS("db3")
public interface PatientInfoMapper {


    List<PatientInfo> selectBeforeTodayData(@Param("groupNumber") String groupNumber,@Param(value = "start") Long start,@Param(value = "end") Long end);
    Long selectBeforeTodayDataCount(@Param("groupNumber") String groupNumber);


    Long selectYesterdayDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    Long selectYesterdayUpdateDataCount(@Param("groupNumber") String groupNumber,@Param("time")  String time);
    /**
     * Has no start or end parameters, so every match comes back in one list.
     */
    List<PatientInfo> selectYesterdayUpdateData(@Param("groupNumber") String groupNumber, @Param("time")  String time);
    List<PatientInfo> selectYesterdayData(@Param("groupNumber") String groupNumber,@Param("time")  String time,@Param(value = "start") Long start,@Param(value = "end") Long end);

    /**
     * 添加默认库房数据
     *
     * @param drugHouse
     */
    void addDrugHouse(PsDrugHouse drugHouse);
}
