/*
 * Exposes patient, order, prescription, statistics and portrait queries as HTTP endpoints under
 * the integrate/patient path. Every handler does one step: it passes the bound request object to
 * PatientInfoService for reads and reports, or to RedisService for cache clearing, prescription
 * status changes and new-member entry. It then wraps the result in BaseResponse.success. No
 * handler catches exceptions or checks results, and the two injected services are the only shared
 * state. Some endpoints call the same service method and differ only in a boolean flag, so
 * changing that method affects both endpoints.
 */
package com.tormeria.controller;

import com.tormeria.dto.DiseaseStatisticsDto;
import com.tormeria.dto.GetDrugMainListByAppletDTO;
import com.tormeria.dto.GetDrugMainListByAppletDTOv2;
import com.tormeria.dto.GetDrugMainListByManageDTO;
import com.tormeria.dto.GetOrderListDTO;
import com.tormeria.dto.OrderListNewResDTO;
import com.tormeria.dto.PcPatientListDTO;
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
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.service.PatientInfoService;
import com.tormeria.service.RedisService;
import com.tormeria.vo.DelMainListByStatusVO;
import com.tormeria.vo.DiseaseStatisticsVO;
import com.tormeria.vo.DrugMainStatusCountVO;
import com.tormeria.vo.GetMainListAppletRequestVO;
import com.tormeria.vo.OrderListQO;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.PatientInformationEntryToIntegrate;
import com.tormeria.vo.StoreStatisticsVO;
import com.tormeria.vo.UpdateIntegrateMainStatusVO;
import com.tormeria.vo.medicalInsurance.MedicalInsuranceVo;
import com.tormeria.vo.portrait.PortraitRmfVo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDpVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsVo;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import com.tormeria.vo.statics.PatientOrderStaticsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "integrate/patient",produces = "application/json;charset=UTF-8")
@Api(tags = "患者数据中心/示例连锁")
@CrossOrigin(origins = "*")
public class PatientInfoController {

    private static final Logger log = LoggerFactory.getLogger(PatientInfoController.class);

    /**
     * Spring injects this field. It serves every read and statistics endpoint, so a change to its
     * method signatures affects most handlers in this class.
     */
    @Autowired
    private PatientInfoService patientInfoService;

    /**
     * Exactly three handlers use this service: delDrugMainListCache, updateMainStatus and
     * informationEntry. None of them returns data from it, and each replies with an empty success.
     */
    @Autowired
    private RedisService redisService;

    /**
     * 管理端患者列表 (过期)
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/pcPatientList")
    @ApiOperation("管理端患者列表(过期)")
    public BaseResponse<PcPatientListDTO> pcPatientList(@RequestBody PatientInFoListVo vo){
        // Calls the service's own pcPatientList method, which takes no flag, so changes to the v2
        // and v3 list methods do not reach this path. Because @RequestBody is required by default,
        // Spring rejects a POST without a body before this line runs.
        PcPatientListDTO data  = patientInfoService.pcPatientList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 管理端会员列表V2
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/v2/pcPatientList")
    @ApiOperation("管理端会员列表v2")
    public BaseResponse<PcPatientListDTO> pcPatientListV2(@RequestBody PatientInFoListVo vo){
        // Passes false as the second argument. The export endpoint below calls the same method
        // with true, so for the same request body this flag is the only difference between the
        // list and the export.
        PcPatientListDTO data  = patientInfoService.pcPatientListV2(vo,false);
        return BaseResponse.success(data);
    }

    /**
     * 管理端会员列表导出
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/pcPatientListExport")
    @ApiOperation("管理端会员列表导出")
    public BaseResponse<PcPatientListDTO> pcPatientListExport(@RequestBody PatientInFoListVo vo){
        // Makes the same service call as pcPatientListV2 but with the flag set to true. The reply
        // type is also PcPatientListDTO, so callers read the export result in the same shape as
        // the list.
        PcPatientListDTO data  = patientInfoService.pcPatientListV2(vo,true);
        return BaseResponse.success(data);
    }

    /**
     * 患者数据拆分列表v3
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/v3/pcPatientList")
    @ApiOperation("患者数据拆分列表v3")
    public BaseResponse<PcPatientListDTO> pcPatientListV3(@RequestBody PatientInFoListVo vo){
        // The v3 list and its split export share pcPatientListV3 the same way the v2 pair does.
        // This endpoint passes false, pcPatientSplitListV3 passes true, and both forward the
        // request body unchanged.
        PcPatientListDTO data  = patientInfoService.pcPatientListV3(vo, false);
        return BaseResponse.success(data);
    }

    /**
     * 患者数据拆分列表导出
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/v3/pcPatientSplitList")
    @ApiOperation("患者数据拆分列表导出")
    public BaseResponse<PcPatientListDTO> pcPatientSplitListV3(@RequestBody PatientInFoListVo vo){
        // Setting the flag to true selects the export variant of pcPatientListV3. This path is
        // named differently from the v2 export path, so the pairing of list and export is visible
        // only through the shared service method.
        PcPatientListDTO data  = patientInfoService.pcPatientListV3(vo,true);
        return BaseResponse.success(data);
    }
    /**
     * 小程序患者列表
     *
     * @param vo 患者信息查询vo
     * @return 患者分页列表
     */
    @PostMapping("/pcProgramPatientList")
    @ApiOperation("小程序患者列表")
    public BaseResponse<PcPatientListDTO> pcProgramPatientList(@RequestBody PatientInFoListVo vo) {
        // Uses the same PatientInFoListVo request and PcPatientListDTO reply as the management
        // lists, but calls its own service method, pcProgramPatientList.
        PcPatientListDTO data = patientInfoService.pcProgramPatientList(vo);
        return BaseResponse.success(data);
    }


