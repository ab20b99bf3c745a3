/*
 * Serves dashboard figures by running queries through StarRocksDashboardUtils on connections taken
 * from an injected DataSource. Each public method opens its own connection and passes it to a
 * utils method that returns a Future. It then blocks on get() and closes the connection in
 * finally, so no connection outlives or is shared between calls. Failures are logged and
 * swallowed, and the caller receives null or an empty default instead. dashboardFollowTaskData
 * first resolves a permission list through PatientInfoService, shopTransactAnalysis compares two
 * periods using calculateYearlyGrowth, and the two monthly-sales methods regroup rows into maps
 * keyed by category.
 */
package com.tormeria.service.impl;

import com.tormeria.dto.dashboard.EchartsResponseDTO;
import com.tormeria.service.DashboardService;
import com.tormeria.service.PatientInfoService;
import com.tormeria.starrocks.StarRocksDashboardUtils;
import com.tormeria.utils.DateHelper;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.UserDataAuthsVO;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A singleton bean that keeps no per-request state: every method works only on local variables, so
 * concurrent calls share nothing but the injected collaborators.
 */
@Service
public class DashboardServiceImpl implements DashboardService {

    /**
     * Every caught exception, including a failed query, is logged here at info level and never
     * rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(DashboardServiceImpl.class);

    /**
     * The query layer: each public method calls exactly one of its methods per query and waits on
     * the returned Future.
     */
    @Autowired
    private StarRocksDashboardUtils starRocksDashboardUtils;

    /**
     * Each public method takes one connection from here and closes it in its own finally block.
     */
    @Autowired
    private DataSource starRocksDataSource;

    /**
     * Used only by dashboardFollowTaskData, to look up the caller's data permissions on the same
     * connection before the dashboard query runs.
     */
    @Autowired
    private PatientInfoService patientInfoService;

