/*
 * Service contract for patient, drug-order, health-programme, staff and store statistics, member
 * portrait, sales-analysis, payment-return and standard-medication queries. Most methods take one
 * query VO and return one result DTO or VO. Four methods instead take a java.sql.Connection that
 * the caller supplies, which must be open when the call is made. Two list queries over
 * data-authority entries return List<UserDataAuthsVO>, the same type queryAndSetPresCountCache
 * accepts, so their results can be passed straight into it. The portrait list and detail queries
 * return Object, so callers must know the concrete type to cast to.
 */
package com.tormeria.service;

import com.tormeria.dto.DiseaseStatisticsDto;
import com.tormeria.dto.GetDrugMainListByAppletDTO;
import com.tormeria.dto.GetDrugMainListByAppletDTOv2;
import com.tormeria.dto.GetDrugMainListByManageDTO;
import com.tormeria.dto.GetOrderListDTO;
import com.tormeria.dto.OrderListNewResDTO;
import com.tormeria.dto.PcPatientListDTO;
import com.tormeria.dto.ProgramIndexStatisticsDTO;
import com.tormeria.dto.StaffStatisticsDto;
import com.tormeria.dto.StoreStatisticsDto;
import com.tormeria.dto.backList.BackListInfoDto;
import com.tormeria.dto.backList.BackListInfoVo;
import com.tormeria.dto.medicalInsurance.MedicalInsuranceListQo;
import com.tormeria.dto.portrait.MemberPatientDto;
import com.tormeria.dto.portrait.MemberQueryConditionQo;
import com.tormeria.dto.portrait.MemberQueryDetailQo;
import com.tormeria.dto.portrait.MemberQueryListQo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisAmountVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisDrugVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisPersonVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisStoreVo;
import com.tormeria.vo.DiseaseStatisticsVO;
import com.tormeria.vo.DrugMainStatusCountVO;
import com.tormeria.vo.GetMainListAppletRequestVO;
import com.tormeria.vo.OrderListQO;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.ProgramIndexStatisticsVo;
import com.tormeria.vo.StoreStatisticsVO;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.medicalInsurance.MedicalInsuranceVo;
import com.tormeria.vo.portrait.PortraitRmfVo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDpVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsVo;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import com.tormeria.vo.statics.PatientOrderStaticsVo;

import java.sql.Connection;
import java.util.List;

/**
 * Every parameter and return type here is either a project VO/DTO, a String, a List, a boxed
 * Integer or a Connection. Null handling for any of them rests on the implementation, and nothing
 * in the signatures enforces it.
 */
public interface PatientInfoService {

    /**
     * 分页查询用药订单管理列表
     *
     * @param getDrugMainListVO
     * @return
     */
    GetDrugMainListByAppletDTO getDrugMainListByApplet(GetMainListAppletRequestVO getDrugMainListVO);


    /**
     * Takes the same request type as getDrugMainListByApplet but returns
     * GetDrugMainListByAppletDTOv2. The two are separate methods, so changing one does not alter
     * what the other returns.
     */
    GetDrugMainListByAppletDTOv2 getDrugMainListByAppletv2(GetMainListAppletRequestVO getDrugMainListVO);

    /**
     * PC端处方订单查询
     * @param getMainListAppletRequestVO
     * @return
     */
    GetDrugMainListByManageDTO getDrugMainListByManage(GetMainListAppletRequestVO getMainListAppletRequestVO);


    /**
     * PC端健康项目管理查询订单列表
     * @param orderListQO
     * @return
     */
    GetOrderListDTO getOrderList(OrderListQO orderListQO);


    /**
     * 查询每日会员订单 PC-健康项目管理-执行数据
     * @param orderListQO
     * @return
     */
    List<OrderListNewResDTO> getOrderMemberDayList(OrderListQO orderListQO);

    /**
     * PC端 健康项目管理-患者列表
     * @param
     * @return
     */
    PcPatientListDTO pcProgramPatientList(PatientInFoListVo patientInFoListVo);


    /**
     * PC-患者列表
     * @param patientInFoListVo
     * @return
     */
    PcPatientListDTO pcPatientList(PatientInFoListVo patientInFoListVo);

    /**
     * exportFlag is a boxed Boolean, so null can reach the implementation. pcPatientListV3 takes a
     * primitive boolean instead.
     */
    PcPatientListDTO pcPatientListV2(PatientInFoListVo patientInFoListVo, Boolean exportFlag);


    /**
     * 根据条件筛选出患者ids=======================
     */
    List<String> getPatientIdsByConditions(PatientInFoListVo patientInFoListVo);


    /**
     * 获取PC端人员管理统计数据
     * @param storeStatisticsVO
     * @return
     */
    StaffStatisticsDto getPatientStaffStatistics(StoreStatisticsVO storeStatisticsVO);

    /**
     * 获取用药订单状态数量
     * @param drugMainStatusCountVO
     * @return
     */
    Integer getDrugMainStatusCount(DrugMainStatusCountVO drugMainStatusCountVO);


