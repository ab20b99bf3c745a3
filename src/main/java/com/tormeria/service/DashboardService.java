package com.tormeria.service;

import com.tormeria.dto.dashboard.EchartsResponseDTO;
import com.tormeria.vo.dashboard.AverageSalesRevenueOfStoreResVo;
import com.tormeria.vo.dashboard.AvgGrossMarginPerStoreResVo;
import com.tormeria.vo.dashboard.ChronicDiseaseMembersResVo;
import com.tormeria.vo.dashboard.ConsumerPerStoreRatioResVo;
import com.tormeria.vo.dashboard.DashboardCommonReqVO;
import com.tormeria.vo.dashboard.DashboardDtpDrugReqVO;
import com.tormeria.vo.dashboard.DtoAnalysisReqVo;
import com.tormeria.vo.dashboard.DtoAnalysisResVo;
import com.tormeria.vo.dashboard.DtpDrugResVO;
import com.tormeria.vo.dashboard.FollowTaskDataResVo;
import com.tormeria.vo.dashboard.HospitalPresResVO;
import com.tormeria.vo.dashboard.MemberConsumptionConversionDataResVo;
import com.tormeria.vo.dashboard.MemberTransactionAnalysis;
import com.tormeria.vo.dashboard.MonthlySalesDataByCategoryResVo;
import com.tormeria.vo.dashboard.PatientDataResVo;
import com.tormeria.vo.dashboard.SaleDataResVo;
import com.tormeria.vo.dashboard.SaleRankDataCommonResVO;
import com.tormeria.vo.dashboard.ShopTransactAnalysisRes;
import com.tormeria.vo.dashboard.TopTenBestSellingDrugResVo;

import java.util.List;
import java.util.Map;

/**
 * Dashboard queries. The patient, prescription, sale and follow-up methods are scoped by a
 * brandId, a userId or a request VO. The transaction, member and chronic-disease methods take no
 * arguments, so their results are not narrowed by group. Several methods return a raw Map or
 * List<Map>, so the keys are not typed, and the implementation and its callers must agree on them.
 * monthlySalesDataByCategory and monthlySalesDataOfSegmentedTraditional carry the same description
 * but are separate queries with separate results.
 */
public interface DashboardService {
    /**
     * 患者数据
     *
     * @param brandId
     * @return
     */
    PatientDataResVo dashboardPatientData(String brandId);

    /**
     * 患者性别比例
     *
     * @param brandId
     * @return
     */
    Map dashboardPatientSex(String brandId);

    /**
     * 患者年龄比例
     *
     * @param brandId
     * @return
     */
    Map dashboardPatientAge(String brandId);

    /**
     * 患者病种分类占比
     *
     * @param brandId
     * @return
     */
    Map dashboardPatientIndication(String brandId);

    /**
     * 大数据看板-慢病档案购买院外处方 title处的数据
     *
     * @param reqVo
     * @return
     */
    List<HospitalPresResVO> dashboardHospitalPresData(DashboardCommonReqVO reqVo);

    /**
     * 大数据看板-TOP5DTP药品
     *
     * @param reqVo
     * @return
     */
    List<DtpDrugResVO> dashboardDtpDrugData(DashboardCommonReqVO reqVo);

    /**
     * 大数据看板-各DTP药品销售额/使用人数的占比
     *
     * @param reqVo
     * @return
     */
    EchartsResponseDTO dashboardDtpDrugSaleOrPatientCount(DashboardDtpDrugReqVO reqVo);

    /**
     * 大数据看板-各DTP药品的性别比例
     *
     * @param reqVo
     * @return
     */
    Map dashboardDtpDrugPatientSex(DashboardDtpDrugReqVO reqVo);

    /**
     * 大数据看板-销售数据 title处的数据
     *
     * @param brandId
     * @return
     */
    SaleDataResVo dashboardSaleData(String brandId);

    /**
     * 大数据看板-昨日店铺销售TOP10
     *
     * @param reqVo
     * @return
     */
    List<SaleRankDataCommonResVO> dashboardSaleYesterdayStoreData(DashboardCommonReqVO reqVo);

    /**
     * 大数据看板-昨日药品销售TOP10
     *
     * @param reqVo
     * @return
     */
    List<SaleRankDataCommonResVO> dashboardSaleYesterdayDrugData(DashboardCommonReqVO reqVo);

    /**
     * 大数据看板-昨日机构销售TOP10
     *
     * @param reqVo
     * @return
     */
    List<SaleRankDataCommonResVO> dashboardSaleYesterdayOrgData(DashboardCommonReqVO reqVo);

    /**
     * 大数据看板-随访任务完成情况
     *
     * @param userId
     * @return
     */
    FollowTaskDataResVo dashboardFollowTaskData(String userId);

    /**
     * 大数据看板-dto双向转诊统计数据
     * @param reqVo
     * @return
     */
    List<DtoAnalysisResVo> dtoAnalysis(DtoAnalysisReqVo reqVo);

    /**
     * 交易数据-总数据
     *
     * @return
     */
    ShopTransactAnalysisRes shopTransactAnalysis();

    /**
     * 交易数据-每店平均毛利
     *
     * @return
     */
    List<AvgGrossMarginPerStoreResVo> avgGrossMarginPerStore();

    /**
     * 交易数据-十大畅销品种
     *
     * @return
     */
    List<TopTenBestSellingDrugResVo> topTenBestSellingDrugs();

    /**
     * 交易数据-每店平均销售收入
     *
     * @return
     */
    List<AverageSalesRevenueOfStoreResVo> averageSalesRevenueOfStores();

    /**
     * 交易数据-分品类近12个月销售情况
     *
     * @return
     */
    Map<String, List<MonthlySalesDataByCategoryResVo>> monthlySalesDataByCategory();


    /**
     * 交易数据-每店平均销售收入（中西成药房）
     *
     * @return
     */
    List<AverageSalesRevenueOfStoreResVo> averageSalesRevenueOfZXCPharmacy();

    /**
     * 交易数据-分品类近12个月销售情况
     *
     * @return
     */
    Map<String, List<MonthlySalesDataByCategoryResVo>> monthlySalesDataOfSegmentedTraditional();
    /**
     * 会员运营数据-会员复购
     *
     * @return
     */
    MemberTransactionAnalysis memberTransactionAnalysis();


    /**
     * 会员运营数据-会员转化
     *
     * @return
     */
    MemberConsumptionConversionDataResVo memberConsumptionConversionData();


    /**
     * 会员运营数据-每店日均会员消费数
     *
     * @return
     */
    List<ConsumerPerStoreRatioResVo> consumerPerStoreRatio();


    /**
     * 会员运营数据-慢病会员
     *
     * @return
     */
    ChronicDiseaseMembersResVo chronicDiseaseMembers();


    /**
     * 慢病服务数据-会员年龄占比
     *
     * @return
     */

    Map chronicDiseaseMembersAge();

    /**
     * 慢病服务数据-检测专员成交转化统计
     *
     * @return
     */

    Map memberDetectionData();

    /**
     * 慢病服务数据-每日三伏贴检测数量
     *
     * @return
     */
    List<Map> dailyTestCount();

    /**
     * 慢病服务数据-会员随访数据总览
     *
     * @return
     */
    List<Map> memberFollowUpData();

    /**
     * 慢病服务数据-复诊完成情况
     *
     * @return
     */
    Map degreeCompletion();

}
