/*
 * Exposes pharmacy dashboard and mini-program statistics as HTTP endpoints under
 * integrate/statistics, each answering with JSON wrapped by BaseResponse.success. Every handler is
 * a one-line pass-through. The POST handlers bind a JSON body and hand it to a service, either
 * whole or as a brand id or user id read from it. The GET handlers call DashboardService with no
 * arguments. Only programIndexStatistics uses PatientInfoService; all the others go through
 * DashboardService. The handlers share no state beyond the two injected services, so they can be
 * called in any order.
 */
package com.tormeria.controller;

import com.tormeria.dto.ProgramIndexStatisticsDTO;
import com.tormeria.dto.dashboard.EchartsResponseDTO;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.service.DashboardService;
import com.tormeria.service.PatientInfoService;
import com.tormeria.vo.ProgramIndexStatisticsVo;
import com.tormeria.vo.dashboard.AverageSalesRevenueOfStoreResVo;
import com.tormeria.vo.dashboard.AvgGrossMarginPerStoreResVo;
import com.tormeria.vo.dashboard.ChronicDiseaseMembersResVo;
import com.tormeria.vo.dashboard.CommonReqVO;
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

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping puts its prefix on every path below and fixes the response type to UTF-8
 * JSON. The cross-origin rule admits any origin, so browser pages served from other hosts can call
 * these endpoints directly.
 */
@RestController
@RequestMapping(value = "integrate/statistics",produces = "application/json;charset=UTF-8")
@Api(tags = "数据统计/恒远药房")
@CrossOrigin(origins = "*")
public class StatisticsController {

    private static final Logger log = LoggerFactory.getLogger(StatisticsController.class);

    /**
     * Injected by Spring and used only by programIndexStatistics.
     */
    @Autowired
    private PatientInfoService patientInfoService;

    /**
     * Injected by Spring and used by every endpoint except programIndexStatistics.
     */
    @Autowired
    private DashboardService dashboardService;

    /**
     * 小程序首页数据统计
     */
    @PostMapping("/programIndexStatistics")
    @ApiOperation(value = "小程序首页数据统计")
    public BaseResponse<ProgramIndexStatisticsDTO> programIndexStatistics(@RequestBody ProgramIndexStatisticsVo programIndexStatisticsVo){
        // The request object is forwarded as bound. Spring rejects a call that has no body before
        // this line runs, because @RequestBody is required by default.
        return  BaseResponse.success(patientInfoService.programIndexStatistics(programIndexStatisticsVo));
    }

    /**
     * 数据大屏患者信息
     */
    @PostMapping("/dashboardPatientData")
    @ApiOperation(value = "数据大屏患者信息")
    public BaseResponse<PatientDataResVo> dashboardPatientData(@RequestBody CommonReqVO reqVO){
        // Only the brand id is read from the body, so any other field the client sends in
        // CommonReqVO has no effect on this call.
        return BaseResponse.success(dashboardService.dashboardPatientData(reqVO.getBrandId()));
    }

    /**
     * 数据大屏患者性别信息
     */
    @PostMapping("/dashboardPatientSex")
    @ApiOperation(value = "数据大屏患者性别信息")
    public BaseResponse<Map> dashboardPatientSex(@RequestBody CommonReqVO reqVO){
        // The raw Map return type means the compiler does not check key and value types; the JSON
        // shape the client sees is whatever map the service builds.
        return BaseResponse.success(dashboardService.dashboardPatientSex(reqVO.getBrandId()));
    }

    /**
     * 数据大屏患者年龄信息
     */
    @PostMapping("/dashboardPatientAge")
    @ApiOperation(value = "数据大屏患者年龄信息")
    public BaseResponse<Map> dashboardPatientAge(@RequestBody CommonReqVO reqVO){
        return BaseResponse.success(dashboardService.dashboardPatientAge(reqVO.getBrandId()));
    }

    /**
     * 数据大屏患者适应症信息
     */
    @PostMapping("/dashboardPatientIndication")
    @ApiOperation(value = "数据大屏患者适应症信息")
    public BaseResponse<Map> dashboardPatientIndication(@RequestBody CommonReqVO reqVO){
        // This uses the same brand-id-only pass-through as the sex and age endpoints above, so all
        // three take the same request body.
        return BaseResponse.success(dashboardService.dashboardPatientIndication(reqVO.getBrandId()));
    }

    /**
     * 医院处方量数据分析
     */
    @PostMapping("/dashboardHospitalPresData")
    @ApiOperation(value = "医院处方量数据分析")
    public BaseResponse<List<HospitalPresResVO>> dashboardHospitalPresData(@RequestBody DashboardCommonReqVO dashboardCommonReqVO){
        // Unlike the patient endpoints, this passes the full DashboardCommonReqVO, so every filter
        // field it carries reaches the service.
        return BaseResponse.success(dashboardService.dashboardHospitalPresData(dashboardCommonReqVO));
    }