    /**
     * 根据条件查询会员的ids
     * @return ids
     */
    @PostMapping("/getPatientIdsByConditions")
    @ApiOperation("根据条件查询会员的ids")
    public BaseResponse<List<String>> getPatientIdsByConditions(@RequestBody PatientInFoListVo vo) {
        // Takes the same PatientInFoListVo filter as the patient lists but returns only a list of
        // id strings. Nothing here checks the list, so an empty result is still returned as a
        // success.
        List<String> data = patientInfoService.getPatientIdsByConditions(vo);
        return BaseResponse.success(data);
    }

    /**
     * 获取订单列表
     *
     * @param vo 订单查询条件
     * @return 订单列表
     */
    @PostMapping("/getOrderList")
    @ApiOperation("获取订单列表")
    public BaseResponse<GetOrderListDTO> getOrderList(@RequestBody OrderListQO vo) {
        // getOrderMemberDayList below also takes OrderListQO as input. The two handlers differ
        // only in which service method they call and in their reply types: a DTO here, a plain
        // list there.
        GetOrderListDTO data = patientInfoService.getOrderList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 查询会员日消费会员
     * @param vo 订单查询条件
     * @return 订单信息
     */
    @PostMapping("/getOrderMemberDayList")
    @ApiOperation("查询会员日消费会员")
    public BaseResponse<List<OrderListNewResDTO>> getOrderMemberDayList(@RequestBody OrderListQO vo){
        // The data is a bare List rather than a wrapping DTO, so it is serialized as a JSON array
        // instead of an object.
        List<OrderListNewResDTO> data = patientInfoService.getOrderMemberDayList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 获取患者购药分析列表
     * @param qo 查询条件
     * @return 患者购药分析列表
     */
    @PostMapping("/getPatientBuyDrugOrderList")
    @ApiOperation("获取患者购药分析列表")
    public BaseResponse<PatientOrderStaticsVo> getPatientBuyDrugOrderList(@RequestBody PatientOrderStaticsQo qo){
        // The qo is forwarded unchanged. Nothing here fills in missing filter fields, so any
        // defaults must come from the service.
        PatientOrderStaticsVo data = patientInfoService.getPatientBuyDrugOrderList(qo);
        return BaseResponse.success(data);
    }


    /**
     * 获取管理端处方列表
     * @param vo  请求参数
     * @return 管理端处方列表
     */
    @PostMapping("/getDrugMainListByManage")
    @ApiOperation("获取管理端处方列表")
    public BaseResponse<GetDrugMainListByManageDTO> getDrugMainListByManage(@RequestBody GetMainListAppletRequestVO vo){
        // This management list and both applet lists below bind the same
        // GetMainListAppletRequestVO. Each calls a different service method and returns a
        // different DTO type, so a field added to the request type reaches all three endpoints.
        GetDrugMainListByManageDTO data = patientInfoService.getDrugMainListByManage(vo);
        return BaseResponse.success(data);
    }

    /**
     * 清除某品牌某状态的列表缓存
     */
    @GetMapping("/delDrugMainListCache")
    @ApiOperation("清除某品牌某状态的列表缓存")
    public BaseResponse delDrugMainListCache(@RequestBody(required = false) DelMainListByStatusVO vo){
        // Cache clearing goes through RedisService, not PatientInfoService. Only the cached lists
        // selected by the body's fields are affected; a GET without a body is read as an empty
        // body. The handler returns success once the call returns, with no result value.
        redisService.delDrugMainListCache(vo != null ? vo : new DelMainListByStatusVO());
        return BaseResponse.success();
    }


    /**
     * 获取小程序处方列表
     * @param vo  请求参数
     * @return 小程序处方列表
     */
    @PostMapping("/getDrugMainListByApplet")
    @ApiOperation("获取小程序处方列表")
    public BaseResponse<GetDrugMainListByAppletDTO> getDrugMainListByApplet(@RequestBody GetMainListAppletRequestVO vo){
        // The /v2 path below takes the same request but returns GetDrugMainListByAppletDTOv2, so
        // the reply shapes of the two versions can change independently.
        GetDrugMainListByAppletDTO data = patientInfoService.getDrugMainListByApplet(vo);
        return BaseResponse.success(data);
    }

    /**
     * 获取小程序处方列表
     * @param vo  请求参数
     * @return 小程序处方列表
     */
    @PostMapping("/v2/getDrugMainListByApplet")
    @ApiOperation("获取小程序处方列表")
    public BaseResponse<GetDrugMainListByAppletDTOv2> getDrugMainListByAppletv2(@RequestBody GetMainListAppletRequestVO vo){
        GetDrugMainListByAppletDTOv2 data = patientInfoService.getDrugMainListByAppletv2(vo);
        return BaseResponse.success(data);
    }

    /**
     * Returns a single Integer count of prescriptions awaiting action, as the Swagger text
     * describes. The value is passed through as the service returns it, including null.
     */
    @PostMapping("/getDrugMainStatusCount")
    @ApiOperation("获取待操作处方数量接口")
    public BaseResponse<Integer> getDrugMainStatusCount(@RequestBody DrugMainStatusCountVO vo){
        Integer data = patientInfoService.getDrugMainStatusCount(vo);
        return BaseResponse.success(data);
    }


    /**
     * PC 获取患者建档员工统计列表
     * @param statisticsVO 参数
     * @return 统计列表
     */
    @PostMapping("/staffStatistics")
    @ApiOperation(value = "PC患者建档员工统计列表")
    public BaseResponse<StaffStatisticsDto> getPatientStaffStatistics(@RequestBody StoreStatisticsVO statisticsVO){
        // Both staff statistics and the store statistics endpoint bind StoreStatisticsVO. Disease
        // statistics uses its own DiseaseStatisticsVO.
        StaffStatisticsDto data = patientInfoService.getPatientStaffStatistics(statisticsVO);
        return BaseResponse.success(data);
    }

    /**
     * PC 获取患者病种统计列表
     * @param statisticsVO 参数
     * @return 统计列表
     */
    @PostMapping("/diseaseStatistics")
    @ApiOperation(value = "PC患者病种统计列表")
    public BaseResponse<DiseaseStatisticsDto> getPatientDiseaseStatistics(@RequestBody DiseaseStatisticsVO statisticsVO){
        DiseaseStatisticsDto data = patientInfoService.getPatientDiseaseStatistics(statisticsVO);
        return BaseResponse.success(data);
    }

    /**
     * 变更处方状态
     * @param vo 变更处方状态入参
     * @return 成功失败
     */
    @PostMapping("/updateMainStatus")
    @ApiOperation(value = "变更处方状态", notes = "变更处方状态")
    public BaseResponse<Object> updateMainStatus(@RequestBody UpdateIntegrateMainStatusVO vo){
        // Hands the status change to RedisService, not PatientInfoService. Success is returned
        // with no data once the call returns, and any exception thrown by the call exits the
        // method before the success line runs.
        redisService.updateMainStatus(vo);
        return BaseResponse.success();
    }

    /**
     * 新增用户处理
     * @param vo 新增用户的参数
     * @return 成功失败
     */
    @PostMapping("/informationEntry")
    @ApiOperation(value = "新增会员处理", notes = "新增用户处理")
    public BaseResponse<Object> informationEntry(@RequestBody PatientInformationEntryToIntegrate vo){
        // As in updateMainStatus, the new-member entry goes to RedisService and is answered with
        // an empty success. The reply tells the caller only that the call returned without
        // throwing.
        redisService.informationEntry(vo);
        return BaseResponse.success();
    }

    /**
     * PC 获取患者开卡门店统计列表
     * @param statisticsVO 参数
     * @return 统计列表
     */
    @PostMapping("/storeStatistics")
    @ApiOperation(value = "PC患者开卡门店统计列表")
    public BaseResponse<StoreStatisticsDto> getPatientStoreStatistics(@RequestBody StoreStatisticsVO statisticsVO){
        // Takes the same StoreStatisticsVO input as getPatientStaffStatistics but calls a separate
        // service method and returns StoreStatisticsDto.
        StoreStatisticsDto data = patientInfoService.getPatientStoreStatistics(statisticsVO);
        return BaseResponse.success(data);
    }


    /**
     * 医保统筹列表
     * @param vo 查询条件
     */
    @PostMapping("/getMedicalInsurance")
    @ApiOperation(value = "获取医保统筹列表")
    public BaseResponse<MedicalInsuranceVo> getMedicalInsurance(@RequestBody MedicalInsuranceListQo vo){
        MedicalInsuranceVo data = patientInfoService.getMedicalInsurance(vo);
        return BaseResponse.success(data);
    }

    /**
     * 黑名单列表
     * @param vo 查询条件
     */
    @PostMapping("/getBackListList")
    @ApiOperation(value = "获取黑名单列表")
    public BaseResponse<BackListInfoVo> getBackListList(@RequestBody BackListInfoDto vo){
        // Here the Dto type is the request and the Vo type is the reply. The statistics handlers
        // use these suffixes the other way round.
        BackListInfoVo data = patientInfoService.getBackListList(vo);
        return BaseResponse.success(data);
    }


    /**
     * 药品-人员下钻列表查询
     * @param vo 查询条件
     */
    @PostMapping("/querySalesAnalysisPersonByDrug")
    @ApiOperation(value = "药品-人员下钻列表查询")
    public BaseResponse<SalesAnalysisPersonVo> querySalesAnalysisPersonByDrug(@RequestBody SalesAnalysisListQo vo){
        // All four sales-analysis endpoints bind SalesAnalysisListQo. Each calls its own service
        // method and returns a different Vo type, so the same filter fields drive the
        // drug-to-person drill-down and the drug, store and amount reports.
        SalesAnalysisPersonVo data = patientInfoService.querySalesAnalysisPersonByDrug(vo);
        return BaseResponse.success(data);
    }

    /**
     * 按药品统计销售报表
     * @param vo 查询条件
     */
    @PostMapping("/querySalesAnalysisDrugList")
    @ApiOperation(value = "按药品统计销售报表")
    public BaseResponse<SalesAnalysisDrugVo> querySalesAnalysisDrugList(@RequestBody SalesAnalysisListQo vo){
        SalesAnalysisDrugVo data = patientInfoService.querySalesAnalysisDrugList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 按门店统计销售报表
     * @param vo 查询条件
     */
    @PostMapping("/querySalesAnalysisStoreList")
    @ApiOperation(value = "按门店统计销售报表")
    public BaseResponse<SalesAnalysisStoreVo> querySalesAnalysisStoreList(@RequestBody SalesAnalysisListQo vo){
        SalesAnalysisStoreVo data = patientInfoService.querySalesAnalysisStoreList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 按销售额统计销售报表
     * @param vo 查询条件
     */
    @PostMapping("/querySalesAnalysisAmountList")
    @ApiOperation(value = "按销售额统计销售报表")
    public BaseResponse<SalesAnalysisAmountVo> querySalesAnalysisAmountList(@RequestBody SalesAnalysisListQo vo){
        SalesAnalysisAmountVo data = patientInfoService.querySalesAnalysisAmountList(vo);
        return BaseResponse.success(data);
    }

    /**
     * 查询rmf均值
     */
    @GetMapping("/query/rmf")
    @ApiOperation(value="查询rmf值")
    public BaseResponse<PortraitRmfVo> getRmfAvg(){
        // One of two endpoints with no input at all. It is a GET with no parameters, so the
        // service receives nothing from the caller.
        PortraitRmfVo data = patientInfoService.getRmfAvg();
        return BaseResponse.success(data);
    }

    /**
     * 获取全部开卡门店的患者数据
     */
    @GetMapping("/query/patientIds")
    @ApiOperation(value = "获取全部开卡门店的患者数据")
    public BaseResponse<List<MemberPatientDto>> queryPatientIdById(){
        // Despite the ById in its name, this handler takes no id and no body. The service call has
        // no arguments, and no paging parameters are passed.
        List<MemberPatientDto> data = patientInfoService.queryPatientIdById();
        return BaseResponse.success(data);
    }

    /**
     * 根据条件查询消费会员的ids
     * @return ids
     */
    @PostMapping("/getConsumerPatientIdByCondition")
    @ApiOperation("根据条件查询消费会员的ids")
    public BaseResponse<List<String>> getConsumerPatientIdByCondition(@RequestBody MemberQueryConditionQo vo) {
        // Uses MemberQueryConditionQo rather than the PatientInFoListVo of
        // getPatientIdsByConditions, so the two id lookups filter on different request types.
        List<String> data = patientInfoService.getConsumerPatientIdByCondition(vo);
        return BaseResponse.success(data);
    }

    /**
     * 查询用户画像列表
     * @param vo 条件
     * @return 用户画像列表
     */
    @PostMapping("/queryPortraitListByType")
    @ApiOperation(value = "查询用户画像列表")
    public BaseResponse<Object> queryPortraitListByType(@RequestBody @Validated MemberQueryListQo vo){
        // @Validated makes Spring check the constraints declared on MemberQueryListQo before this
        // line runs. If the body fails, Spring throws a validation exception and the service is
        // never called. The data is typed Object, so the service alone decides its JSON shape.
        Object data = patientInfoService.queryPortraitListByType(vo);
        return BaseResponse.success(data);
    }

    /**
     * 用户画像列表详情
     */
    @ApiOperation(value = "用户画像-列表详情接口")
    @PostMapping("/queryPortraitDetail")
    public BaseResponse<Object> queryPortraitDetail(@RequestBody @Validated MemberQueryDetailQo conditionDto){
        // Validated the same way as queryPortraitListByType. Only these two handlers validate
        // their bodies; every other POST body reaches the service unchecked here.
        return BaseResponse.success(patientInfoService.queryPortraitDetail(conditionDto));
    }


    /**
     * 规范用药统计列表
     * @param qo 查询参数
     */
    @PostMapping("/getLsStandardMedicalStaticList")
    @ApiOperation(value = "示例药企规范用药统计列表")
    public BaseResponse<LsStandardMedicationStaticsVo> getLsStandardMedicalStaticList(@RequestBody LsStandardMedicationStaticsQo qo){
        // The controller method is named with "Medical", but the service method it calls is
        // getLsStandardMedicationStaticsList. A search by the endpoint name will therefore not
        // find the service side.
        LsStandardMedicationStaticsVo data = patientInfoService.getLsStandardMedicationStaticsList(qo);
        return BaseResponse.success(data);
    }

    /**
     * 规范用药患者详细统计
     * @param qo 查询参数
     */
    @PostMapping("/getLsStandardMedicalPatientStaticList")
    @ApiOperation(value = "示例药企规范用药患者详细统计")
    public BaseResponse<LsStandardMedicationPatientStaticsVo> getLsStandardMedicalPatientStaticList(@RequestBody LsStandardMedicationPatientStaticsQo qo){
        // Has the same Medical/Medication naming split as the handler above, and uses its own
        // patient-level query and reply types.
        LsStandardMedicationPatientStaticsVo data = patientInfoService.getLsStandardMedicationPatientStaticsList(qo);
        return BaseResponse.success(data);
    }

    /**
     * 数据大屏统计
     * @param qo 查询参数
     */
    @PostMapping("/getLsStandardMedicalStaticListDp")
    @ApiOperation(value = "示例药企数据大屏统计")
    public BaseResponse<LsStandardMedicationStaticsDpVo> getLsStandardMedicalStaticListDp(@RequestBody LsStandardMedicationStaticsQo qo){
        // Takes the same LsStandardMedicationStaticsQo as getLsStandardMedicalStaticList, so one
        // query body works on either path. It calls a separate service method and returns
        // LsStandardMedicationStaticsDpVo instead.
        LsStandardMedicationStaticsDpVo data = patientInfoService.getLsStandardMedicalStaticListDp(qo);
        return BaseResponse.success(data);
    }
}