    /**
     * Takes a String key, a list of data-authority entries and a caller-supplied connection, and
     * returns a boxed Integer. The boxed type permits null, so a caller that unboxes the result
     * must be sure the implementation returns a value. The connection comes last here, while the
     * querydataAuths methods take it first.
     */
    Integer queryAndSetPresCountCache(String key, List<UserDataAuthsVO> userDataAuthsVOS, Connection conn);

    /**
     * Returns a list for one tyUserId, read over the given connection. Its element type matches
     * the list that queryAndSetPresCountCache takes.
     */
    List<UserDataAuthsVO> querydataAuthsPatient(Connection conn, String tyUserId);

    /**
     * Unlike its two neighbours, this returns a single UserDataAuthsVO rather than a list for the
     * same connection and tyUserId pair.
     */
    UserDataAuthsVO querydataAuthsStr(Connection conn, String tyUserId);

    /**
     * Same signature shape as querydataAuthsPatient, connection then tyUserId, and also returns a
     * list.
     */
    List<UserDataAuthsVO> querydataAuthsPharmaceutical(Connection conn, String tyUserId);

    /**
     * 获取小程序居民基本情况统计数据、按月统计左列项目完成率
     *
     * @param programIndexStatisticsVo
     * @return
     */
     ProgramIndexStatisticsDTO programIndexStatistics(ProgramIndexStatisticsVo programIndexStatisticsVo);

    /**
     * Takes the same StoreStatisticsVO as getPatientStaffStatistics but returns a
     * StoreStatisticsDto instead of a StaffStatisticsDto.
     */
    StoreStatisticsDto getPatientStoreStatistics(StoreStatisticsVO reqVo);

    /**
     * 将 token  的 json 抽出成 model 进行查询
     */
    MedicalInsuranceVo getMedicalInsurance(MedicalInsuranceListQo listQo);


    /**
     * rfm模型平均值
     * @return
     */
    PortraitRmfVo getRmfAvg();

    /**
     * 查询所有患者 id
     * @return
     */
    List<MemberPatientDto> queryPatientIdById();


    /**
     * 每个会员符合的所有标签
     * @param memberQueryConditionQo
     * @return
     */
    List<String> getConsumerPatientIdByCondition(MemberQueryConditionQo memberQueryConditionQo);


    /**
     * 根据类型获取所有的标签
     * @param memberQueryListQo
     * @return
     */
    Object queryPortraitListByType(MemberQueryListQo memberQueryListQo);


    /**
     * 获取会员标签属性
     * @param memberQueryDetailQo
     * @return
     */
    Object queryPortraitDetail(MemberQueryDetailQo memberQueryDetailQo);


    /**
     * 疾病管理统计
     * @param diseaseStatisticsVO
     * @return
     */
    DiseaseStatisticsDto getPatientDiseaseStatistics(DiseaseStatisticsVO diseaseStatisticsVO);

    /**
     * 查询销售分析-药品查看
     * @param salesAnalysisListQo
     * @return
     */
    SalesAnalysisDrugVo querySalesAnalysisDrugList(SalesAnalysisListQo salesAnalysisListQo);

    /**
     * 查询销售分析-药品查看-人员查看
     * @param salesAnalysisListQo
     * @return
     */
    SalesAnalysisPersonVo querySalesAnalysisPersonByDrug(SalesAnalysisListQo salesAnalysisListQo);

    /**
     * 查询销售分析-查询门店
     * @param salesAnalysisListQo
     * @return
     */
    SalesAnalysisStoreVo querySalesAnalysisStoreList(SalesAnalysisListQo salesAnalysisListQo);

    /**
     * 查询销售分析-查询单品销售金额
     * @param salesAnalysisListQo
     * @return
     */
    SalesAnalysisAmountVo querySalesAnalysisAmountList(SalesAnalysisListQo salesAnalysisListQo);


    /**
     * 查询回款统计
     * @param backListInfoDto
     * @return
     */
    BackListInfoVo getBackListList(BackListInfoDto backListInfoDto);


    /**
     * 查询患者购药订单统计
     * @param patientOrderStaticsQo
     * @return
     */
    PatientOrderStaticsVo getPatientBuyDrugOrderList(PatientOrderStaticsQo patientOrderStaticsQo);


    /**
     *  标准用药统计
     * @param lsStandardMedicationStaticsQo
     * @return
     */
    LsStandardMedicationStaticsVo getLsStandardMedicationStaticsList(LsStandardMedicationStaticsQo lsStandardMedicationStaticsQo);

    /**
     *  标准用药统计-患者列表
     * @param lsStandardMedicationPatientStaticsQo
     * @return
     */
    LsStandardMedicationPatientStaticsVo getLsStandardMedicationPatientStaticsList(LsStandardMedicationPatientStaticsQo lsStandardMedicationPatientStaticsQo);

    /**
     * PC-患者列表
     * @param patientInFoListVo
     * @return
     */
    PcPatientListDTO pcPatientListV3(PatientInFoListVo patientInFoListVo, boolean exportFlag);


    /**
     * 标准用药统计-多频次
     * @param lsStandardMedicationStaticsQo
     * @return
     */
    LsStandardMedicationStaticsDpVo getLsStandardMedicalStaticListDp(LsStandardMedicationStaticsQo lsStandardMedicationStaticsQo);
}