    /**
     * 特药品种分析
     */
    @PostMapping("/dashboardDtpDrugData")
    @ApiOperation(value = "特药品种分析")
    public BaseResponse<List<DtpDrugResVO>> dashboardDtpDrugData(@RequestBody DashboardCommonReqVO dashboardCommonReqVO){
        return BaseResponse.success(dashboardService.dashboardDtpDrugData(dashboardCommonReqVO));
    }

    /**
     * 特药品种分析销售/患者数量分布
     */
    @PostMapping("/dashboardDtpDrugSaleOrPatientCount")
    @ApiOperation(value = "特药品种分析销售/患者数量分布")
    public BaseResponse<EchartsResponseDTO> dashboardDtpDrugSaleOrPatientCount(@RequestBody DashboardDtpDrugReqVO dashboardDtpDrugReqVO){
        // This binds DashboardDtpDrugReqVO rather than the common request and returns a single
        // EchartsResponseDTO instead of a list.
        return BaseResponse.success(dashboardService.dashboardDtpDrugSaleOrPatientCount(dashboardDtpDrugReqVO));
    }

    /**
     * 特药品种分析患者性别分布
     */
    @PostMapping("/dashboardDtpDrugPatientSex")
    @ApiOperation(value = "特药品种分析患者性别分布")
    public BaseResponse<Map> dashboardDtpDrugPatientSex(@RequestBody DashboardDtpDrugReqVO dashboardDtpDrugReqVO){
        // This takes the same request type as the sale-or-patient-count endpoint, so a client can
        // send one body to both.
        return BaseResponse.success(dashboardService.dashboardDtpDrugPatientSex(dashboardDtpDrugReqVO));
    }

    /**
     * 销售数据
     */
    @PostMapping("/dashboardSaleData")
    @ApiOperation(value = "销售数据")
    public BaseResponse<SaleDataResVo> dashboardSaleData(@RequestBody CommonReqVO reqVO){
        // This reads only the brand id, as the patient endpoints do, so sales totals can be
        // requested per brand with the same CommonReqVO body.
        return BaseResponse.success(dashboardService.dashboardSaleData(reqVO.getBrandId()));
    }

    /**
     * 昨日门店销售数据排名
     */
    @PostMapping("/dashboardSaleYesterdayStoreData")
    @ApiOperation(value = "昨日门店销售数据排名")
    public BaseResponse<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayStoreData(@RequestBody DashboardCommonReqVO dashboardCommonReqVO){
        // The three yesterday-ranking endpoints share the same request type and the same
        // SaleRankDataCommonResVO list. They differ only in the service method they call.
        return BaseResponse.success(dashboardService.dashboardSaleYesterdayStoreData(dashboardCommonReqVO));
    }

    /**
     * 昨日药品销售数据排名
     */
    @PostMapping("/dashboardSaleYesterdayDrugData")
    @ApiOperation(value = "昨日药品销售数据排名")
    public BaseResponse<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayDrugData(@RequestBody DashboardCommonReqVO dashboardCommonReqVO){
        return BaseResponse.success(dashboardService.dashboardSaleYesterdayDrugData(dashboardCommonReqVO));
    }

    /**
     * 昨日地区销售数据排名
     */
    @PostMapping("/dashboardSaleYesterdayOrgData")
    @ApiOperation(value = "昨日地区销售数据排名")
    public BaseResponse<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayOrgData(@RequestBody DashboardCommonReqVO dashboardCommonReqVO){
        return BaseResponse.success(dashboardService.dashboardSaleYesterdayOrgData(dashboardCommonReqVO));
    }

    /**
     * 回访数据分析
     */
    @PostMapping("/dashboardFollowTaskData")
    @ApiOperation(value = "回访数据分析")
    public BaseResponse<FollowTaskDataResVo> dashboardFollowTaskData(@RequestBody CommonReqVO reqVO){
        // This is the only handler that passes the user id instead of the brand id from
        // CommonReqVO. Here brandId in the body never reaches the service.
        return BaseResponse.success(dashboardService.dashboardFollowTaskData(reqVO.getUserId()));
    }

    @PostMapping("/dtoAnalysis")
    @ApiOperation(value = "数据大屏DTO统计信息")
    public BaseResponse<List<DtoAnalysisResVo>> dtoAnalysis(@RequestBody DtoAnalysisReqVo dtoAnalysisReqVo){
        // This binds its own DtoAnalysisReqVo and forwards it whole.
        return BaseResponse.success(dashboardService.dtoAnalysis(dtoAnalysisReqVo));
    }

    /**
     * From this endpoint down, every handler is a GET with no parameters. Nothing from the request
     * reaches the service, so any narrowing by brand, store or user has to happen inside
     * DashboardService.
     */
    @ApiOperation(value = "店铺交易分析")
    @GetMapping("/shopTransactAnalysis")
    public BaseResponse<ShopTransactAnalysisRes> shopTransactAnalysis(){
        return BaseResponse.success(dashboardService.shopTransactAnalysis());
    }


    @ApiOperation(value = "店均毛利额")
    @GetMapping("/avgGrossMarginPerStore")
    public BaseResponse<List<AvgGrossMarginPerStoreResVo>> avgGrossMarginPerStore(){
        return BaseResponse.success(dashboardService.avgGrossMarginPerStore());
    }

