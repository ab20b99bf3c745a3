/*
 * Answers the patient, order, prescription, statistics and sales pages from StarRocks: most public
 * methods borrow one pooled connection, turn the request's user id into a data-auth list, hand
 * both to the async query utils and close the connection in finally. Each Future is awaited before
 * the next util call, so this class never starts a second query on the connection while one is
 * pending, and list, total and sums are filled in a fixed order. getUserDataAuths and its two SQL
 * helpers read ps_user_data_auth, and getAuthsKey renders the result as the key part the
 * prescription list and count caches share with RedisServiceImpl. Exceptions inside the try blocks
 * are logged rather than thrown, so a caller receives whatever the result object holds at that
 * point, often a list without its total.
 */
package com.tormeria.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import com.alibaba.fastjson.JSON;
import com.tormeria.common.constant.RedisConstant;
import com.tormeria.dto.DiseaseStatisticsDto;
import com.tormeria.dto.DiseaseStatisticsListDto;
import com.tormeria.dto.GetDrugMainListByAppletDTO;
import com.tormeria.dto.GetDrugMainListByAppletDTOv2;
import com.tormeria.dto.GetDrugMainListByManageDTO;
import com.tormeria.dto.GetMainListByManageResponseDto;
import com.tormeria.dto.GetOrderListDTO;
import com.tormeria.dto.OrderListDto;
import com.tormeria.dto.OrderListNewResDTO;
import com.tormeria.dto.PatientInfoDTO;
import com.tormeria.dto.PcPatientListDTO;
import com.tormeria.dto.PrescriptionAppletListResponseDto;
import com.tormeria.dto.PrescriptionAppletListResponseDtov2;
import com.tormeria.dto.ProgramIndexStatisticsDTO;
import com.tormeria.dto.StaffStatisticsDto;
import com.tormeria.dto.StaffStatisticsListDto;
import com.tormeria.dto.StoreStatisticsDto;
import com.tormeria.dto.StoreStatisticsListDto;
import com.tormeria.dto.backList.BackListInfoDto;
import com.tormeria.dto.backList.BackListInfoVo;
import com.tormeria.dto.medicalInsurance.MedicalInsuranceListQo;
import com.tormeria.dto.portrait.MemberPatientDto;
import com.tormeria.dto.portrait.MemberQueryConditionQo;
import com.tormeria.dto.portrait.MemberQueryDetailQo;
import com.tormeria.dto.portrait.MemberQueryListQo;
import com.tormeria.dto.portrait.PortraitRmfDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisAmountDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisAmountVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisDrugDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisDrugVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisPersonDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisPersonVo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisStoreDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisStoreVo;
import com.tormeria.service.PatientInfoService;
import com.tormeria.starrocks.StarRocksOrderUtils;
import com.tormeria.starrocks.StarRocksPatientUtils;
import com.tormeria.starrocks.StarRocksPresUtils;
import com.tormeria.starrocks.StarRocksStatisticsUtils;
import com.tormeria.utils.DateHelper;
import com.tormeria.utils.PaginationHelper;
import com.tormeria.utils.RedisUtil;
import com.tormeria.vo.DiseaseStatisticsVO;
import com.tormeria.vo.DrugMainStatusCountVO;
import com.tormeria.vo.GetMainListAppletRequestVO;
import com.tormeria.vo.OrderListQO;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.ProgramIndexStatisticsVo;
import com.tormeria.vo.StoreStatisticsVO;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.medicalInsurance.MedicalInsuranceListVo;
import com.tormeria.vo.medicalInsurance.MedicalInsuranceVo;
import com.tormeria.vo.portrait.PortraitRmfVo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsDto;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDpVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDto;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsVo;
import com.tormeria.vo.statics.PatientOrderStaticsDto;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import com.tormeria.vo.statics.PatientOrderStaticsVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Runs the patient, order, prescription and statistics queries of the starrocks utils on a
 * StarRocks connection it owns for the call, within the caller's data auths, and keeps the
 * prescription list and count caches that RedisServiceImpl updates.
 */
@Service
public class PatientInfoServiceImpl implements PatientInfoService {

    private static final Logger log = LoggerFactory.getLogger(PatientInfoServiceImpl.class);

    /**
     * Injected by field name: with two DataSource beans and no primary, renaming this field would
     * leave Spring unable to choose.
     */
    @Autowired
    private DataSource starRocksDataSource;

    /**
     * The utils never open a connection for these calls; each one is handed the connection this
     * class borrowed.
     */
    @Autowired
    private StarRocksPatientUtils starRocksPatientUtils;

    @Autowired
    private StarRocksStatisticsUtils starRocksStatisticsUtils;

    @Autowired
    private StarRocksOrderUtils starRocksOrderUtils;

    @Autowired
    private StarRocksPresUtils starRocksPresUtils;