    /**
     * Sends brandId plus the first day of the current and previous month to the query; returns
     * null if any step fails.
     */
    @Override
    public PatientDataResVo dashboardPatientData(String brandId) {
        // Declared outside try so finally can close it; it stays null if getConnection throws,
        // which is why the close is guarded.
        Connection connection = null;
        PatientDataResVo result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Date now = new Date();
            // The pattern hard-codes the day as 01, so any moment in a month yields that month's
            // first day.
            String timeParam = DateUtils.formatDate(now,"yyyy-MM-01");
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            // Calendar rolls January back to December of the prior year; clamping of a 31st to a
            // shorter month doesn't matter because the day is then formatted as 01.
            c.add(Calendar.MONTH, -1);
            String timeLastParam = DateUtils.formatDate(c.getTime(),"yyyy-MM-01");
            // The open connection is handed over rather than opened by the utils, so the query
            // runs on this method's connection.
            Future<PatientDataResVo> future = starRocksDashboardUtils.dashboardPatientData(connection, brandId, timeParam, timeLastParam);
            // get() waits for the query to finish, so on the normal path the connection is closed
            // in finally only after the query is done with it.
            result = future.get();
        } catch (Exception e) {
            // Connection errors, query errors wrapped in ExecutionException, and interruption all
            // end here, leaving result null.
            log.info("exception :{}", e);
        } finally {
            // A failure to close is only logged, so it never replaces a result already obtained.
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Passes back the untyped Map exactly as the query built it; null on any failure.
     */
    @Override
    public Map dashboardPatientSex(String brandId) {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.dashboardPatientSex(connection, brandId);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same pattern as dashboardPatientSex, with null on failure.
     */
    @Override
    public Map dashboardPatientAge(String brandId) {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.dashboardPatientAge(connection, brandId);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same pattern, with null on failure.
     */
    @Override
    public Map dashboardPatientIndication(String brandId) {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.dashboardPatientIndication(connection, brandId);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Forwards the request VO unchanged. Because result starts as an empty list, a failure returns
     * an empty list rather than null, though a null from the Future is still passed through.
     */
    @Override
    public List<HospitalPresResVO> dashboardHospitalPresData(DashboardCommonReqVO dashboardCommonReqVO) {
        Connection connection = null;
        List<HospitalPresResVO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<HospitalPresResVO>> future = starRocksDashboardUtils.dashboardHospitalPresData(connection, dashboardCommonReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same pattern as dashboardHospitalPresData: an empty list on failure.
     */
    @Override
    public List<DtpDrugResVO> dashboardDtpDrugData(DashboardCommonReqVO dashboardCommonReqVO) {
        Connection connection = null;
        List<DtpDrugResVO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<DtpDrugResVO>> future = starRocksDashboardUtils.dashboardDtpDrugData(connection, dashboardCommonReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Failure returns a freshly built, unpopulated EchartsResponseDTO.
     */
    @Override
    public EchartsResponseDTO dashboardDtpDrugSaleOrPatientCount(DashboardDtpDrugReqVO dashboardDtpDrugReqVO) {
        Connection connection = null;
        EchartsResponseDTO result = new EchartsResponseDTO();
        try {
            connection = starRocksDataSource.getConnection();
            Future<EchartsResponseDTO> future = starRocksDashboardUtils.dashboardDtpDrugSaleOrPatientCount(connection, dashboardDtpDrugReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Unlike the brand-level dashboardPatientSex, failure here returns an empty HashMap, not null.
     */
    @Override
    public Map dashboardDtpDrugPatientSex(DashboardDtpDrugReqVO dashboardDtpDrugReqVO) {
        Connection connection = null;
        Map result = new HashMap<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.dashboardDtpDrugPatientSex(connection, dashboardDtpDrugReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * null on failure.
     */
    @Override
    public SaleDataResVo dashboardSaleData(String brandId) {
        Connection connection = null;
        SaleDataResVo result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<SaleDataResVo> future = starRocksDashboardUtils.dashboardSaleData(connection, brandId);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * The three yesterday ranking methods differ only in which utils query they call; each returns
     * an empty list on failure.
     */
    @Override
    public List<SaleRankDataCommonResVO> dashboardSaleYesterdayStoreData(DashboardCommonReqVO dashboardCommonReqVO) {
        Connection connection = null;
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<SaleRankDataCommonResVO>> future = starRocksDashboardUtils.dashboardSaleYesterdayStoreData(connection, dashboardCommonReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same as dashboardSaleYesterdayStoreData, with a different ranking query.
     */
    @Override
    public List<SaleRankDataCommonResVO> dashboardSaleYesterdayDrugData(DashboardCommonReqVO dashboardCommonReqVO) {
        Connection connection = null;
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<SaleRankDataCommonResVO>> future = starRocksDashboardUtils.dashboardSaleYesterdayDrugData(connection, dashboardCommonReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same as dashboardSaleYesterdayStoreData, with a different ranking query.
     */
    @Override
    public List<SaleRankDataCommonResVO> dashboardSaleYesterdayOrgData(DashboardCommonReqVO dashboardCommonReqVO) {
        Connection connection = null;
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<SaleRankDataCommonResVO>> future = starRocksDashboardUtils.dashboardSaleYesterdayOrgData(connection, dashboardCommonReqVO);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Keyed by userId rather than brandId. It resolves the user's permission list first, then
     * queries with the same current and previous month-start pair as dashboardPatientData.
     */
    @Override
    public FollowTaskDataResVo dashboardFollowTaskData(String userId) {
        Connection connection = null;
        FollowTaskDataResVo result = null;
        try {
            connection = starRocksDataSource.getConnection();
            // The permission lookup and the dashboard query share this one connection, so the
            // whole method opens only one.
            List<UserDataAuthsVO> userDataAuths = patientInfoService.querydataAuthsPatient(connection, userId);
            // isEmpty is true for both null and an empty list, and in those cases the value is
            // passed on unchanged. Otherwise only the first entry's authType decides the branch,
            // and later entries are never inspected.
            if (!CollectionUtils.isEmpty(userDataAuths)) {
                // 权限类型为0时使用空权限列表，否则查询药企权限列表
                if (0 == userDataAuths.get(0).getAuthType()) {
                    userDataAuths = new ArrayList<>();
                } else {
                    // A second query replaces the list; the patient permission list fetched above
                    // is discarded in both branches.
                    userDataAuths = patientInfoService.querydataAuthsPharmaceutical(connection, userId);
                }
            }
            Date now = new Date();
            // Same month-start pair as in dashboardPatientData.
            String timeParam = DateUtils.formatDate(now, "yyyy-MM-01");
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.MONTH, -1);
            String timeLastParam = DateUtils.formatDate(c.getTime(),"yyyy-MM-01");
            // userDataAuths may be null, empty, or the pharmaceutical list at this point,
            // depending on the branch taken above.
            Future<FollowTaskDataResVo> future = starRocksDashboardUtils.dashboardFollowTaskData(connection, userDataAuths, timeParam, timeLastParam);
            result = future.get();
        } catch (Exception e) {
            // A failure in the permission lookup also lands here, and the method returns null.
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * An empty list on failure.
     */
    @Override
    public List<DtoAnalysisResVo> dtoAnalysis(DtoAnalysisReqVo dtoAnalysisReqVo) {
        Connection connection = null;
        List<DtoAnalysisResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<DtoAnalysisResVo>> future = starRocksDashboardUtils.dtoAnalysis(connection, dtoAnalysisReqVo);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Runs the same query for two periods and derives growth strings from the pair; takes no
     * parameters.
     */
    @Override
    public ShopTransactAnalysisRes shopTransactAnalysis() {
        Connection connection = null;
        // This default is returned if the first query fails; a failure after it returns whatever
        // was already set on the queried result.
        ShopTransactAnalysisRes result = new ShopTransactAnalysisRes();
        try {
            connection = starRocksDataSource.getConnection();

            // Indices 0 and 1 bound the current period and 2 and 3 the comparison period. An array
            // shorter than four throws ArrayIndexOutOfBoundsException, which is caught below.
            String[] dates = DateHelper.getDatesForComparison();
            // Current-period figures; the growth and rounding below are applied to this object.
            Future<ShopTransactAnalysisRes> future = starRocksDashboardUtils.shopTransactAnalysis(connection, dates[0],dates[1]);
            result = future.get();

            //环比参数
            Future<ShopTransactAnalysisRes> futureHb = starRocksDashboardUtils.shopTransactAnalysis(connection, dates[2],dates[3]);
            // Runs on the same connection only after the first query has finished, so the two
            // never overlap.
            ShopTransactAnalysisRes resultHb = futureHb.get();


            //环比
            result.setSalesAmountHb(calculateYearlyGrowth(result.getSalesAmount(),resultHb.getSalesAmount()));
            // Both growth values use the raw strings before the rounding below overwrites them.
            // For example, a frequency of 120 against 100 gives "20.0%" whatever the rounding
            // later does.
            result.setSalesFrequencyHb(calculateYearlyGrowth(result.getSalesFrequency(),resultHb.getSalesFrequency()));

            // HALF_UP to one decimal turns "12.35" into "12.4" and "7" into "7.0". A non-numeric
            // value throws NumberFormatException and a null throws NullPointerException; both are
            // caught below, leaving growth set but values unrounded.
            result.setSalesFrequency(new BigDecimal(result.getSalesFrequency()).
                    setScale(1, RoundingMode.HALF_UP).toString());
            result.setSalesAmount(new BigDecimal(result.getSalesAmount()).
                    setScale(1, RoundingMode.HALF_UP).toString());


        } catch (Exception e) {
            // The result is still returned after a mid-way failure, so callers may see only some
            // fields updated.
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Returns (current - previous) / previous × 100 formatted to one decimal with a percent sign:
     * "120" and "100" give "20.0%", "80" and "100" give "-20.0%". A zero previous value gives
     * "0.0%" whatever current is, so "50" against "0" also yields "0.0%". String.format uses the
     * default locale, so the decimal separator follows it.
     */
    public static String calculateYearlyGrowth(String currentPeriodValue, String previousPeriodValue) {
        try {
            // 将String转换为double
            double current = Double.parseDouble(currentPeriodValue);
            // parseDouble throws NullPointerException, not NumberFormatException, for a null
            // argument, so nulls escape the catch below and reach the caller.
            double previous = Double.parseDouble(previousPeriodValue);

            // 检查上期值是否为0，以避免除数为0
            if (previous == 0) {
                return "0.0%"; // 上期值为0时增长率无意义，这里设为0%
            }

            // 计算增长率
            double growthRate = ((current - previous) / previous) * 100;

            // 返回四舍五入到一位小数的百分比形式
            return String.format("%.1f%%", growthRate);
        } catch (NumberFormatException e) {
           // Text that doesn't parse as a number yields the same "0.0%" as a zero base, so callers
           // cannot tell the two cases apart.
           return "0.0%";
        }
    }

    /**
     * Takes no filter, so scope is decided entirely inside the utils query; an empty list on
     * failure.
     */
    @Override
    public List<AvgGrossMarginPerStoreResVo> avgGrossMarginPerStore() {
        Connection connection = null;
        List<AvgGrossMarginPerStoreResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<AvgGrossMarginPerStoreResVo>> future = starRocksDashboardUtils.avgGrossMarginPerStore(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * An empty list on failure; the query's own ordering and limit are passed through unchanged.
     */
    @Override
    public List<TopTenBestSellingDrugResVo> topTenBestSellingDrugs() {
        Connection connection = null;
        List<TopTenBestSellingDrugResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<TopTenBestSellingDrugResVo>> future = starRocksDashboardUtils.topTenBestSellingDrugs(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * An empty list on failure.
     */
    @Override
    public List<AverageSalesRevenueOfStoreResVo> averageSalesRevenueOfStores() {
        Connection connection = null;
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<AverageSalesRevenueOfStoreResVo>> future = starRocksDashboardUtils.averageSalesRevenueOfStores(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }


    /**
     * Groups the query's rows into a map from category to that category's rows.
     */
    @Override
    public Map<String,List<MonthlySalesDataByCategoryResVo>> monthlySalesDataByCategory() {
        Connection connection = null;
        // The initial list is always overwritten or unused; resultMap's empty default is what
        // callers get when the query fails or returns no rows.
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        Map<String, List<MonthlySalesDataByCategoryResVo>> resultMap = new HashMap<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<MonthlySalesDataByCategoryResVo>> future = starRocksDashboardUtils.monthlySalesDataByCategory(connection);
            result = future.get();
            // Streaming a null list would throw, so it is checked first; an empty list would
            // already produce an empty map.
            if (null != result && result.size() > 0) {
                // Rows keep query order inside each group: rows r1(A), r2(B), r3(A) become {A:
                // [r1, r3], B: [r2]}. Key order in the map isn't defined, and a null category
                // throws NullPointerException, which is caught below, so the empty map is
                // returned.
                resultMap = result.stream()
                        .collect(Collectors.groupingBy(MonthlySalesDataByCategoryResVo::getCategory));
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return resultMap;
    }

    /**
     * Same result type and failure default as averageSalesRevenueOfStores, but backed by a
     * different utils query.
     */
    @Override
    public List<AverageSalesRevenueOfStoreResVo> averageSalesRevenueOfZXCPharmacy() {
        Connection connection = null;
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<AverageSalesRevenueOfStoreResVo>> future = starRocksDashboardUtils.averageSalesRevenueOfZXCPharmacy(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same grouping and empty-map default as monthlySalesDataByCategory, applied to a different
     * query's rows.
     */
    @Override
    public Map<String, List<MonthlySalesDataByCategoryResVo>> monthlySalesDataOfSegmentedTraditional() {
        Connection connection = null;
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        Map<String, List<MonthlySalesDataByCategoryResVo>> resultMap = new HashMap<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<MonthlySalesDataByCategoryResVo>> future = starRocksDashboardUtils.monthlySalesDataOfSegmentedTraditional(connection);
            result = future.get();
            if (null != result && result.size() > 0) {
                // Same null check and category grouping as monthlySalesDataByCategory, with the
                // same behaviour on a null category.
                resultMap = result.stream()
                        .collect(Collectors.groupingBy(MonthlySalesDataByCategoryResVo::getCategory));
            }
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return resultMap;
    }

    /**
     * Failure returns a new, unpopulated MemberTransactionAnalysis.
     */
    @Override
    public MemberTransactionAnalysis memberTransactionAnalysis() {
        Connection connection = null;
        MemberTransactionAnalysis result = new MemberTransactionAnalysis();
        try {
            connection = starRocksDataSource.getConnection();
            Future<MemberTransactionAnalysis> future = starRocksDashboardUtils.memberTransactionAnalysis(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Failure returns a new, unpopulated result object.
     */
    @Override
    public MemberConsumptionConversionDataResVo memberConsumptionConversionData() {
        Connection connection = null;
        MemberConsumptionConversionDataResVo result = new MemberConsumptionConversionDataResVo();
        try {
            connection = starRocksDataSource.getConnection();
            Future<MemberConsumptionConversionDataResVo> future = starRocksDashboardUtils.memberConsumptionConversionData(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * An empty list on failure.
     */
    @Override
    public List<ConsumerPerStoreRatioResVo> consumerPerStoreRatio() {
        Connection connection = null;
        List<ConsumerPerStoreRatioResVo> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<ConsumerPerStoreRatioResVo>> future = starRocksDashboardUtils.consumerPerStoreRatio(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Failure returns a new, unpopulated result object.
     */
    @Override
    public ChronicDiseaseMembersResVo chronicDiseaseMembers() {
        Connection connection = null;
        ChronicDiseaseMembersResVo result = new ChronicDiseaseMembersResVo();
        try {
            connection = starRocksDataSource.getConnection();
            Future<ChronicDiseaseMembersResVo> future = starRocksDashboardUtils.chronicDiseaseMembers(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }
    /**
     * Unlike chronicDiseaseMembers, failure here returns null rather than an empty object.
     */
    @Override
    public Map chronicDiseaseMembersAge() {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.chronicDiseaseMembersAge(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }
    /**
     * null on failure.
     */
    @Override
    public Map memberDetectionData() {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.memberDetectionData(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Rows come back as untyped maps shaped by the query; an empty list on failure.
     */
    @Override
    public List<Map> dailyTestCount() {
        Connection connection = null;
        List<Map> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<Map>> future = starRocksDashboardUtils.dailyTestCount(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }

    /**
     * Same pattern as dailyTestCount: an empty list on failure.
     */
    @Override
    public List<Map> memberFollowUpData() {
        Connection connection = null;
        List<Map> result = new ArrayList<>();
        try {
            connection = starRocksDataSource.getConnection();
            Future<List<Map>> future = starRocksDashboardUtils.memberFollowUpData(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }
    /**
     * null on failure.
     */
    @Override
    public Map degreeCompletion() {
        Connection connection = null;
        Map result = null;
        try {
            connection = starRocksDataSource.getConnection();
            Future<Map> future = starRocksDashboardUtils.degreeCompletion(connection);
            result = future.get();
        } catch (Exception e) {
            log.info("exception :{}", e);
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                log.info("exception :{}", e);
            }
        }
        return result;
    }
}