    @ApiOperation(value = "本月热销top10药品")
    @GetMapping("/topTenBestSellingDrugs")
    public BaseResponse<List<TopTenBestSellingDrugResVo>> topTenBestSellingDrugs(){
        return BaseResponse.success(dashboardService.topTenBestSellingDrugs());
    }

    @ApiOperation(value = "类店均销售额+大类销售占比")
    @GetMapping("/averageSalesRevenueOfStores")
    public BaseResponse<List<AverageSalesRevenueOfStoreResVo>> averageSalesRevenueOfStores(){
        return BaseResponse.success(dashboardService.averageSalesRevenueOfStores());
    }

    @ApiOperation(value = "品类每月销售数据")
    @GetMapping("/monthlySalesDataByCategory")
    public BaseResponse<Map<String,List<MonthlySalesDataByCategoryResVo>>> monthlySalesDataByCategory(){
        // The result maps a string key to a list of monthly records. The keys come from the
        // service, so clients must not assume a fixed set.
        return BaseResponse.success(dashboardService.monthlySalesDataByCategory());
    }

    @ApiOperation(value = "中西成药店均销售额+中西成药销售占比")
    @GetMapping("/averageSalesRevenueOfZXCPharmacy")
    public BaseResponse<List<AverageSalesRevenueOfStoreResVo>> averageSalesRevenueOfZXCPharmacy(){
        // This reuses AverageSalesRevenueOfStoreResVo from averageSalesRevenueOfStores, so both
        // endpoints return the same JSON shape.
        return BaseResponse.success(dashboardService.averageSalesRevenueOfZXCPharmacy());
    }

    @ApiOperation(value = "中西成药品类下细分每月销售数据")
    @GetMapping("/monthlySalesDataOfSegmentedTraditional")
    public BaseResponse<Map<String,List<MonthlySalesDataByCategoryResVo>>> monthlySalesDataOfSegmentedTraditional(){
        // This returns the same map-of-lists shape as monthlySalesDataByCategory, so a client can
        // parse both endpoints with one parser.
        return BaseResponse.success(dashboardService.monthlySalesDataOfSegmentedTraditional());
    }

    @ApiOperation(value = "会员交易分析")
    @GetMapping("/memberTransactionAnalysis")
    public BaseResponse<MemberTransactionAnalysis> memberTransactionAnalysis(){
        return BaseResponse.success(dashboardService.memberTransactionAnalysis());
    }

    @ApiOperation(value = "会员消费转化数据(近24个月)")
    @GetMapping("/memberConsumptionConversionData")
    public BaseResponse<MemberConsumptionConversionDataResVo> memberConsumptionConversionData(){
        // This returns a single aggregate object rather than a list.
        return BaseResponse.success(dashboardService.memberConsumptionConversionData());
    }

    @ApiOperation(value = " 月度消费会员数")
    @GetMapping("/consumerPerStoreRatio")
    public BaseResponse<List<ConsumerPerStoreRatioResVo>> consumerPerStoreRatio(){
        return BaseResponse.success(dashboardService.consumerPerStoreRatio());
    }

    @ApiOperation(value = " 会员建档分析")
    @GetMapping("/chronicDiseaseMembers")
    public BaseResponse<ChronicDiseaseMembersResVo> chronicDiseaseMembers(){
        return BaseResponse.success(dashboardService.chronicDiseaseMembers());
    }

    @ApiOperation(value = "会员年龄信息")
    @GetMapping("/chronicDiseaseMemberstAge")
    public BaseResponse<Map> chronicDiseaseMembersAge(){
        return BaseResponse.success(dashboardService.chronicDiseaseMembersAge());
    }

    @ApiOperation(value = "年度总检测次数和人均检测次数")
    @GetMapping("/memberDetectionData")
    public BaseResponse<Map> memberDetectionData(){
        // The raw Map is passed through unchanged. Its keys are set by the service.
        return BaseResponse.success(dashboardService.memberDetectionData());
    }

    @ApiOperation(value = "日检测次数: 展示近7天(含当日)的日检测次数")
    @GetMapping("/dailyTestCount")
    public BaseResponse<List<Map>> dailyTestCount(){
        // This is a list of raw maps, one per element the service returns. The element keys are
        // not typed here.
        return BaseResponse.success(dashboardService.dailyTestCount());
    }

    @ApiOperation(value = "会员回访数据")
    @GetMapping("/memberFollowUpData")
    public BaseResponse<List<Map>> memberFollowUpData(){
        // This has the same list-of-raw-maps shape as dailyTestCount.
        return BaseResponse.success(dashboardService.memberFollowUpData());
    }

    @ApiOperation(value = "药例完成数量")
    @GetMapping("/degreeCompletion")
    public BaseResponse<Map> degreeCompletion(){
        // Like every handler here, this does not catch exceptions, so an exception thrown by the
        // service leaves the handler without a BaseResponse.success wrapper.
        return BaseResponse.success(dashboardService.degreeCompletion());
    }
}