    /**
     * Holds this class's three caches as strings: fastjson text for whole results, decimal text
     * for the prescription count.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * The caller's data auths, worked out as DashboardServiceImpl.dashboardFollowTaskData does: the
     * user's own auth rows; auth type 0 (all data) gives an empty list, any other type the stores
     * from querydataAuthsPharmaceutical. When the user has no auth rows the list stays empty. The
     * utils read an empty list as no store restriction.
     */
    private List<UserDataAuthsVO> getUserDataAuths(Connection connection, String userId) {
        // Example: a single row of type 2 for store s1 leads to the second query and ends as [(s1,
        // null, 2)].
        List<UserDataAuthsVO> userDataAuths = querydataAuthsPatient(connection, userId);
        // Only the first row's auth type decides, so a user whose first row is type 0 sees all
        // data whatever the later rows say.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            // 权限类型为0时使用空权限列表，否则查询药企权限列表
            if (0 == userDataAuths.get(0).getAuthType()) {
                userDataAuths = new ArrayList<>();
            } else {
                // The second query replaces the rows: type 1 on company c1 with active stores s1
                // and s2 becomes [(s1,c1,1),(s2,c1,1)].
                userDataAuths = querydataAuthsPharmaceutical(connection, userId);
            }
        }
        return userDataAuths;
    }

    /**
     * The user's own store (the store of its first auth row), which the patient lists put first;
     * null when the user has no auth rows.
     */
    private String getUserStoreId(Connection connection, String userId) {
        // Reads the auth rows again rather than using getUserDataAuths, whose list holds no own
        // row for type 0 and only the company's stores for type 1; the returned store id is
        // whatever that first row holds and may be null.
        UserDataAuthsVO userDataAuth = querydataAuthsStr(connection, userId);
        return Objects.nonNull(userDataAuth) ? userDataAuth.getId() : null;
    }

    /**
     * Closes the caller-owned connection the utils ran on; a failure to close is only logged.
     */
    private void close(Connection connection) {
        try {
            // The connection is still null when getConnection threw or, in programIndexStatistics,
            // when the cache answered; both cases reach here.
            if (Objects.nonNull(connection)) {
                connection.close();
            }
        } catch (SQLException e) {
            log.info("exception :{}", e);
        }
    }

    /**
     * The data-auth part of the prescription cache keys: "#" + auth type + "@" + ids joined by "@".
     * An empty auth list (all data) gives "#0@"; auth type 1 lists the pharmaceutical company ids,
     * auth type 2 the store ids. RedisServiceImpl finds the keys by these parts ("#2*@storeId*",
     * "#1*@companyId*", "#0*").
     */
    private String getAuthsKey(List<UserDataAuthsVO> userDataAuths) {
        // An empty list comes from auth type 0 or from a user with no active rows; both map to
        // "#0@" and so share the same cached entries.
        if (CollectionUtils.isEmpty(userDataAuths)) {
            return "#0@";
        }
        // The first row's type stands for the whole list.
        Integer authType = userDataAuths.get(0).getAuthType();
        List<String> ids;
        if (1 == authType) {
            // distinct because a type 1 list has one row per store of the company: rows (s1,c1)
            // and (s2,c1) give "#1@c1", not "#1@c1@c1".
            ids = userDataAuths.stream().map(UserDataAuthsVO::getPharmaceuticalCompanyId).distinct().collect(Collectors.toList());
        } else {
            // Any type other than 1 keeps every store id in list order: stores s1 then s2 give
            // "#2@s1@s2", a different key from "#2@s2@s1".
            ids = userDataAuths.stream().map(UserDataAuthsVO::getId).collect(Collectors.toList());
        }
        return "#" + authType + "@" + String.join("@", ids);
    }

    /**
     * Applet prescription list: the page and its total come from two util calls on the request
     * alone, with no auth lookup and no cache.
     */
    @Override
    public GetDrugMainListByAppletDTO getDrugMainListByApplet(GetMainListAppletRequestVO getDrugMainListVO) {
        // Declared outside the try so finally can close it; stays null when getConnection throws.
        Connection connection = null;
        GetDrugMainListByAppletDTO result = new GetDrugMainListByAppletDTO();
        try {
            connection = starRocksDataSource.getConnection();
            // The applet utils take no data auths; the list is narrowed by patientId only.
            Future<List<PrescriptionAppletListResponseDto>> listFuture = starRocksPresUtils.queryDrugMainListByApplet(connection, getDrugMainListVO);
            // get() waits for the list before the count starts on the same connection, and
            // rethrows a query failure as ExecutionException for the catch below.
            result.setList(listFuture.get());
            Future<String> countFuture = starRocksPresUtils.queryDrugMainListCountByApplet(connection, getDrugMainListVO);
            // The count arrives as text, e.g. "42" becomes 42; if this step fails the result keeps
            // its list with a null total.
            result.setTotal(Integer.valueOf(countFuture.get()));
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * v2 applet list: reuses the PC list query with an empty auth list and no Redis cache, then
     * reshapes its rows into the v2 DTO.
     */
    @Override
    public GetDrugMainListByAppletDTOv2 getDrugMainListByAppletv2(GetMainListAppletRequestVO getDrugMainListVO) {
        Connection connection = null;
        GetDrugMainListByAppletDTOv2 result = new GetDrugMainListByAppletDTOv2();
        try {
            connection = starRocksDataSource.getConnection();
            // The v2 rows come from the PC list (patient, input and status fields included), with no
            // data auths, as the v1 applet list has none; the fields both DTOs have are copied.
            GetDrugMainListByManageDTO page = new GetDrugMainListByManageDTO();
            // The page object is filled in place, list and total, by the shared helper.
            queryDrugMainList(page, connection, new ArrayList<>(), getDrugMainListVO);
            if (getDrugMainListVO.needCache()) {
                // With no filter set, queryDrugMainList fetches the first rows; the page is cut from them.
                page.setList(starRocksPresUtils.dataPageFilter(page.getList(), getDrugMainListVO));
            }
            // copyToList copies properties by matching name: fields only the manage rows have are
            // dropped, and fields only v2 has stay null.
            result.setList(BeanUtil.copyToList(page.getList(), PrescriptionAppletListResponseDtov2.class));
            // The total is the full count from the count query, not the size of the cut page.
            result.setTotal(page.getTotal());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Fills one page of the PC prescription list with its total, straight from StarRocks.
     */
    private void queryDrugMainList(GetDrugMainListByManageDTO page, Connection connection, List<UserDataAuthsVO> userDataAuths, GetMainListAppletRequestVO vo) throws Exception {
        // List and count take the same auths and request, so the total counts the rows the list
        // was filtered by; the list is awaited before the count starts.
        Future<List<GetMainListByManageResponseDto>> listFuture = starRocksPresUtils.queryDrugMainList(connection, userDataAuths, vo);
        page.setList(listFuture.get());
        Future<String> countFuture = starRocksPresUtils.queryDrugMainListCount(connection, userDataAuths, vo);
        // A count text that is not an integer throws NumberFormatException here, which the calling
        // method's catch logs, leaving the page with its list and no total.
        page.setTotal(Integer.valueOf(countFuture.get()));
    }

    /**
     * PC prescription list under the caller's auths: unfiltered requests go through one Redis
     * entry per auths key and main status, shared by every user with the same auths, while
     * filtered requests query StarRocks each time.
     */
    @Override
    public GetDrugMainListByManageDTO getDrugMainListByManage(GetMainListAppletRequestVO getMainListAppletRequestVO) {
        Connection connection = null;
        GetDrugMainListByManageDTO result = new GetDrugMainListByManageDTO();
        try {
            connection = starRocksDataSource.getConnection();
            // Auths are resolved first because they both narrow the query and name the cache
            // entry.
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, getMainListAppletRequestVO.getUserId());
            if (getMainListAppletRequestVO.needCache()) {
                // With no filter set, queryDrugMainList fetches the first
                // RedisConstant.DRUG_MAIN_CACHE_LIST_LENGTH rows. They are cached with the full
                // total per data auth and main status, and each page is cut from them.
                // RedisServiceImpl finds and updates these entries when a status changes.
                String key = RedisConstant.DRUG_MAIN_LIST_PREFIX + getAuthsKey(userDataAuths) + "###" + getMainListAppletRequestVO.getMainStatus();
                GetDrugMainListByManageDTO cache;
                // The key is the prefix, the auths part and the status: type 2 on stores s1, s2
                // with main status 3 gives DRUG_MAIN_LIST_PREFIX + "#2@s1@s2###3", and a null
                // status is appended as "null".
                Object value = redisUtil.get(key);
                if (Objects.nonNull(value)) {
                    // Hit: the stored rows and total are used as they are, and StarRocks is not
                    // queried for the list.
                    cache = JSON.parseObject(value.toString(), GetDrugMainListByManageDTO.class);
                } else {
                    cache = new GetDrugMainListByManageDTO();
                    // Miss: filled from StarRocks with the same auths, then stored; if the query
                    // throws, nothing is cached and the result stays empty.
                    queryDrugMainList(cache, connection, userDataAuths, getMainListAppletRequestVO);
                    redisUtil.set(key, JSON.toJSONString(cache), RedisConstant.REDIS_CACHE_TIME);
                }
                // Every page, the first request's included, is cut from the cached rows rather
                // than queried.
                result.setList(starRocksPresUtils.dataPageFilter(cache.getList(), getMainListAppletRequestVO));
                // The cached total counts all matching rows, so it can be larger than the number
                // of rows held in the cache.
                result.setTotal(cache.getTotal());
            } else {
                // A request with a filter skips Redis entirely, both read and write.
                queryDrugMainList(result, connection, userDataAuths, getMainListAppletRequestVO);
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Order list page and its total under the caller's auths; a failure after the list leaves the
     * total null.
     */
    @Override
    public GetOrderListDTO getOrderList(OrderListQO orderListQO) {
        Connection connection = null;
        GetOrderListDTO result = new GetOrderListDTO();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, orderListQO.getUserId());
            Future<List<OrderListDto>> listFuture = starRocksOrderUtils.queryOrderList(connection, userDataAuths, orderListQO);
            result.setList(listFuture.get());
            // This count util already returns an Integer, unlike the text counts of the
            // prescription lists.
            Future<Integer> countFuture = starRocksOrderUtils.queryOrderListCount(connection, userDataAuths, orderListQO);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Patient and time pairs from the orders matching the query, under the caller's auths.
     */
    @Override
    public List<OrderListNewResDTO> getOrderMemberDayList(OrderListQO orderListQO) {
        Connection connection = null;
        List<OrderListNewResDTO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, orderListQO.getUserId());
            Future<List<OrderListNewResDTO>> future = starRocksOrderUtils.queryPatientsByOrderList(connection, userDataAuths, orderListQO);
            // Replaces the empty default; on any failure the empty list created above is returned.
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Program patient list: the list query is given the user's own store, the count query is not,
     * as ordering cannot change a count.
     */
    @Override
    public PcPatientListDTO pcProgramPatientList(PatientInFoListVo patientInFoListVo) {
        Connection connection = null;
        PcPatientListDTO result = new PcPatientListDTO();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientInFoListVo.getUserId());
            // A second read of the auth rows, made only for the store to put first.
            String userStoreId = getUserStoreId(connection, patientInFoListVo.getUserId());
            Future<List<PatientInfoDTO>> listFuture = starRocksPatientUtils.queryProgramPatientInfo(connection, userStoreId, userDataAuths, patientInFoListVo);
            result.setList(listFuture.get());
            Future<Integer> countFuture = starRocksPatientUtils.queryProgramPatientInfoCount(connection, userDataAuths, patientInFoListVo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * With noConsumerDay set the patient SQL is not paged, so the page (the user's own store first,
     * then newest) is cut here; otherwise the list is the page already.
     */
    private List<PatientInfoDTO> pageNoConsumerDayList(List<PatientInfoDTO> list, String userStoreId, PatientInFoListVo vo) {
        // Both the consumption object and its noConsumerDay must be non-null; either one null
        // leaves the list exactly as the SQL returned it.
        if (Objects.nonNull(vo.getQueryConsumptionVo()) && Objects.nonNull(vo.getQueryConsumptionVo().getNoConsumerDay())) {
            return starRocksPatientUtils.dataPageFilter(list, userStoreId, vo);
        }
        return list;
    }

    /**
     * First patient list version: auths narrow both queries, and with noConsumerDay the page is
     * cut here.
     */
    @Override
    public PcPatientListDTO pcPatientList(PatientInFoListVo patientInFoListVo) {
        Connection connection = null;
        PcPatientListDTO result = new PcPatientListDTO();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientInFoListVo.getUserId());
            Future<List<PatientInfoDTO>> listFuture = starRocksPatientUtils.queryPatientInfo(connection, userDataAuths, patientInFoListVo);
            // Passes null as the user store, where V2 and V3 pass the user's own store to the cut.
            result.setList(pageNoConsumerDayList(listFuture.get(), null, patientInFoListVo));
            // The total comes from a separate count, so with noConsumerDay it is the full count
            // while the list is one page.
            Future<Integer> countFuture = starRocksPatientUtils.queryPatientInfoCount(connection, userDataAuths, patientInFoListVo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Patient list V2: like pcPatientList, but the user's own store is sent to the list query and
     * to the in-memory cut, and exportFlag reaches both queries.
     */
    @Override
    public PcPatientListDTO pcPatientListV2(PatientInFoListVo patientInFoListVo, Boolean exportFlag) {
        Connection connection = null;
        PcPatientListDTO result = new PcPatientListDTO();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientInFoListVo.getUserId());
            String userStoreId = getUserStoreId(connection, patientInFoListVo.getUserId());
            // exportFlag: true adds the export columns.
            Future<List<PatientInfoDTO>> listFuture = starRocksPatientUtils.queryPatientInfoV2(connection, userStoreId, userDataAuths, patientInFoListVo, exportFlag);
            result.setList(pageNoConsumerDayList(listFuture.get(), userStoreId, patientInFoListVo));
            // The count also receives exportFlag, so both queries are built for the same flag.
            Future<Integer> countFuture = starRocksPatientUtils.queryPatientInfoCountV2(connection, userDataAuths, patientInFoListVo, exportFlag);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Only the ids of the patients matching the conditions, narrowed by the same auths as the
     * lists.
     */
    @Override
    public List<String> getPatientIdsByConditions(PatientInFoListVo patientInFoListVo) {
        Connection connection = null;
        List<String> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientInFoListVo.getUserId());
            Future<List<String>> future = starRocksPatientUtils.getPatientIdsByConditions(connection, userDataAuths, patientInFoListVo);
            // On any failure the empty list created above is returned.
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Staff statistics: the page's rows, sums over all staff, then the row count, each query
     * awaited before the next.
     */
    @Override
    public StaffStatisticsDto getPatientStaffStatistics(StoreStatisticsVO storeStatisticsVO) {
        Connection connection = null;
        StaffStatisticsDto result = new StaffStatisticsDto();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, storeStatisticsVO.getUserId());
            // 当前页的员工统计
            Future<List<StaffStatisticsListDto>> listFuture = starRocksStatisticsUtils.getPatientStaffStatistics(connection, userDataAuths, storeStatisticsVO);
            result.setStaffStatisticsListDtos(listFuture.get());
            // 全部员工的患者总数与新增患者总数，至多一行
            Future<List<StaffStatisticsListDto>> sumFuture = starRocksStatisticsUtils.getAsyncPatientStaffStatistics(connection, userDataAuths, storeStatisticsVO);
            // An empty sum result leaves both counts null rather than 0.
            List<StaffStatisticsListDto> sumList = sumFuture.get();
            if (!CollectionUtils.isEmpty(sumList)) {
                result.setPatientCount(sumList.get(0).getPatientCountList());
                result.setAddPatientCount(sumList.get(0).getAddPatientCountList());
            }
            Future<Integer> countFuture = starRocksStatisticsUtils.getPatientStaffStatisticsCount(connection, userDataAuths, storeStatisticsVO);
            // The row count behind the pages, separate from the sums above.
            Integer total = countFuture.get();
            result.setTotal(total);
            result.setPageIndex(storeStatisticsVO.getPageIndex());
            result.setPageSize(storeStatisticsVO.getPageSize());
            // Ceiling division: total 21 at pageSize 10 gives (21+9)/10 = 3, total 20 gives 2,
            // total 0 gives 0. pageSize must be set and positive; otherwise the exception is
            // caught and pages stays unset.
            result.setPages((total + storeStatisticsVO.getPageSize() - 1) / storeStatisticsVO.getPageSize());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Prescription count for the caller's auths, read through the Redis count cache.
     */
    @Override
    public Integer getDrugMainStatusCount(DrugMainStatusCountVO drugMainStatusCountVO) {
        Connection connection = null;
        Integer result = null;
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, drugMainStatusCountVO.getUserId());
            // Users with the same auths share one count, e.g. every all-data user reads
            // DRUG_MAIN_STATUS_COUNT_PREFIX + "#0@".
            String key = RedisConstant.DRUG_MAIN_STATUS_COUNT_PREFIX + getAuthsKey(userDataAuths);
            // The connection is lent to the cache helper for a miss and closed here, not there.
            result = queryAndSetPresCountCache(key, userDataAuths, connection);
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Reads a count through Redis; the caller owns the connection and the whole key, so
     * RedisServiceImpl can call this with keys it has built.
     */
    @Override
    public Integer queryAndSetPresCountCache(String key, List<UserDataAuthsVO> userDataAuthsVOS, Connection conn) {
        // key is the whole Redis key. The count is kept as a decimal string, which RedisServiceImpl
        // raises or lowers when a prescription status changes.
        Integer count = null;
        try {
            Object value = redisUtil.get(key);
            if (Objects.nonNull(value)) {
                // Cached text such as "17" becomes 17; text that is not an integer throws, is
                // logged, and null is returned.
                count = Integer.valueOf(value.toString());
            } else {
                // Miss: counts on the caller's connection, which this method neither opens nor
                // closes.
                Future<Integer> future = starRocksPresUtils.getDrugMainStatusCount(conn, userDataAuthsVOS);
                count = future.get();
                // Written only on a miss, with REDIS_CACHE_TIME as its expiry.
                redisUtil.set(key, String.valueOf(count), RedisConstant.REDIS_CACHE_TIME);
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        }
        // Null whenever Redis or the query fails, so callers must allow for a null count.
        return count;
    }

    /**
     * The raw auth rows of one user, read on the caller's connection.
     */
    @Override
    public List<UserDataAuthsVO> querydataAuthsPatient(Connection conn, String tyUserId) {
        // The user's active auth rows: id is the store id (set for auth type 2).
        List<UserDataAuthsVO> list = new ArrayList<>();
        // The user id is bound as a parameter, never spliced into the SQL text.
        String querySql = "select store_id, pharmaceutical_company_id, auth_type from ps_user_data_auth where user_id = ? and status = 1";
        // try-with-resources closes the statement and result set; the connection stays open for
        // the caller.
        try (PreparedStatement ps = conn.prepareStatement(querySql)) {
            ps.setString(1, tyUserId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UserDataAuthsVO vo = new UserDataAuthsVO();
                    vo.setId(rs.getString("store_id"));
                    vo.setPharmaceuticalCompanyId(rs.getString("pharmaceutical_company_id"));
                    vo.setAuthType(rs.getInt("auth_type"));
                    list.add(vo);
                }
            }
        } catch (SQLException e) {
            // A failure mid-read returns the rows read so far; a failure before the first row
            // returns an empty list.
            log.info("exception :{}", e);
        }
        return list;
    }

    /**
     * The user's first auth row, or null, never an empty object, when there is none or the query
     * failed.
     */
    @Override
    public UserDataAuthsVO querydataAuthsStr(Connection conn, String tyUserId) {
        List<UserDataAuthsVO> list = querydataAuthsPatient(conn, tyUserId);
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    /**
     * Expands the user's auths into one row per visible store, on the caller's connection.
     */
    @Override
    public List<UserDataAuthsVO> querydataAuthsPharmaceutical(Connection conn, String tyUserId) {
        // The stores the user may see: for auth type 1 every active store of the user's
        // pharmaceutical company; for auth type 2 the user's own stores, without a company id,
        // because the patient lists admit every patient of the first entry's company.
        List<UserDataAuthsVO> list = new ArrayList<>();
        // union all keeps duplicates: a store reached through a company and also authorised
        // directly appears once per branch, and two type 1 rows for the same company list its
        // stores twice.
        String querySql = "select pps.id as store_id, pps.pharmaceutical_company_id, puda.auth_type from ps_user_data_auth puda"
                + " inner join ps_patient_store pps on pps.pharmaceutical_company_id = puda.pharmaceutical_company_id and pps.status = 1"
                + " where puda.user_id = ? and puda.status = 1 and puda.auth_type = 1"
                + " union all"
                + " select puda.store_id, null as pharmaceutical_company_id, puda.auth_type from ps_user_data_auth puda"
                + " where puda.user_id = ? and puda.status = 1 and puda.auth_type = 2";
        try (PreparedStatement ps = conn.prepareStatement(querySql)) {
            // The same user id fills both placeholders, one for each branch of the union.
            ps.setString(1, tyUserId);
            ps.setString(2, tyUserId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UserDataAuthsVO vo = new UserDataAuthsVO();
                    vo.setId(rs.getString("store_id"));
                    vo.setPharmaceuticalCompanyId(rs.getString("pharmaceutical_company_id"));
                    vo.setAuthType(rs.getInt("auth_type"));
                    list.add(vo);
                }
            }
        } catch (SQLException e) {
            // As in querydataAuthsPatient, a failure returns the rows read so far.
            log.info("exception :{}", e);
        }
        return list;
    }

    /**
     * Index statistics through a Redis read-through cache; no data-auth lookup is made here.
     */
    @Override
    public ProgramIndexStatisticsDTO programIndexStatistics(ProgramIndexStatisticsVo programIndexStatisticsVo) {
        Connection connection = null;
        // Stays null when both the cache and the query fail.
        ProgramIndexStatisticsDTO result = null;
        // The statistics are per user and time range and are cached as JSON for
        // PROGRAM_INDEX_STATISTICS_CACHE_TIME. The util narrows by userId itself.
        String key = RedisConstant.PROGRAM_INDEX_STATISTICS_PREFIX + programIndexStatisticsVo.getUserId()
                + "#" + programIndexStatisticsVo.getStartDate() + "#" + programIndexStatisticsVo.getEndDate();
        // The key joins the user id and both dates with #, e.g. user u1 with dates d1 and d2 gives
        // PROGRAM_INDEX_STATISTICS_PREFIX + "u1#d1#d2"; a null date appears as "null".
        try {
            Object value = redisUtil.get(key);
            if (Objects.nonNull(value)) {
                result = JSON.parseObject(value.toString(), ProgramIndexStatisticsDTO.class);
            } else {
                // The connection is opened only on a miss, so a cache hit takes no StarRocks
                // connection.
                connection = starRocksDataSource.getConnection();
                Future<ProgramIndexStatisticsDTO> future = starRocksStatisticsUtils.programIndexStatistics(connection, programIndexStatisticsVo);
                result = future.get();
                // Stored under its own expiry, PROGRAM_INDEX_STATISTICS_CACHE_TIME; nothing in
                // this class removes it earlier, so figures can lag by up to that time.
                redisUtil.set(key, JSON.toJSONString(result), RedisConstant.PROGRAM_INDEX_STATISTICS_CACHE_TIME);
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Store statistics: the requested page of stores, the same query unpaged for counts and sums,
     * then the patient count.
     */
    @Override
    public StoreStatisticsDto getPatientStoreStatistics(StoreStatisticsVO reqVo) {
        Connection connection = null;
        StoreStatisticsDto result = new StoreStatisticsDto();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, reqVo.getUserId());
            // 当前页的门店统计
            Future<List<StoreStatisticsListDto>> listFuture = starRocksStatisticsUtils.getPatientStoreStatistics(connection, userDataAuths, reqVo, true);
            // The final argument true asked for the requested page only; false below asks for
            // every store.
            result.setStoreStatisticsListDtos(listFuture.get());
            // 不分页的全部门店：门店数、页数与新增患者总数
            Future<List<StoreStatisticsListDto>> allFuture = starRocksStatisticsUtils.getPatientStoreStatistics(connection, userDataAuths, reqVo, false);
            List<StoreStatisticsListDto> allList = allFuture.get();
            // The helper is fed the unpaged list and the page size, and only its item and page
            // counts are used.
            PaginationHelper<StoreStatisticsListDto> paginationHelper = new PaginationHelper<>(allList, reqVo.getPageSize());
            result.setTotal(paginationHelper.getItemCount());
            result.setPages(paginationHelper.getPageCount());
            // New patients summed over every store, not just the page: stores with 3, 0 and 5 give
            // 8.
            result.setAddPatientCount(allList.stream().mapToInt(StoreStatisticsListDto::getAddPatientCountList).sum());
            // 计数查询统计的是去重患者数，不是门店数
            Future<Integer> countFuture = starRocksStatisticsUtils.getPatientStoreStatisticsCount(connection, userDataAuths, reqVo);
            // patientCount comes from its own query, not from the store rows.
            result.setPatientCount(countFuture.get());
            // pageIndex and pageSize are echoed from the request unchanged.
            result.setPageIndex(reqVo.getPageIndex());
            result.setPageSize(reqVo.getPageSize());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Medical insurance list with amount totals over all matching rows, whatever page is shown.
     */
    @Override
    public MedicalInsuranceVo getMedicalInsurance(MedicalInsuranceListQo listQo) {
        Connection connection = null;
        MedicalInsuranceVo result = new MedicalInsuranceVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, listQo.getUserId());
            // isPage 为空时按不分页处理
            boolean isPage = Boolean.TRUE.equals(listQo.getIsPage());
            Future<List<MedicalInsuranceListVo>> listFuture = starRocksOrderUtils.queryMedicalInsuranceList(connection, userDataAuths, listQo, isPage);
            List<MedicalInsuranceListVo> list = listFuture.get();
            result.setList(list);
            // 合计取全部行，分页时再查一次不分页的列表
            List<MedicalInsuranceListVo> allList = list;
            // Paged requests run the list a second time unpaged so the totals cover every row;
            // unpaged requests reuse the list already fetched.
            if (isPage) {
                Future<List<MedicalInsuranceListVo>> allFuture = starRocksOrderUtils.queryMedicalInsuranceList(connection, userDataAuths, listQo, false);
                allList = allFuture.get();
            }
            BigDecimal totalConsumerAmount = BigDecimal.ZERO;
            BigDecimal totalCoordinatedPay = BigDecimal.ZERO;
            for (MedicalInsuranceListVo row : allList) {
                // Empty or null amounts are skipped; any other text that is not a number throws
                // and leaves both totals and the count unset.
                if (StringUtils.isNotEmpty(row.getConsumerAmount())) {
                    // BigDecimal sums keep the larger scale: "12.5" plus "3.05" gives 15.55.
                    totalConsumerAmount = totalConsumerAmount.add(new BigDecimal(row.getConsumerAmount()));
                }
                if (StringUtils.isNotEmpty(row.getCoordinatedPayStr())) {
                    totalCoordinatedPay = totalCoordinatedPay.add(new BigDecimal(row.getCoordinatedPayStr()));
                }
            }
            // toPlainString writes 1E+3 as "1000"; with no rows both totals are "0".
            result.setTotalConsumerAmount(totalConsumerAmount.toPlainString());
            result.setTotalCoordinatedPay(totalCoordinatedPay.toPlainString());
            // The count of all matching rows, so when isPage is set it can exceed the list's size.
            Future<Integer> countFuture = starRocksOrderUtils.queryMedicalInsuranceListCount(connection, userDataAuths, listQo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Recency, frequency and monetary averages over every row the util returns, with an empty auth
     * list and no user.
     */
    @Override
    public PortraitRmfVo getRmfAvg() {
        Connection connection = null;
        PortraitRmfVo result = new PortraitRmfVo();
        try {
            connection = starRocksDataSource.getConnection();
            // 无登录人参数，查询全部数据
            Future<List<PortraitRmfDto>> future = starRocksPatientUtils.getRmfAvg(connection, new ArrayList<>(), null);
            List<PortraitRmfDto> rmfList = future.get();
            result.setPortraitRmfDtos(rmfList);
            // 每位患者一行：距最近消费天数、消费次数、消费金额，取平均值
            if (!CollectionUtils.isEmpty(rmfList)) {
                // Sums are taken in BigDecimal; a null field throws inside the loop and leaves
                // every average unset.
                BigDecimal recencySum = BigDecimal.ZERO;
                BigDecimal frequencySum = BigDecimal.ZERO;
                BigDecimal monetarySum = BigDecimal.ZERO;
                for (PortraitRmfDto rmfDto : rmfList) {
                    recencySum = recencySum.add(new BigDecimal(rmfDto.getLastTime()));
                    frequencySum = frequencySum.add(new BigDecimal(rmfDto.getFrequencyCount()));
                    monetarySum = monetarySum.add(new BigDecimal(rmfDto.getOrderAmount()));
                }
                // The divisor is the row count, never zero here because empty lists skip this
                // block and leave the averages null.
                BigDecimal size = new BigDecimal(rmfList.size());
                // Two places, HALF_UP: recency 10, 20 and 25 give 55/3 = 18.333… → "18.33", and a
                // mean of 1.125 becomes "1.13".
                result.setRecencyAvg(recencySum.divide(size, 2, RoundingMode.HALF_UP).toPlainString());
                result.setFrequencyAvg(frequencySum.divide(size, 2, RoundingMode.HALF_UP).toPlainString());
                result.setMonetaryAvg(monetarySum.divide(size, 2, RoundingMode.HALF_UP).toPlainString());
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Takes no user, so no data-auth narrowing is applied; the util's rows are returned as they
     * come.
     */
    @Override
    public List<MemberPatientDto> queryPatientIdById() {
        Connection connection = null;
        List<MemberPatientDto> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<MemberPatientDto>> future = starRocksPatientUtils.queryPatientIdById(connection);
            // On any failure the empty list created above is returned.
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * The condition object goes to the util with no auth narrowing; on failure the empty list is
     * returned.
     */
    @Override
    public List<String> getConsumerPatientIdByCondition(MemberQueryConditionQo memberQueryConditionQo) {
        Connection connection = null;
        List<String> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<String>> future = starRocksPatientUtils.getConsumerPatientIdByCondition(connection, memberQueryConditionQo);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Portrait list under the caller's auths, returned as a map of the rows and their count.
     */
    @Override
    public Object queryPortraitListByType(MemberQueryListQo memberQueryListQo) {
        Connection connection = null;
        // LinkedHashMap keeps "list" ahead of "total" in iteration order; on failure the map may
        // hold only "list" or nothing.
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, memberQueryListQo.getUserId());
            // The rows come back untyped, as Object, and are passed through unchanged.
            Future<List<Object>> listFuture = starRocksPatientUtils.queryPortraitListByType(connection, userDataAuths, memberQueryListQo);
            result.put("list", listFuture.get());
            Future<Integer> countFuture = starRocksPatientUtils.queryPortraitListByTypeCount(connection, userDataAuths, memberQueryListQo);
            result.put("total", countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Portrait detail with an empty auth list, so no store narrowing applies.
     */
    @Override
    public Object queryPortraitDetail(MemberQueryDetailQo memberQueryDetailQo) {
        Connection connection = null;
        Object result = null;
        try {
            connection = starRocksDataSource.getConnection();
            // 入参无登录人，查询全部数据
            Future<Object> future = starRocksPatientUtils.queryPortraitDetail(connection, new ArrayList<>(), memberQueryDetailQo);
            // Stays null when the connection or the query fails.
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Disease statistics: the page's rows, their count and paging, then one patient total copied
     * onto every row.
     */
    @Override
    public DiseaseStatisticsDto getPatientDiseaseStatistics(DiseaseStatisticsVO diseaseStatisticsVO) {
        Connection connection = null;
        DiseaseStatisticsDto result = new DiseaseStatisticsDto();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, diseaseStatisticsVO.getUserId());
            Future<List<DiseaseStatisticsListDto>> listFuture = starRocksStatisticsUtils.getPatientDiseaseStatistics(connection, userDataAuths, diseaseStatisticsVO);
            List<DiseaseStatisticsListDto> list = listFuture.get();
            result.setDiseaseStatisticsListDtos(list);
            // 病种数
            Future<Integer> countFuture = starRocksStatisticsUtils.getPatientDiseaseCount(connection, userDataAuths, diseaseStatisticsVO);
            // The count behind the pages, separate from the list size.
            Integer total = countFuture.get();
            result.setTotal(total);
            result.setPageIndex(diseaseStatisticsVO.getPageIndex());
            result.setPageSize(diseaseStatisticsVO.getPageSize());
            // Same ceiling division as the staff page: total 7 at pageSize 5 gives 2 pages;
            // pageSize must be set and positive.
            result.setPages((total + diseaseStatisticsVO.getPageSize() - 1) / diseaseStatisticsVO.getPageSize());
            // 患者总人数
            Future<Integer> patientTotalFuture = starRocksPatientUtils.getPatientTotalCount(connection, userDataAuths);
            Integer patientTotal = patientTotalFuture.get();
            // The patient total fills addPatientCount and each row's allPatientCountList, so every
            // row carries the same total.
            result.setAddPatientCount(patientTotal);
            // The rows were set on the result before this loop; changing them here changes the
            // returned list too, since it is the same object.
            for (DiseaseStatisticsListDto dto : list) {
                dto.setAllPatientCountList(patientTotal);
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Drug sales list with totals over every drug, paged or not.
     */
    @Override
    public SalesAnalysisDrugVo querySalesAnalysisDrugList(SalesAnalysisListQo salesAnalysisListQo) {
        Connection connection = null;
        SalesAnalysisDrugVo result = new SalesAnalysisDrugVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, salesAnalysisListQo.getUserId());
            // isPage 为空时按不分页处理
            boolean isPage = Boolean.TRUE.equals(salesAnalysisListQo.getIsPage());
            // With isPage false this list already holds every drug and is reused for the totals.
            Future<List<SalesAnalysisDrugDto>> listFuture = starRocksStatisticsUtils.querySalesAnalysisDrugList(connection, userDataAuths, salesAnalysisListQo, isPage);
            List<SalesAnalysisDrugDto> dataList = listFuture.get();
            result.setDataList(dataList);
            // 合计取全部药品，分页时再查一次不分页的列表
            List<SalesAnalysisDrugDto> allList = dataList;
            if (isPage) {
                Future<List<SalesAnalysisDrugDto>> allFuture = starRocksStatisticsUtils.querySalesAnalysisDrugList(connection, userDataAuths, salesAnalysisListQo, false);
                allList = allFuture.get();
            }
            // Each total sums one field over every drug row, e.g. sale counts 4, 0 and 6 give
            // "10"; person and order totals are sums of the per-drug counts.
            result.setSalesTotalNums(String.valueOf(allList.stream().mapToInt(SalesAnalysisDrugDto::getSaleCount).sum()));
            result.setSalesPersonTotalNums(String.valueOf(allList.stream().mapToInt(SalesAnalysisDrugDto::getSalePersonCount).sum()));
            result.setSalesOrderTotalNums(String.valueOf(allList.stream().mapToInt(SalesAnalysisDrugDto::getSaleOrderCount).sum()));
            Future<Integer> countFuture = starRocksStatisticsUtils.querySalesAnalysisDrugListCount(connection, userDataAuths, salesAnalysisListQo);
            // longValue widens the Integer count; a null count throws and leaves dataSize unset.
            result.setDataSize(countFuture.get().longValue());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Person sales for a drug: no totals are summed, so the unpaged list is never fetched.
     */
    @Override
    public SalesAnalysisPersonVo querySalesAnalysisPersonByDrug(SalesAnalysisListQo salesAnalysisListQo) {
        Connection connection = null;
        SalesAnalysisPersonVo result = new SalesAnalysisPersonVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, salesAnalysisListQo.getUserId());
            // isPage 为空时按不分页处理
            boolean isPage = Boolean.TRUE.equals(salesAnalysisListQo.getIsPage());
            Future<List<SalesAnalysisPersonDto>> listFuture = starRocksStatisticsUtils.querySalesAnalysisPersonByDrug(connection, userDataAuths, salesAnalysisListQo, isPage);
            result.setDataList(listFuture.get());
            Future<Integer> countFuture = starRocksStatisticsUtils.querySalesAnalysisPersonByDrugCount(connection, userDataAuths, salesAnalysisListQo);
            // dataSize is the count of all matching rows, not the page's size.
            result.setDataSize(countFuture.get().longValue());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Store sales list with a total amount over every store, paged or not.
     */
    @Override
    public SalesAnalysisStoreVo querySalesAnalysisStoreList(SalesAnalysisListQo salesAnalysisListQo) {
        Connection connection = null;
        SalesAnalysisStoreVo result = new SalesAnalysisStoreVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, salesAnalysisListQo.getUserId());
            // isPage 为空时按不分页处理
            boolean isPage = Boolean.TRUE.equals(salesAnalysisListQo.getIsPage());
            Future<List<SalesAnalysisStoreDto>> listFuture = starRocksStatisticsUtils.querySalesAnalysisStoreList(connection, userDataAuths, salesAnalysisListQo, isPage);
            List<SalesAnalysisStoreDto> dataList = listFuture.get();
            result.setDataList(dataList);
            // 销售总金额取全部门店，分页时再查一次不分页的列表
            List<SalesAnalysisStoreDto> allList = dataList;
            if (isPage) {
                Future<List<SalesAnalysisStoreDto>> allFuture = starRocksStatisticsUtils.querySalesAnalysisStoreList(connection, userDataAuths, salesAnalysisListQo, false);
                allList = allFuture.get();
            }
            // Null amounts are skipped and each text amount is parsed: "10.5" and "2" give 12.5.
            BigDecimal salesTotalAmount = allList.stream().map(SalesAnalysisStoreDto::getSaleAmount).filter(Objects::nonNull)
                    .map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
            // With no stores the total is "0".
            result.setSalesTotalAmount(salesTotalAmount.toPlainString());
            Future<Integer> countFuture = starRocksStatisticsUtils.querySalesAnalysisStoreListCount(connection, userDataAuths, salesAnalysisListQo);
            result.setDataSize(countFuture.get().longValue());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Amount list: the last argument false asks for full rows, paged as isPage says.
     */
    @Override
    public SalesAnalysisAmountVo querySalesAnalysisAmountList(SalesAnalysisListQo salesAnalysisListQo) {
        Connection connection = null;
        SalesAnalysisAmountVo result = new SalesAnalysisAmountVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, salesAnalysisListQo.getUserId());
            // isPage 为空时按不分页处理
            boolean isPage = Boolean.TRUE.equals(salesAnalysisListQo.getIsPage());
            Future<List<SalesAnalysisAmountDto>> listFuture = starRocksStatisticsUtils.querySalesAnalysisAmountList(connection, userDataAuths, salesAnalysisListQo, isPage, false);
            result.setDataList(listFuture.get());
            // 只查每位患者的消费金额，不分页，合计为销售总金额
            Future<List<SalesAnalysisAmountDto>> amountFuture = starRocksStatisticsUtils.querySalesAnalysisAmountList(connection, userDataAuths, salesAnalysisListQo, false, true);
            // Summed like the store amounts, nulls skipped and text parsed; the amounts come from
            // an unpaged query, so the total covers every patient.
            BigDecimal salesTotalAmount = amountFuture.get().stream().map(SalesAnalysisAmountDto::getSaleAmount).filter(Objects::nonNull)
                    .map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
            result.setSalesTotalAmount(salesTotalAmount.toPlainString());
            Future<Integer> countFuture = starRocksStatisticsUtils.querySalesAnalysisAmountListCount(connection, userDataAuths, salesAnalysisListQo);
            // The count of all matching rows, independent of paging.
            result.setDataSize(countFuture.get().longValue());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Blacklist page under the caller's auths, always paged.
     */
    @Override
    public BackListInfoVo getBackListList(BackListInfoDto backListInfoDto) {
        Connection connection = null;
        BackListInfoVo result = new BackListInfoVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, backListInfoDto.getUserId());
            // The list is always paged; the request carries no paging flag.
            Future<List<BackListInfoDto>> listFuture = starRocksPatientUtils.getBackListList(connection, userDataAuths, backListInfoDto, true);
            result.setList(listFuture.get());
            // The count takes no paging flag and gives the size of the whole blacklist under the
            // auths.
            Future<Integer> countFuture = starRocksPatientUtils.getBackListListCount(connection, userDataAuths, backListInfoDto);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Patient drug-purchase orders: list and count share the auths and query object, so the total
     * counts the rows the list was filtered by.
     */
    @Override
    public PatientOrderStaticsVo getPatientBuyDrugOrderList(PatientOrderStaticsQo patientOrderStaticsQo) {
        Connection connection = null;
        PatientOrderStaticsVo result = new PatientOrderStaticsVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientOrderStaticsQo.getUserId());
            Future<List<PatientOrderStaticsDto>> listFuture = starRocksStatisticsUtils.queryPatientBuyDrugOrderList(connection, userDataAuths, patientOrderStaticsQo);
            result.setList(listFuture.get());
            Future<Integer> countFuture = starRocksStatisticsUtils.queryPatientBuyDrugOrderListCount(connection, userDataAuths, patientOrderStaticsQo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Standard-medication statistics list and its count, both under the caller's auths.
     */
    @Override
    public LsStandardMedicationStaticsVo getLsStandardMedicationStaticsList(LsStandardMedicationStaticsQo lsStandardMedicationStaticsQo) {
        Connection connection = null;
        LsStandardMedicationStaticsVo result = new LsStandardMedicationStaticsVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, lsStandardMedicationStaticsQo.getUserId());
            Future<List<LsStandardMedicationStaticsDto>> listFuture = starRocksStatisticsUtils.queryLsStandardMedicalList(connection, userDataAuths, lsStandardMedicationStaticsQo);
            result.setList(listFuture.get());
            Future<Integer> countFuture = starRocksStatisticsUtils.queryLsStandardMedicalListCount(connection, userDataAuths, lsStandardMedicationStaticsQo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Per-patient standard-medication list and its count, both under the caller's auths.
     */
    @Override
    public LsStandardMedicationPatientStaticsVo getLsStandardMedicationPatientStaticsList(LsStandardMedicationPatientStaticsQo lsStandardMedicationPatientStaticsQo) {
        Connection connection = null;
        LsStandardMedicationPatientStaticsVo result = new LsStandardMedicationPatientStaticsVo();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, lsStandardMedicationPatientStaticsQo.getUserId());
            Future<List<LsStandardMedicationPatientStaticsDto>> listFuture = starRocksStatisticsUtils.queryLsStandardMedicalPatientList(connection, userDataAuths, lsStandardMedicationPatientStaticsQo);
            result.setList(listFuture.get());
            Future<Integer> countFuture = starRocksStatisticsUtils.queryLsStandardMedicalPatientListCount(connection, userDataAuths, lsStandardMedicationPatientStaticsQo);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Patient list V3: same flow as V2, with the V3 list and count queries.
     */
    @Override
    public PcPatientListDTO pcPatientListV3(PatientInFoListVo patientInFoListVo, boolean exportFlag) {
        Connection connection = null;
        PcPatientListDTO result = new PcPatientListDTO();
        try {
            connection = starRocksDataSource.getConnection();
            List<UserDataAuthsVO> userDataAuths = getUserDataAuths(connection, patientInFoListVo.getUserId());
            String userStoreId = getUserStoreId(connection, patientInFoListVo.getUserId());
            // exportFlag: true adds the export columns.
            Future<List<PatientInfoDTO>> listFuture = starRocksPatientUtils.queryPatientInfoV3(connection, userStoreId, userDataAuths, patientInFoListVo, exportFlag);
            // Same own-store-first cut as V2 when noConsumerDay is set.
            result.setList(pageNoConsumerDayList(listFuture.get(), userStoreId, patientInFoListVo));
            Future<Integer> countFuture = starRocksPatientUtils.queryPatientInfoCountV3(connection, userDataAuths, patientInFoListVo, exportFlag);
            result.setTotal(countFuture.get());
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * Data-screen statistics for the request's purchase range, with month-on-month and
     * year-on-year growth for each figure.
     */
    @Override
    public LsStandardMedicationStaticsDpVo getLsStandardMedicalStaticListDp(LsStandardMedicationStaticsQo lsStandardMedicationStaticsQo) {
        Connection connection = null;
        // Stays null if the first query fails; a later failure returns the current figures with
        // some growth rates unset.
        LsStandardMedicationStaticsDpVo result = null;
        try {
            connection = starRocksDataSource.getConnection();
            // 大屏统计不按登录人权限过滤
            Future<LsStandardMedicationStaticsDpVo> future = starRocksStatisticsUtils.queryLsStandardMedicalListnew(connection, lsStandardMedicationStaticsQo);
            result = future.get();
            // 环比：购药时间前移一个月；同比：前移一年
            LsStandardMedicationStaticsDpVo hb = queryLsStandardMedicalEarlier(connection, lsStandardMedicationStaticsQo, 1);
            // Each rate compares one figure with the same figure a month earlier; both arrive as
            // text.
            result.setHbPeopleNum(growthRate(result.getPeopleNum(), hb.getPeopleNum()));
            result.setHbAvgBuyNum(growthRate(result.getAvgBuyNum(), hb.getAvgBuyNum()));
            result.setHbStandardMedicationNum(growthRate(result.getStandardMedicationNum(), hb.getStandardMedicationNum()));
            result.setHbNoStandardMedicationNum(growthRate(result.getNoStandardMedicationNum(), hb.getNoStandardMedicationNum()));
            result.setHbStandardMedicationRate(growthRate(result.getStandardMedicationRate(), hb.getStandardMedicationRate()));
            result.setHbGreaterThanTwelve(growthRate(result.getGreaterThanTwelve(), hb.getGreaterThanTwelve()));
            result.setHbGreaterThanFifteen(growthRate(result.getGreaterThanFifteen(), hb.getGreaterThanFifteen()));
            // Twelve months back, shifted from the request's own times rather than from the
            // one-month copy.
            LsStandardMedicationStaticsDpVo tb = queryLsStandardMedicalEarlier(connection, lsStandardMedicationStaticsQo, 12);
            result.setTbPeopleNum(growthRate(result.getPeopleNum(), tb.getPeopleNum()));
            result.setTbAvgBuyNum(growthRate(result.getAvgBuyNum(), tb.getAvgBuyNum()));
            result.setTbStandardMedicationNum(growthRate(result.getStandardMedicationNum(), tb.getStandardMedicationNum()));
            result.setTbNoStandardMedicationNum(growthRate(result.getNoStandardMedicationNum(), tb.getNoStandardMedicationNum()));
            result.setTbStandardMedicationRate(growthRate(result.getStandardMedicationRate(), tb.getStandardMedicationRate()));
            result.setTbGreaterThanTwelve(growthRate(result.getGreaterThanTwelve(), tb.getGreaterThanTwelve()));
            result.setTbGreaterThanFifteen(growthRate(result.getGreaterThanFifteen(), tb.getGreaterThanFifteen()));
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            close(connection);
        }
        return result;
    }

    /**
     * The same data-screen statistics for the request's purchase times moved the given number of
     * months earlier.
     */
    private LsStandardMedicationStaticsDpVo queryLsStandardMedicalEarlier(Connection connection, LsStandardMedicationStaticsQo vo, int months) throws Exception {
        // Copied so the request keeps its times for the year-on-year call; only the copy is
        // shifted.
        LsStandardMedicationStaticsQo earlier = BeanUtil.copyProperties(vo, LsStandardMedicationStaticsQo.class);
        // Parse, shift and write back: offsetMonth moves day 31 to the last day of a shorter
        // month, and an unparsable time throws, ending the data-screen call in its catch.
        earlier.setBuyDrugStartTime(DateUtil.offsetMonth(DateUtil.parse(vo.getBuyDrugStartTime()), -months).toString());
        earlier.setBuyDrugEndTime(DateUtil.offsetMonth(DateUtil.parse(vo.getBuyDrugEndTime()), -months).toString());
        // Same util and connection as the current period, with only the two times changed.
        Future<LsStandardMedicationStaticsDpVo> future = starRocksStatisticsUtils.queryLsStandardMedicalListnew(connection, earlier);
        return future.get();
    }

    /**
     * The growth of a figure over its earlier value, as DateHelper gives it; an empty figure counts as 0.
     */
    private static String growthRate(String current, String earlier) {
        // NumberUtil.toBigDecimal turns "12.5" into 12.5 before DateHelper compares the two
        // values.
        return DateHelper.calculateYearGrowthRate(NumberUtil.toBigDecimal(current), NumberUtil.toBigDecimal(earlier));
    }
}
